package app.prefs;

/**
 * Names in the plug-in bundle that EditActivity returns to the automation host and that the host
 * hands back to FireReceiver, and in the intent that FireReceiver starts BackgroundWorker with.
 */
public class PluginBundleKeys {

    public static final String KEY_MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String KEY_ACTION = "ACTION";
    public static final String KEY_IDENTIFIER = "IDENTIFIER";

    // FireReceiver reads the bundle that EditActivity wrote
    public static final String EXTRA_ID = KEY_MESSAGE_TYPE;
    /**
     * Aliases, not new names: each EXTRA_ equals its KEY_ string, so a bundle written under one is
     * read under the other.
     */
    public static final String EXTRA_STATE = KEY_ACTION;
    public static final String EXTRA_NAME = KEY_IDENTIFIER;

    // the host's fire intent, which BackgroundWorker reports the result to
    public static final String EXTRA_INTENT = "FIRE_INTENT";
    public static final String EXTRA_FINAL_INTENT = EXTRA_INTENT;
}
