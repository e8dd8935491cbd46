package a.h.d;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Stand-in that hands on to androidx.core's NotificationCompatJellybean, which the library keeps
 * package-private: writeActionAndGetExtras, getBundleForAction and buildActionExtrasMap.
 */
public class g {

    public static Bundle a(Notification.Builder builder, NotificationCompat.Action action) {
        return (Bundle) call("writeActionAndGetExtras", new Class<?>[] {Notification.Builder.class, NotificationCompat.Action.class}, builder, action);
    }

    public static Bundle a(NotificationCompat.Action action) {
        return (Bundle) call("getBundleForAction", new Class<?>[] {NotificationCompat.Action.class}, action);
    }

    @SuppressWarnings("unchecked")
    public static SparseArray<Bundle> a(List<Bundle> actionExtras) {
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
