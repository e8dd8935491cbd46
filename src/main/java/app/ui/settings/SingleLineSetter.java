package app.ui.settings;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;

public class SingleLineSetter implements EditTextPreference.a_2 {

    public SingleLineSetter(SettingsActivity.SettingsFragment fragment) {
    }

    @Override
    public void a(EditText editText) {
        // Keeps the entered value on one line.
        editText.setSingleLine();
    }

}
