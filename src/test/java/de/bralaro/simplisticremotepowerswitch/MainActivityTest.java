package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.bralaro.simplisticremotepowerswitch.ui.MainActivity;
import de.bralaro.simplisticremotepowerswitch.ui.SettingsActivity;
import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LAMP = "08761 0000434";

    private RouterStandIn router;

    @Before
    public void startRouter() throws Exception {
        router = Phone.router(false);
    }

    @After
    public void stopRouter() throws Exception {
        router.close();
    }

    /**
     * Running the worker here performs the router request and idles the main looper, so the cards
     * or the dialog exist before the test looks.
     */
    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.runWorker();
        return activity;
    }

    /**
     * Every card uses the same view ids, so the card passed in decides which device's field is
     * read.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSwitchableDevicesAsCards() throws Exception {
        Phone.pointAt(router, false, Phone.PASSWORD);
        ViewGroup cards = launch().findViewById(R.id.main_activity_cardview);

        assertEquals(2, cards.getChildCount());
        View lamp = cards.getChildAt(0);
        assertEquals("Desk lamp", text(lamp, R.id.device_info_name));
        assertEquals(LAMP, text(lamp, R.id.device_info_ain));
        assertEquals("FRITZ!DECT 200", text(lamp, R.id.device_info_product));
        assertTrue(text(lamp, R.id.device_info_temperature).contains("21.0"));
        assertTrue(text(lamp, R.id.device_info_power).contains("12.3 W"));
        assertTrue(((Switch) lamp.findViewById(R.id.device_info_switch)).isChecked());

        View pump = cards.getChildAt(1);
        assertEquals("Garden pump", text(pump, R.id.device_info_name));
        // A device that is not present gets a disabled name, no switch at all, and the not-present
        // label instead.
        assertFalse(pump.findViewById(R.id.device_info_name).isEnabled());
        assertEquals(View.GONE, pump.findViewById(R.id.device_info_switch).getVisibility());
        assertEquals("not present", text(pump, R.id.device_info_not_present));
    }

    @Test
    public void eachSwitchKeepsItsOwnDevicesStateWhenRecreated() throws Exception {
        Phone.pointAt(router, false, Phone.PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.runWorker();

        // No worker runs after the recreate, so the recreated cards can only come from state the
        // first instance kept. Lamp on and pump off checks that each switch got back its own
        // device's state rather than one shared value.
        ViewGroup cards = controller.recreate().get().findViewById(R.id.main_activity_cardview);

        assertTrue(((Switch) cards.getChildAt(0).findViewById(R.id.device_info_switch)).isChecked());
        assertFalse(((Switch) cards.getChildAt(1).findViewById(R.id.device_info_switch)).isChecked());
    }

    @Test
    public void switchingADeviceOffSwitchesItAtTheRouter() throws Exception {
        Phone.pointAt(router, false, Phone.PASSWORD);
        ViewGroup cards = launch().findViewById(R.id.main_activity_cardview);

        cards.getChildAt(0).findViewById(R.id.device_info_switch).performClick();
        Phone.runWorker();

        assertEquals("0", router.state(LAMP));
        assertEquals("Device switched off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordShowsTheDialogWithASettingsButton() throws Exception {
        Phone.pointAt(router, false, "wrong");
        MainActivity activity = launch();

        assertEquals("Wrong user name or password", Phone.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work is posted to the main looper; idling it lets the activity start the
        // settings screen before the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRouterAddressGivesTheNotConfiguredMessage() throws Exception {
        // There is no pointAt here, and Robolectric gives each test fresh preferences, so no
        // address is stored.
        launch();

        assertEquals("No router address set yet: open Settings", Phone.dialogMessage());
    }

    @Test
    public void aStoredLiveSessionIsUsedWithoutANewLogin() throws Exception {
        Phone.pointAt(router, false, Phone.PASSWORD);
        // The first launch logs in with the right password.
        launch();
        String key = RuntimeEnvironment.getApplication().getString(R.string.prefs_key_password);
        // With a wrong password now stored, a new login would fail, so two cards on the next
        // launch show that the session kept from the first launch was reused.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, "wrong").commit();

        ViewGroup cards = launch().findViewById(R.id.main_activity_cardview);

        assertEquals(2, cards.getChildCount());
    }
}
