package unnamed;

import android.app.Activity;

/**
 * Per-activity set-up that the video player runs before its super.onCreate. This build has
 * nothing to apply there: the player sets up its own window (edge to edge, cutout mode) right
 * after, in onCreate.
 */
public final class ExemptionsActivity {

    private ExemptionsActivity() {
    }

    public static void apply(Activity activity) {
        // nothing to apply before onCreate in this build
    }
}
