package de.bralaro.simplisticremotepowerswitch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.preference.PreferenceManager;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.bralaro.simplisticremotepowerswitch.service.BackgroundWorker;
import router.RouterStandIn;

/** Plays the phone's part for tests and the start: runs the services that the app asked for. */
public final class Phone {

    public static final String USER = "admin";
    public static final String PASSWORD = "secret";

    /** The router stand-in on loopback with the sample devices. */
    public static RouterStandIn router(boolean https) throws Exception {
        // -Ddevices picks another device file; the default path is relative to the working
        // directory.
        return new RouterStandIn(0, USER, PASSWORD, new File(System.getProperty("devices", "stubs/router/devices.xml")), https);
    }

    /** Stores what the settings screen stores for the stand-in's address. */
    public static void pointAt(RouterStandIn router, boolean https, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so the next activity or worker finds these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefs_key_use_https), https)
                .putString(context.getString(R.string.prefs_key_hostname), "127.0.0.1")
                .putInt(context.getString(R.string.prefs_key_port_number), router.getPort())
                .putString(context.getString(R.string.prefs_key_username), USER)
                .putString(context.getString(R.string.prefs_key_password), password)
                .commit();
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        // Throws NullPointerException when no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the service that was started last until it stops itself, then delivers its results. */
    public static BackgroundWorker runWorker() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // No flags, start id 1.
        BackgroundWorker worker = Robolectric.buildService(BackgroundWorker.class, intent).create().startCommand(0, 1).get();
        // Waits up to 2000 x 10 ms = 20 s for stopSelf; after that the test goes on with whatever
        // is done.
        for (int i = 0; i < 2000 && !shadowOf(worker).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Results the worker posts to the main looper are delivered only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return worker;
    }
}
