/*
 * Filters broadcasts down to the Locale/Tasker fire-setting action, copies the id, state and name
 * from the plugin bundle into an explicit intent for BackgroundWorker, and starts that service.
 * When the broadcast is ordered, the original intent is also attached before the service starts.
 */
package de.bralaro.simplisticremotepowerswitch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import shared.util.text.helper.StringHelper;

import app.prefs.PluginBundleKeys;

import de.bralaro.simplisticremotepowerswitch.service.BackgroundWorker;

/**
 * Broadcast Receiver for the Locale/Tasker "fire setting" action; hands the received settings to the BackgroundWorker
 */
public class FireReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = FireReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing against the constant first means a null action cannot throw; any other action
        // is logged and ignored.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            Log.e(LOG_TAG, StringHelper.startBuilder("Received unexpected Intent action ").append(intent.getAction()).toString());
            return;
        }
        Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Without the bundle there are no settings to forward, so no service is started.
        if (extras == null) {
            Log.e(LOG_TAG, "No bundle with parameters received!");
            return;
        }
        Intent backgroundWorker = new Intent(context, BackgroundWorker.class);
        String idKey = PluginBundleKeys.EXTRA_ID;
        // Bundle.getInt returns 0 for an absent key, so a missing id or state reaches the worker
        // as 0 instead of failing.
        backgroundWorker.putExtra(idKey, extras.getInt(idKey));
        backgroundWorker.putExtra(BackgroundWorker.EXTRA_ACTION, extras.getInt(PluginBundleKeys.EXTRA_STATE));
        // Bundle.getString returns null for an absent key, so the target may be null.
        backgroundWorker.putExtra(BackgroundWorker.EXTRA_ACTION_TARGET, extras.getString(PluginBundleKeys.EXTRA_NAME));
        if (isOrderedBroadcast()) {
            // Ordered broadcast: set a result code and pass the original intent on to the worker
            setResultCode(3);
            backgroundWorker.putExtra(PluginBundleKeys.EXTRA_INTENT, intent);
        }
        // Need to use startForegroundService() on Android 8.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(backgroundWorker);
        } else {
            context.startService(backgroundWorker);
        }
    }
}
