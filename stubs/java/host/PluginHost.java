package host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * Stand-in for the automation host's (Locale/Tasker) plug-in protocol, written from this app's calls:
 * the host announces what it supports as capability flags in its extras, and it puts a completion
 * intent into the fire intent, which the plug-in broadcasts with its result code and variables when
 * a setting has finished.
 */
public class PluginHost {

    public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    public static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    public static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
    public static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    /** Whether the host's extras announce the capability flag. */
    public static boolean supports(Bundle extras, int flag) {
        return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES) & flag) != 0;
    }

    /** Reports a finished setting to the host through the completion intent of its fire intent. */
    public static void reportFinished(Context context, Intent fireIntent, int resultCode, Bundle variables) {
        String completion = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
        if (completion == null) {
            return;
        }
        try {
            Intent done = Intent.parseUri(completion, Intent.URI_INTENT_SCHEME);
            done.putExtra(EXTRA_RESULT_CODE, resultCode);
            if (variables != null) {
                done.putExtra(EXTRA_VARIABLES, variables);
            }
            context.sendBroadcast(done);
        } catch (URISyntaxException e) {
            Log.e("PluginHost", "Host's completion intent is not readable", e);
        }
    }
}
