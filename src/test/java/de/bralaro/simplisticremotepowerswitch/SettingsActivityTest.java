/*
 * Works the settings screen through its preference rows and reads back what lands in the default
 * SharedPreferences. It covers how a typed router address is normalised and split into host, port
 * and HTTPS flag, when the certificate row is enabled, how a bad address is handled, how a chosen
 * certificate file is stored, and that the password summary hides the password. Each test gets a
 * fresh activity from open, and the helpers use its fragment and preferences.
 */
package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;
    private SharedPreferences prefs;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference screen is the fragment hosted in the R.id.settings container.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Looks up a row by the string resource that holds its key; the caller's variable type chooses
     * T, so a wrong type fails with a ClassCastException at that assignment.
     */
    private <T extends Preference> T row(int key) {
        return fragment.findPreference(activity.getString(key));
    }

    private void enterAddress(String address) {
        // setText stores the value as a user's entry would, so the screen's handling of an address
        // change runs.
        this.<EditTextPreference>row(R.string.prefs_key_network_address).setText(address);
    }

    private String stored(int key) {
        // Null means the key is not stored at all.
        return prefs.getString(activity.getString(key), null);
    }

    @Test
    public void anAddressIsNormalisedAndSavedAsHostAndPort() {
        // A session id is stored first, so the test can see that entering a new address removes
        // it.
        prefs.edit().putString(activity.getString(R.string.prefs_key_sessionid), "1234567890abcdef").commit();

        enterAddress("Box.Example:8080/path");

        // The address is lower-cased, given the http scheme it lacked, and stripped of its path,
        // which keeps only scheme, host and port.
        assertEquals("http://box.example:8080", stored(R.string.prefs_key_network_address));
        assertEquals("box.example", stored(R.string.prefs_key_hostname));
        assertEquals(8080, prefs.getInt(activity.getString(R.string.prefs_key_port_number), 0));
        assertFalse(prefs.getBoolean(activity.getString(R.string.prefs_key_use_https), true));
        assertNull(stored(R.string.prefs_key_sessionid));
        // A plain-HTTP address leaves the certificate row disabled.
        assertFalse(row(R.string.prefs_key_certificate).isEnabled());
    }

    @Test
    public void anHttpsAddressEnablesTheCertificateRow() {
        enterAddress("https://box.example");

        assertTrue(prefs.getBoolean(activity.getString(R.string.prefs_key_use_https), false));
        // When the address names no port, the stored port is -1.
        assertEquals(-1, prefs.getInt(activity.getString(R.string.prefs_key_port_number), 0));
        assertTrue(row(R.string.prefs_key_certificate).isEnabled());
    }

    @Test
    public void anInvalidAddressToastsAndClearsTheHost() {
        // A valid address is entered first, so that there is a host to clear.
        enterAddress("box.example");

        // The space makes the address invalid: a toast appears and the earlier host is removed
        // rather than kept from the last valid entry.
        enterAddress("box example");

        assertEquals("Invalid router address", ShadowToast.getTextOfLatestToast());
        assertNull(stored(R.string.prefs_key_hostname));
    }

    @Test
    public void aChosenCertificateFileIsStored() {
        enterAddress("https://box.example");
        Preference certificate = row(R.string.prefs_key_certificate);
        Uri file = Uri.parse("content://files/router.pem");
        // Registers the bytes the content resolver returns for this URI, so reading the picked
        // file yields PEM TEXT.
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("PEM TEXT".getBytes(StandardCharsets.UTF_8)));

        certificate.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Delivers the picked file's URI as the chooser's result, as the system would after the
        // user chooses.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));

        // The file's contents are stored, not its URI, and the summary changes to say that a
        // certificate is set.
        assertEquals("PEM TEXT", stored(R.string.prefs_key_certificate));
        assertEquals("Certificate is set", certificate.getSummary().toString());
    }

    @Test
    public void thePasswordSummaryNeverShowsThePassword() {
        EditTextPreference password = row(R.string.prefs_key_password);
        EditTextPreference username = row(R.string.prefs_key_username);
        assertEquals("No password set", password.getSummary().toString());

        password.setText("hunter2");
        username.setText("admin");

        // The username summary shows the entered name, while the password summary only tells
        // whether a password is set.
        assertEquals("Password is set", password.getSummary().toString());
        assertEquals("admin", username.getSummary().toString());
    }
}
