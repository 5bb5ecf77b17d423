package unnamed;

import com.valreVel.cloudPlayerPro.R;

/**
 * The styleable attribute arrays of the app's custom views and preferences, under the names the
 * views use. The indexes the views read are the positions in these arrays (see res/values/artwork.xml).
 */
public final class StyleAttrs {

    /** DTHorizontalScrollView: 0 centerChild, 1 itemMargin, 2 itemMarginRatio, 3 itemWidth, 4 itemWidthRatio. */
    public static final int[] e = R.styleable.DTHorizontalScrollView;

    /** DTImageView: 0 dtAlpha, 1 innerSrc, 2 showPressed, 3 pressedOverlay, 4 overlayOnTop. */
    public static final int[] f = R.styleable.DTImageView;

    /** DTMediaRouteButton: 0 android:maxWidth. */
    public static final int[] h = R.styleable.DTMediaRouteButton;

    /** DTSeekBar: read through the R.styleable.DTSeekBar_* indexes. */
    public static final int[] i = R.styleable.DTSeekBar;

    /** DTSlidingQueueView: read through the R.styleable.DTSlidingQueueView_* indexes. */
    public static final int[] DTSlidingQueueView = R.styleable.DTSlidingQueueView;

    /** DTTouchProxy: 0 proxyTarget. */
    public static final int[] DTTouchProxy = R.styleable.DTTouchProxy;

    /** DrawShadowFrameLayout: 0 shadowSize, 1 shadowVisible. */
    public static final int[] DrawShadowFrameLayout = R.styleable.DrawShadowFrameLayout;

    /** NumberPickerPreference: 0 maxValue, 1 minValue. */
    public static final int[] numberPickerPreference = R.styleable.NumberPickerPreference;

    private StyleAttrs() {
    }
}
