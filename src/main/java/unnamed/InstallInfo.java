/*
 * Gathers facts about this app's install and the device, and opens outside pages. Package lookups
 * go through PackageManager and fall back to -1, "" or false when the lookup fails. The install id
 * is created lazily and kept in SettingsStore, so the first call writes it and later calls read it
 * back. The link helpers start view or mail intents and log, rather than throw, when no activity
 * can handle them. getDeviceInfo supplies the body of the feedback mail.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

/** Facts about this install and device, and the store and community links. */
public final class InstallInfo {
    /**
     * Settings key under which the install id is stored; changing it would make every install
     * generate a fresh id.
     */
    private static final String INSTALL_ID_KEY = "InstallId";
    private static final String COMMUNITY_URL = "http://www.company.example/community/";
    private static final String FEEDBACK_ADDRESS = "support@mail.example";

    private InstallInfo() {
    }

    public static boolean isMainThread() {
        // True only on the thread whose looper is the main looper; a background thread without a
        // looper has a null myLooper and gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // The cast keeps only the low 32 bits of the long version code; any lookup failure
            // yields -1.
            return (int) info.getLongVersionCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /** "versionName (versionCode)". */
    public static String getVersionInfo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // For example, versionName "2.1" with code 210 gives "2.1 (210)"; a failed lookup
            // gives the empty string.
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException is caught here, while the version lookups above catch any
            // Exception.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    /** First install time in ms, or -1 when unknown. */
    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A random id made once per install. */
    public static String getInstallId(Context context) {
        // A null default marks that no id exists yet; the UUID is generated and saved only then,
        // so later calls return the stored value.
        String id = SettingsStore.getString(context, INSTALL_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SettingsStore.putString(context, INSTALL_ID_KEY, id);
        }
        return id;
    }

    public static boolean isDebugBuild(Context context) {
        // Reads the debuggable bit from the application's own flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Test lab devices announce themselves through this system setting. */
    public static boolean isTestDevice(Context context) {
        try {
            // The setting must equal "true" exactly; a missing setting reads as null and so gives
            // false.
            return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The system shows media artwork on the lock screen only before Android 11. */
    public static boolean isLockscreenArtworkSupported(Context context) {
        // The context is not used; the result depends only on the API level being below R.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public static boolean isLockscreenArtworkEnabled(Context context) {
        // Treated as enabled until the user stores a value.
        return SettingsStore.getBoolean(context, "LockscreenArtwork", true);
    }

    public static String getDeviceInfo(Context context) {
        // Three newline-ended lines: app version, device make and model, and Android release with
        // API level.
        return "App: " + context.getPackageName() + " " + getVersionInfo(context, context.getPackageName()) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }

    private static void openUri(Activity activity, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            Logger.error("InstallInfo", "no activity for " + uri, e);
        }
    }

    public static void openStorePage(Activity activity) {
        try {
            // Tries the store app's market scheme first; if nothing handles it, openUri tries the
            // store web page and logs if that fails too.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUri(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
    }

    public static void openRatingPage(Activity activity) {
        openStorePage(activity);
    }

    public static void openCommunityPage(Activity activity) {
        openUri(activity, COMMUNITY_URL);
    }

    public static void showFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto uri offers only apps that handle mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo(activity));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("InstallInfo", "no mail app", e);
        }
    }
}
