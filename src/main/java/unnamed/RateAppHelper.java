package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether a rating from this user can land in the store: only an install that came from the Play
 * Store can be rated there.
 */
public final class RateAppHelper {
    private RateAppHelper() {
    }

    public static boolean isEligible(Context context) {
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30)
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            else
                installer = pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            Logger.error("RateAppHelper", "installer lookup failed", e);
            return false;
        }
        return "com.android.vending".equals(installer);
    }
}
