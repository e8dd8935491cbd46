/*
 * Summarises the password preference only as set or not set, so the stored text is never shown in
 * the summary.
 */
package app.ui.settings;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class PasswordSummaryProvider implements Preference.SummaryProvider {

    public final SettingsActivity.SettingsFragment fragment;

    public PasswordSummaryProvider(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        // The cast requires an EditTextPreference, and any other preference type throws
        // ClassCastException. Null and empty text both count as not set.
        String text = ((EditTextPreference) preference).getText();
        if (TextUtils.isEmpty(text)) {
            return fragment.getString(R.string.summary_password_not_set);
        } else {
            return fragment.getString(R.string.summary_password_set);
        }
    }

}
