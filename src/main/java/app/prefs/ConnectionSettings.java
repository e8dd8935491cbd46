/*
 * Reads the connection values from the app's default shared preferences once, when the object is
 * constructed. An existing instance does not see later changes to the preferences.
 */
package app.prefs;

import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.SharedPreferences;

import de.bralaro.simplisticremotepowerswitch.R;

public class ConnectionSettings {

    public boolean useHttps;
    public String hostname;
    public int port;
    public String username;
    public String password;
    public String certificate;
    public String sessionId;
    public String sessionKey;
    public SharedPreferences preferences;

    public ConnectionSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        useHttps = preferences.getBoolean(context.getString(R.string.prefs_key_use_https), false);
        hostname = preferences.getString(context.getString(R.string.prefs_key_hostname), "");
        // Missing values default to false, empty strings, port -1 and a null certificate.
        port = preferences.getInt(context.getString(R.string.prefs_key_port_number), -1);
        username = preferences.getString(context.getString(R.string.prefs_key_username), "");
        password = preferences.getString(context.getString(R.string.prefs_key_password), "");
        certificate = preferences.getString(context.getString(R.string.prefs_key_certificate), null);
        // sessionKey holds the preference key string itself, while sessionId holds the value
        // stored under that key, or "" if none is stored.
        sessionKey = context.getString(R.string.prefs_key_sessionid);
        sessionId = preferences.getString(sessionKey, "");
    }

    public String getUsername() {
        return username;
    }
}
