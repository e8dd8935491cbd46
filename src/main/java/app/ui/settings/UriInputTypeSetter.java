package app.ui.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class UriInputTypeSetter implements EditTextPreference.a_2 {

    public UriInputTypeSetter(SettingsActivity.SettingsFragment fragment) {

    }

    @Override
    public void a(EditText editText) {
        // URI variation gives a keyboard suited to addresses.
        editText.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_URI
        );
    }

}
