/*
 * Sets a preference's edit field to URI text input when it is bound, so the keyboard can offer
 * keys suited to addresses. The fragment argument is not used.
 */
package app.ui.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class UriInputTypeSetter implements EditTextPreference.OnBindEditTextListener {

    public UriInputTypeSetter(SettingsActivity.SettingsFragment fragment) {

    }

    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_URI
        );
    }

}
