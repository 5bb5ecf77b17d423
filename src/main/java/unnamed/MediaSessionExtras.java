package unnamed;

import android.os.Bundle;

/** Session extras read by Wear OS media controls. */
public final class MediaSessionExtras {
    private MediaSessionExtras() {
    }

    /**
     * Puts whether Wear takes its background colour from the app theme, and whether it keeps the
     * previous and next slots free for those buttons.
     */
    public static void putFlags(Bundle extras, boolean backgroundColorFromTheme, boolean reserveSkipPrevious,
                                boolean reserveSkipNext) {
        extras.putBoolean("android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME", backgroundColorFromTheme);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", reserveSkipPrevious);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", reserveSkipNext);
    }
}
