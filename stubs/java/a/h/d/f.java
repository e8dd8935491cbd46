package a.h.d;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in that hands on to NotificationCompat.Builder.limitCharSequenceLength, which androidx.core
 * keeps protected.
 */
public class f extends NotificationCompat.Builder {

    private f() {
        super(null, (String) null);
    }

    public static CharSequence a(CharSequence text) {
        return limitCharSequenceLength(text);
    }
}
