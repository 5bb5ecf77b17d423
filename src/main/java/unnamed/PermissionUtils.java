package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks for reading media, and the icon tint used by list rows.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    /** Whether the app may read shared storage (the permission asked for up to Android 12). */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app may read audio files (the permission asked for from Android 13). */
    public static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT < 33) return hasStoragePermission(context);
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Tints the image of the view with the color; a null view is ignored. */
    public static void setTint(ImageView view, int color) {
        if (view == null) return;
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }
}
