package unnamed;

import android.os.Bundle;

/** Session extras read by car media controls (Android Auto / Automotive). */
public final class PlaybackFlags {
    private PlaybackFlags() {
    }

    /** Puts whether the car keeps the previous and next slots free for those buttons. */
    public static void putFlags(Bundle extras, boolean reserveSkipPrevious, boolean reserveSkipNext) {
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", reserveSkipPrevious);
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", reserveSkipNext);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", reserveSkipPrevious);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", reserveSkipNext);
    }
}
