/*
 * Provides the settings screen for the remote connection: the activity places a preference
 * fragment in R.id.settings, and both the activity and its listener later look the fragment up by
 * that container id. The fragment's certificate entry opens a system file picker, and
 * onActivityResult reads the chosen file into the certificate preference.
 * NetworkPreferenceListener is registered only between onResume and onPause. It turns each new
 * address into stored HTTPS flag, host and port values, and clears the stored session ID on every
 * preference change it sees.
 */
package de.bralaro.simplisticremotepowerswitch.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.ui.settings.CertificateSummaryProvider;
import app.ui.settings.PasswordInputTypeSetter;
import app.ui.settings.PasswordSummaryProvider;
import app.ui.settings.SingleLineSetter;
import app.ui.settings.UriInputTypeSetter;
import app.ui.settings.UsernameSummaryProvider;
import de.bralaro.simplisticremotepowerswitch.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so it already exists when onResume registers it; the same instance must
     * be passed to unregister in onPause.
     */
    public NetworkPreferenceListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each onCreate commits a new fragment with replace, so on recreation it takes the place
        // of whatever fragment the container already held.
        fragmentTransaction.replace(R.id.settings, settingsFragment);
        fragmentTransaction.commit();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferenceListener = new NetworkPreferenceListener();
    }

    @Override
    public void onPause() {
        // Unregistered before the superclass call, so preference changes made while the screen is
        // not resumed reach no listener.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored, so any successful result carrying a Uri is read as a
        // certificate file.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri filename = data.getData();
            // The file is decoded as UTF-8 and read in chunks of at most 1000 chars; a 2500-char
            // file arrives as reads of 1000, 1000 and 500, and then -1 ends the loop.
            char[] buffer = new char[1000];
            StringBuilder stringBuilder = new StringBuilder();

            try (InputStreamReader reader = new InputStreamReader(getContentResolver().openInputStream(filename), "UTF-8")) {

                int bytesRead;
                while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
                    stringBuilder.append(buffer, 0, bytesRead);
                }

                // Written only after the whole file has been read, so a failed read leaves the
                // previous certificate in place.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(getString(R.string.prefs_key_certificate), stringBuilder.toString());
                editor.apply();

                // reset preference to get current summary
                PreferenceFragmentCompat preferenceFragment = (PreferenceFragmentCompat)getSupportFragmentManager().findFragmentById(R.id.settings);
                if (preferenceFragment != null) {
                    Preference certificatePreference = preferenceFragment.findPreference(getString(R.string.prefs_key_certificate));
                    if (certificatePreference != null)
                    {
                        // Hiding and showing the preference again makes the list redraw it, so the
                        // summary provider reports the newly stored certificate.
                        certificatePreference.setVisible(false);
                        certificatePreference.setVisible(true);
                    }
                }
            } catch (IOException e) {
                // The error is only logged and shown in a toast; no preference is written.
                Log.e(SettingsActivity.class.getSimpleName(), "Error loading certificate.", e);
                Toast.makeText(this, getString(R.string.error_load_file), Toast.LENGTH_LONG).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // any selected item (the "up" button) returns to the parent activity
        finish();
        return true;
    }
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each findPreference below relies on its key existing in R.xml.preferences.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            EditTextPreference address = findPreference(getString(R.string.prefs_key_network_address));
            // The setter objects act when the edit dialog binds its EditText, which sets the
            // field's input type or line mode.
            address.setOnBindEditTextListener(new UriInputTypeSetter(this));
            EditTextPreference username = findPreference(getString(R.string.prefs_key_username));
            username.setOnBindEditTextListener(new SingleLineSetter(this));
            username.setSummaryProvider(new UsernameSummaryProvider(this));
            EditTextPreference password = findPreference(getString(R.string.prefs_key_password));
            password.setOnBindEditTextListener(new PasswordInputTypeSetter(this));
            password.setSummaryProvider(new PasswordSummaryProvider(this));
            Preference certificate = findPreference(getString(R.string.prefs_key_certificate));
            certificate.setSummaryProvider(new CertificateSummaryProvider(this));
            certificate.setOnPreferenceClickListener(new ChooseCertificateListener());
        }

        public class ChooseCertificateListener implements Preference.OnPreferenceClickListener {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // action for opening certificate file
                Intent chooseCertificate = new Intent(Intent.ACTION_GET_CONTENT);
                chooseCertificate.setType("application/*");
                chooseCertificate.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    // Started with request code 0; the result is handled by the activity's
                    // onActivityResult, which does not check that code.
                    SettingsFragment.this.startActivityForResult(Intent.createChooser(chooseCertificate, SettingsFragment.this.getString(R.string.message_choose_certificate)), 0);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no app can handle the chooser intent; the user only gets a
                    // toast.
                    Toast.makeText(preference.getContext(), SettingsFragment.this.getString(R.string.message_file_manager_missing), Toast.LENGTH_LONG).show();
                }

                // Returning true marks the click as consumed.
                return true;
            }
        }
    }

    public class NetworkPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            PreferenceFragmentCompat preferenceFragment = (PreferenceFragmentCompat)SettingsActivity.this.getSupportFragmentManager().findFragmentById(R.id.settings);
            // The listener can fire while no fragment occupies the container, and then it does
            // nothing, not even clear the session ID.
            if (preferenceFragment == null) {
                return;
            }
            EditTextPreference networkPreference = preferenceFragment.findPreference(SettingsActivity.this.getString(R.string.prefs_key_network_address));
            Preference certificatePreference = preferenceFragment.findPreference(SettingsActivity.this.getString(R.string.prefs_key_certificate));

            if (networkPreference == null || certificatePreference == null) {
                return;
            }

            // Only an address change recomputes the derived settings; any other key goes straight
            // to clearing the session ID.
            if (SettingsActivity.this.getString(R.string.prefs_key_network_address).equals(key)) {
                if (networkPreference.getText() != null && networkPreference.getText().toLowerCase().startsWith("https://")) {
                    certificatePreference.setEnabled(true);
                } else {
                    certificatePreference.setEnabled(false);
                }

                try {
                    // A null text makes the URL constructor throw MalformedURLException, which the
                    // invalid-address branch below catches.
                    URL networkUrl = new URL(networkPreference.getText());
                    // check if URL is syntactically correct as well
                    networkUrl.toURI();

                    boolean isHttps = "https".equalsIgnoreCase(networkUrl.getProtocol());
                    saveConnectionSettings(prefs, isHttps, networkUrl.getHost(), networkUrl.getPort(), !isHttps);
                } catch (URISyntaxException | MalformedURLException e) {
                    // invalid URL -> set all network settings to undefined
                    Toast toast = Toast.makeText(SettingsActivity.this.getApplicationContext(), SettingsActivity.this.getString(R.string.error_invalid_url), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // For an invalid address the host entry is removed and the port is stored as
                    // -1, but the stored certificate text is kept.
                    saveConnectionSettings(prefs, false, null, -1, false);

                    certificatePreference.setEnabled(false);
                }

                // reset preference to get current summary
                networkPreference.setVisible(false);
                networkPreference.setVisible(true);
            }

            // whenever a setting changes, the current session ID is no longer valid
            SharedPreferences.Editor editor = prefs.edit();
            // Storing null under a key removes that key from the preferences.
            editor.putString(SettingsActivity.this.getString(R.string.prefs_key_sessionid), null);
            editor.apply();
        }

        /**
         * Writes all connection values in one editor and one apply, and always clears the session
         * ID. When clearCertificate is true it stores an empty string rather than removing the
         * key.
         */
        public final void saveConnectionSettings(SharedPreferences prefs, boolean useHttps, String hostname, int port, boolean clearCertificate) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(SettingsActivity.this.getString(R.string.prefs_key_use_https), useHttps);
            editor.putString(SettingsActivity.this.getString(R.string.prefs_key_hostname), hostname);
            editor.putInt(SettingsActivity.this.getString(R.string.prefs_key_port_number), port);
            editor.putString(SettingsActivity.this.getString(R.string.prefs_key_sessionid), null);

            if (clearCertificate) {
                editor.putString(SettingsActivity.this.getString(R.string.prefs_key_certificate), "");
            }

            editor.apply();
        }
    }
}
