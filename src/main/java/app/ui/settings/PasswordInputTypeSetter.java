/*
 * Makes a preference's edit field a masked password field when it is bound. The fragment argument
 * is not used.
 */
package app.ui.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class PasswordInputTypeSetter implements EditTextPreference.OnBindEditTextListener {

    public PasswordInputTypeSetter(SettingsActivity.SettingsFragment fragment) {

    }

    @Override
    public void onBindEditText(EditText editText) {
        // The text class is combined with the password variation, because a variation alone is not
        // a complete input type.
        editText.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
    }

}
