package com.google.android.material.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The bottom-sheet behaviour of the player sheet (layout_behavior in activity_player_base): the
 * material one, looked up on the sheet with {@link #from(View)}.
 */
public class DTBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public DTBottomSheetBehavior() {
        super();
    }

    public DTBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The behaviour of a view laid out in a CoordinatorLayout with this behaviour.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> DTBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof DTBottomSheetBehavior))
            throw new IllegalArgumentException("The view is not associated with DTBottomSheetBehavior");
        return (DTBottomSheetBehavior<V>) behavior;
    }
}
