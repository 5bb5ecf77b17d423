/*
 * Reports whether the app runs as an instant app and caches the answer with the application
 * context it was computed for. The synchronized method recomputes only when nothing is cached or a
 * different application context arrives. On Android O and later it asks the package manager; on
 * earlier versions it probes for a runtime class.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppChecker {
    public static Boolean instantAppResult = null;
    public static Context appContext = null;

    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (appContext == null || instantAppResult == null || appContext != applicationContext) {
            instantAppResult = null;
            if (PlatformVersion.isAtLeastO()) {
                instantAppResult = applicationContext.getPackageManager().isInstantApp();
            } else {
                try {
                    // If this context's class loader finds the class, the app counts as instant;
                    // ClassNotFoundException means a normal install.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantAppResult = Boolean.TRUE;
                } catch (ClassNotFoundException ex) {
                    instantAppResult = Boolean.FALSE;
                }
            }
            appContext = applicationContext;
        }
        return instantAppResult;
    }
}
