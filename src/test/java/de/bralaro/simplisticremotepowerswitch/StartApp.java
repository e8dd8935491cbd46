/*
 * Unlike the tests, this class enters address, user and password by setting the settings screen's
 * own rows, so the address goes through the screen's normalisation before the main screen loads
 * the devices. It then prints the action-bar title, any showing dialog's message and one line per
 * card. Finally it renders the window, with a showing dialog centred on top, into a PNG.
 */
package de.bralaro.simplisticremotepowerswitch;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.bralaro.simplisticremotepowerswitch.ui.MainActivity;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;
import router.RouterStandIn;

/**
 * Starts the app as its user does, with Robolectric as the phone: the router stand-in on loopback,
 * its address, user and password entered in the settings, then the main screen, printed and drawn
 * to target/main-screen.png. Not a test: run with mvn test -Dtest=StartApp [-Ddevices=FILE].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (RouterStandIn router = Phone.router(false)) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
            String[][] entries = {{settings.getString(R.string.prefs_key_network_address), "127.0.0.1:" + router.getPort()},
                    {settings.getString(R.string.prefs_key_username), Phone.USER},
                    {settings.getString(R.string.prefs_key_password), Phone.PASSWORD}};
            for (String[] entry : entries) {
                ((EditTextPreference) screen.findPreference(entry[0])).setText(entry[1]);
            }
            // Finishing ends the settings screen, while the stored preferences remain for the main
            // screen.
            settings.finish();

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main activity only starts the worker; runWorker executes it and delivers its
            // result, so the cards or a dialog exist before printing.
            Phone.runWorker();

            System.out.println("== " + main.getSupportActionBar().getTitle());
            // The result is null when no dialog was ever shown, and the isShowing check skips a
            // dialog that was dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + Phone.dialogMessage());
            }
            ViewGroup cards = main.findViewById(R.id.main_activity_cardview);
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                Switch state = card.findViewById(R.id.device_info_switch);
                StringBuilder line = new StringBuilder("Card:");
                for (int id : new int[] {R.id.device_info_name, R.id.device_info_product, R.id.device_info_ain,
                        R.id.device_info_temperature, R.id.device_info_power, R.id.device_info_not_present}) {
                    CharSequence text = ((TextView) card.findViewById(id)).getText();
                    // Empty fields are left out, so each card prints only the texts it has.
                    if (text.length() > 0) {
                        line.append(" | ").append(text);
                    }
                }
                // A hidden switch, as on a device that is not present, adds nothing to the line.
                if (state.getVisibility() == View.VISIBLE) {
                    line.append(" | switch ").append(state.isChecked() ? "on" : "off");
                }
                System.out.println(line);
            }

            View root = main.getWindow().getDecorView();
            // The bitmap is sized to the activity's window; the NATIVE graphics mode makes the
            // drawing produce real pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            root.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View box = dialog.getWindow().getDecorView();
                // A dialog has its own window, so it is drawn separately and moved to the centre;
                // for example, a 1080 by 1920 window and an 800 by 400 dialog give an offset of
                // (140, 760).
                canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
                box.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality of 100 has no effect; the file goes to target/
                // under the working directory.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/main-screen.png");
        }
    }
}
