/*
 * Forwards to hidden androidx.core notification helpers: one protected Builder method through a
 * subclass, and three NotificationCompatJellybean methods by reflection, with reflection failures
 * rethrown as IllegalStateException.
 */
package notification;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Stand-in that hands on to notification helpers that androidx.core keeps closed:
 * NotificationCompat.Builder.limitCharSequenceLength, which is protected, and NotificationCompatJellybean's
 * writeActionAndGetExtras, getBundleForAction and buildActionExtrasMap, which are package-private.
 */
public class NotificationCompatAccess extends NotificationCompat.Builder {

    private NotificationCompatAccess() {
        super(null, (String) null);
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        return NotificationCompat.Builder.limitCharSequenceLength(text);
    }

    public static Bundle writeActionAndGetExtras(Notification.Builder builder, NotificationCompat.Action action) {
        return (Bundle) call("writeActionAndGetExtras", new Class<?>[] {Notification.Builder.class, NotificationCompat.Action.class}, builder, action);
    }

    public static Bundle getBundleForAction(NotificationCompat.Action action) {
        return (Bundle) call("getBundleForAction", new Class<?>[] {NotificationCompat.Action.class}, action);
    }

    @SuppressWarnings("unchecked")
    public static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> actionExtras) {
        return (SparseArray<Bundle>) call("buildActionExtrasMap", new Class<?>[] {List.class}, actionExtras);
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("androidx.core.app.NotificationCompatJellybean").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
