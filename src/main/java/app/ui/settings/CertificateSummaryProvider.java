/*
 * Chooses the summary shown for the certificate preference from two stored strings, looking up the
 * keys and texts through the fragment's resources.
 */
package app.ui.settings;

import androidx.preference.Preference;

import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class CertificateSummaryProvider implements Preference.SummaryProvider<Preference> {

    public final SettingsActivity.SettingsFragment fragment;

    public CertificateSummaryProvider(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        String address = preference.getSharedPreferences().getString(fragment.getString(R.string.prefs_key_network_address), "");

        if (!address.startsWith("https://")) {
            return fragment.getString(R.string.summary_certificate_insecure_connection);
        } else if ("".equals(preference.getSharedPreferences().getString(fragment.getString(R.string.prefs_key_certificate), ""))) {
            return fragment.getString(R.string.summary_certificate_not_set);
        } else {
            return fragment.getString(R.string.summary_certificate_set);
        }
    }

}
