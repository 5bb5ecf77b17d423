package unnamed;

import android.graphics.Color;

/**
 * Color helpers for list rows, headers and bars.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** Gives the color full opacity, keeping its red, green and blue. */
    public static int normalize(int color) {
        return color | 0xff000000;
    }

    /** The color with the given opacity (0 to 1). */
    public static int withAlpha(int color, float alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
    }

    /** The color moved towards black by the given fraction (0 to 1). */
    public static int darken(int color, float amount) {
        return androidx.core.graphics.ColorUtils.blendARGB(color, Color.argb(Color.alpha(color), 0, 0, 0), amount);
    }

    /** The color darkened by a fifth, as for a status bar over a bar of that color. */
    public static int darken(int color) {
        return darken(color, 0.2f);
    }

    /** The color moved towards white by the given fraction (0 to 1). */
    public static int lighten(int color, float amount) {
        return androidx.core.graphics.ColorUtils.blendARGB(color, Color.argb(Color.alpha(color), 255, 255, 255), amount);
    }

    /** Black or white, whichever reads better on the given background. */
    public static int getBestTextColor(int background) {
        double onWhite = androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE, normalize(background));
        double onBlack = androidx.core.graphics.ColorUtils.calculateContrast(Color.BLACK, normalize(background));
        return onWhite >= onBlack ? Color.WHITE : Color.BLACK;
    }
}
