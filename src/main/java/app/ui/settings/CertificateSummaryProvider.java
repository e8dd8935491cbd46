package app.ui.settings;

import androidx.preference.Preference;

import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class CertificateSummaryProvider implements Preference.f<Preference> {

    public final SettingsActivity.SettingsFragment fragment;

    public CertificateSummaryProvider(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CharSequence a(Preference preference) {
        String address = preference.n().getString(fragment.a(R.string.prefs_key_network_address), "");

        if (!address.startsWith("https://")) {
            return fragment.a(R.string.summary_certificate_insecure_connection);
        } else if ("".equals(preference.n().getString(fragment.a(R.string.prefs_key_certificate), ""))) {
            return fragment.a(R.string.summary_certificate_not_set);
        } else {
            return fragment.a(R.string.summary_certificate_set);
        }
    }

}
