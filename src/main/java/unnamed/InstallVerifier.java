package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether this install came from the store. Only reported to analytics ("oneeye").
 */
public final class InstallVerifier {
    private InstallVerifier() {
    }

    public static boolean isVerified(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String installer = pm.getInstallerPackageName(context.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }
}
