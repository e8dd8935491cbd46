/*
 * Shows the stored username itself as the preference summary, or a not-set message when it is null
 * or empty.
 */
package app.ui.settings;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import de.bralaro.simplisticremotepowerswitch.R;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class UsernameSummaryProvider implements Preference.SummaryProvider {

    public final SettingsActivity.SettingsFragment fragment;

    public UsernameSummaryProvider(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        // The cast requires an EditTextPreference, and any other preference type throws
        // ClassCastException.
        String text = ((EditTextPreference) preference).getText();
        return TextUtils.isEmpty(text) ? fragment.getString(R.string.summary_username_not_set) : text;
    }

}
