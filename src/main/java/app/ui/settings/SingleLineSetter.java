/*
 * Limits a preference's edit field to a single line when it is bound. The fragment argument is not
 * used.
 */
package app.ui.settings;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class SingleLineSetter implements EditTextPreference.OnBindEditTextListener {

    public SingleLineSetter(SettingsActivity.SettingsFragment fragment) {
    }

    @Override
    public void onBindEditText(EditText editText) {
        editText.setSingleLine();
    }

}
