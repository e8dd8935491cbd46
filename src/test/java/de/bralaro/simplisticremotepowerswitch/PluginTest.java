package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.material.chip.ChipGroup;

import host.PluginHost;
import app.prefs.PluginBundleKeys;
import de.bralaro.simplisticremotepowerswitch.ui.EditActivity;
import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * Extra under which the host passes a setting's bundle to the editor and to the fire
     * broadcast, and under which the editor returns it.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String LAMP = "08761 0000434";
    /**
     * Action of the completion intent; fire finds the worker's report among the sent broadcasts by
     * this action.
     */
    private static final String DONE = "host.action.SETTING_DONE";

    private RouterStandIn router;

    @Before
    public void startRouter() throws Exception {
        router = Phone.router(false);
        Phone.pointAt(router, false, Phone.PASSWORD);
    }

    @After
    public void stopRouter() throws Exception {
        router.close();
    }

    /**
     * Builds a setting bundle under the same PluginBundleKeys names that the tests use to read the
     * editor's result.
     */
    private static Bundle pluginBundle(String ain, int action) {
        Bundle bundle = new Bundle();
        bundle.putInt(PluginBundleKeys.KEY_MESSAGE_TYPE, 5);
        bundle.putInt(PluginBundleKeys.KEY_ACTION, action);
        bundle.putString(PluginBundleKeys.KEY_IDENTIFIER, ain);
        return bundle;
    }

    private static Activity edit(Intent intent) throws InterruptedException {
        // The EDIT_SETTING action marks the launch as the host's edit request; the worker run
        // after setup fills the device choices the editor offers.
        Activity activity = Robolectric.buildActivity(EditActivity.class, intent.setAction("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        Phone.runWorker();
        // The result is read only after finish, so whatever the editor sets while finishing is
        // part of what the tests check.
        activity.finish();
        return activity;
    }

    /** Fires the setting as the host does, runs the worker, and returns what it reported to the host. */
    private static Intent fire(Bundle bundle) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The completion intent travels as an intent URI string, which PluginHost.reportFinished
        // parses back with the same URI_INTENT_SCHEME flag.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(BUNDLE, bundle)
                .putExtra(PluginHost.EXTRA_HOST_CAPABILITIES, 4)
                .putExtra(PluginHost.EXTRA_COMPLETION_INTENT, new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
        // Idling the main looper delivers the broadcast to the app's receiver, and the worker that
        // receiver started is then run.
        app.sendOrderedBroadcast(fire, null);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runWorker();
        // Scans every broadcast the application sent and returns the first with the DONE action;
        // null means the worker never reported.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (DONE.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void editingRestoresTheEarlierChoiceAndReturnsTheBundle() throws Exception {
        // The editor must restore LAMP and action 4 from the incoming bundle and return them
        // unchanged, since nothing is clicked.
        Activity activity = edit(new Intent().putExtra(BUNDLE, pluginBundle(LAMP, 4)).putExtra(PluginHost.EXTRA_HOST_CAPABILITIES, 16 | 32));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(LAMP, bundle.getString(PluginBundleKeys.KEY_IDENTIFIER));
        assertEquals(4, bundle.getInt(PluginBundleKeys.KEY_ACTION));
        // The blurb joins the action word, the device's name as listed by the router, and its
        // identifier, so the device list must already be loaded when the editor finishes.
        assertEquals("Toggle: 'Desk lamp' (08761 0000434)", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // Only the first line of the first relevant-variable entry is compared, which is the
        // variable name; whatever follows the newline is not checked.
        assertEquals("%new_state", result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES")[0].split("\n")[0]);
        assertEquals(30000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
    }

    @Test
    public void editingWithNothingChosenReturnsNoResult() throws Exception {
        // With no bundle and no device chosen, the editor returns RESULT_CANCELED and sets no
        // result intent.
        Activity activity = edit(new Intent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void aChoiceMadeBeforeTurningThePhoneIsReturned() throws Exception {
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup();
        Phone.runWorker();
        ((ChipGroup) controller.get().findViewById(R.id.edit_devices_chipgroup)).getChildAt(0).performClick();
        controller.get().findViewById(R.id.edit_action_chip_OFF).performClick();
        // Recreating before finishing checks that the chosen device and the OFF action survive the
        // configuration change; the OFF chip gives action 3.
        Activity activity = controller.recreate().get();
        activity.finish();

        Bundle bundle = shadowOf(activity).getResultIntent().getBundleExtra(BUNDLE);
        assertEquals(LAMP, bundle.getString(PluginBundleKeys.KEY_IDENTIFIER));
        assertEquals(3, bundle.getInt(PluginBundleKeys.KEY_ACTION));
    }

    @Test
    public void firingAToggleSwitchesTheDeviceAndReportsTheNewState() throws Exception {
        Intent done = fire(pluginBundle(LAMP, 4));

        assertEquals("0", router.state(LAMP));
        // -1 is Activity.RESULT_OK, and the new-state variable carries the value followed by a
        // newline.
        assertEquals(-1, done.getIntExtra(PluginHost.EXTRA_RESULT_CODE, 0));
        assertEquals("0\n", done.getBundleExtra(PluginHost.EXTRA_VARIABLES).getString("%new_state"));
    }

    @Test
    public void firingForAnUnknownDeviceReportsTheError() throws Exception {
        Intent done = fire(pluginBundle("00000 0000000", 2));

        assertEquals(2, done.getIntExtra(PluginHost.EXTRA_RESULT_CODE, 0));
        assertEquals("The device is no longer known to the router", done.getBundleExtra(PluginHost.EXTRA_VARIABLES).getString("%errmsg"));
    }
}
