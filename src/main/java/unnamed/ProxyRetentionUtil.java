/*
 * Stores two proxy-notification flags in one shared-preferences file and keeps the stored
 * retention flag in step with a messaging client. updateRetention skips work when the SDK check
 * fails or the stored value already matches; otherwise it asks the client to change retention and
 * records the new value only after the client reports success. prefs uses the application context
 * when one exists and falls back to the given context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ProxyRetentionUtil {
    public static SharedPreferences prefs(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context safeContext = applicationContext != null ? applicationContext : context;
        return safeContext.getSharedPreferences("com.google.firebase.messaging", 0);
    }

    public static boolean isProxyNotificationInitialized(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("proxy_notification_initialized", false);
    }

    /** Returns whether the retention state is already set to the same value. */
    public static boolean isRetentionSet(SharedPreferences prefs, boolean enabled) {
        // contains is checked first because getBoolean's default would make an absent key look
        // like false; e.g. with no key and enabled false this returns false, so the first update
        // still runs.
        return prefs.contains("proxy_retention") && prefs.getBoolean("proxy_retention", false) == enabled;
    }

    /** Sets the flag indicating that the proxy notification has been initialized. */
    public static void setProxyNotificationInitialized(Context context, boolean initialized) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("proxy_notification_initialized", initialized);
        // apply updates the in-memory values at once but writes to disk asynchronously without
        // waiting.
        editor.apply();
    }

    /** Updates the proxy retention state if needed. */
    public static void updateRetention(final Context context, MessagingClient messaging, final boolean enabled) {
        if (!SdkVersion.isSupported()) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        boolean alreadySet = isRetentionSet(prefs, enabled);
        if (alreadySet) {
            return;
        }
        // Runnable::run runs the success callback on whichever thread completes the task; on
        // failure nothing is stored, so the next call tries again.
        messaging.setProxyRetention(enabled).addOnSuccessListener(Runnable::run, onSuccess -> setRetention(context, enabled));
    }

    /** Stores the proxy retention state. */
    public static void setRetention(Context context, boolean enabled) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("proxy_retention", enabled);
        editor.apply();
    }
}
