/*
 * Lays out a horizontal strip of items and snaps scrolling so that an item's center lines up with
 * the view's center. On every layout pass, item widths, margins and side padding are applied to
 * the children of the single content ViewGroup, and each child's center is then recorded in
 * childCenters. Lifting a finger or calling scrollToNext runs moveSelection, which finds the item
 * nearest the view's center and smooth-scrolls to it or to a neighbor. The selected index is
 * stored through SavedState and scrolled back into view once layout has filled childCenters.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import unnamed.StyleAttrs;

/**
 * Horizontal scroll view that snaps to the centers of its children
 */
public class DTHorizontalScrollView extends HorizontalScrollView {

    // ///////////////////////////////////////////////////////////////////////
    // Styleable fields
    // ///////////////////////////////////////////////////////////////////////

	public int itemWidth;
	/**
	 * A value of -1 means unset. A non-negative ratio is multiplied by the view width in
	 * layoutChildren and replaces itemWidth; itemMarginRatio replaces itemMargin the same way.
	 */
	public float itemWidthRatio;
	public int itemMargin;
	public float itemMarginRatio;
	/**
	 * When set, the content gets equal left and right padding of half the leftover width, so the
	 * first and last items can reach the middle.
	 */
	public boolean centerChild = false;

    // ///////////////////////////////////////////////////////////////////////
    // Member fields
    // ///////////////////////////////////////////////////////////////////////

	public ViewGroup contentGroup;
	/**
	 * Record the most recent specs passed to onMeasure.
	 */
	public int lastWidthSpec;
	public int lastHeightSpec;
	/**
	 * Center x of each item, relative to the content group's left edge, in child order. It is null
	 * until the first layout and empty when there is no child.
	 */
	public int[] childCenters;
	/**
	 * Index last snapped to. It gets the distance bias in moveSelection and is what SavedState
	 * carries.
	 */
	public int selectedIndex = 0;
	/**
	 * Both are written only by getOffsetPosition: the last fractional index it returned and the
	 * scroll-space x it measured from.
	 */
	public float offsetPosition;
	public float scrollCenter;

    public DTHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		// Load styled attributes.
		itemWidth = -1;
		itemWidthRatio = -1;
		itemMargin = -1;
		itemMarginRatio = -1;
		final TypedArray a = context.obtainStyledAttributes(
				attrs, StyleAttrs.e, defStyle, 0);
		try {
			// item width
			itemWidth = a.getDimensionPixelSize(3, -1);
			// item width ratio
			itemWidthRatio = a.getFloat(4, -1);
			// item margin
			itemMargin = a.getDimensionPixelSize(1, -1);
			// item margin ratio
			itemMarginRatio = a.getFloat(2, -1);
			// center child
			centerChild = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private methods
    // ///////////////////////////////////////////////////////////////////////

	/**
	 * Apply styles to the child ViewGroup
	 */
	public final void layoutChildren() {
		final View contentView = getChildAt(0);
		// Without ViewGroup content there are no items to size, so nothing happens and
		// contentGroup keeps any earlier value.
		if (!(contentView instanceof ViewGroup)) {
			return;
		}
		contentGroup = (ViewGroup) contentView;

		final int nChildren = contentGroup.getChildCount();

		// Compute pixel values
		if (itemWidthRatio >= 0) {
			// For example, a 1080 px wide view with a ratio of 0.5 gets items 540 px wide. The
			// ratio is reapplied on each layout, so items follow width changes.
			itemWidth = Math.round(getWidth() * itemWidthRatio);
		}
		if (itemMarginRatio >= 0) {
			itemMargin = Math.round(getWidth() * itemMarginRatio);
		}
		// Apply item width and margins
		if (itemWidth >= 0) {
			for (int i = 0; i < nChildren; i++) {
				final View v = contentGroup.getChildAt(i);
				final ViewGroup.LayoutParams p = v.getLayoutParams();
				// Params are written only when they differ, so a layout pass that finds everything
				// in place requests no further layout.
				if (p.width != itemWidth) {
					p.width = itemWidth;
					v.setLayoutParams(p);
					v.requestLayout();
				}
			}
		}
		if (itemMargin >= 0) {
			for (int i = 0; i < nChildren; i++) {
				final View v = contentGroup.getChildAt(i);
				// Every item must use MarginLayoutParams, or this cast throws.
				final MarginLayoutParams p =
						(MarginLayoutParams) v.getLayoutParams();
				// Only inner sides are set: the first item's left margin and the last item's right
				// margin are left as they are. Neighbors end up 2 * itemMargin apart, so a margin
				// of 10 gives 20 px.
				if ((i != 0 && p.leftMargin != itemMargin) ||
						(i < nChildren - 1 && p.rightMargin != itemMargin)) {
					if (i != 0) {
						p.leftMargin = itemMargin;
					}
					if (i < nChildren - 1) {
						p.rightMargin = itemMargin;
					}
					v.setLayoutParams(p);
					v.requestLayout();
				}
			}
		}
		// Apply padding
		if (centerChild) {
			// With the 1080 px view and 540 px items above, pad is 270. At scroll 0 the first
			// item's center then sits at the view's center, 540.
			final int pad = (getWidth() - itemWidth) / 2;
			if (pad != contentView.getPaddingLeft() ||
					pad != contentView.getPaddingRight()) {
				contentView.setPadding(pad, contentView.getPaddingTop(),
						pad, contentView.getPaddingBottom());
				contentView.requestLayout();
			}
		}

		// Measure the height
		final int heightSpec = MeasureSpec.makeMeasureSpec(
				getHeight() - getPaddingBottom() - getPaddingTop(), MeasureSpec.AT_MOST);
		// A width spec of 0 is UNSPECIFIED, so the content takes its full width while its height
		// is held to this view's inner height.
		contentGroup.measure(0, heightSpec);
	}

	/**
	 * Moves to the item right of the one nearest the center. Nothing happens past the last item.
	 */
	public void scrollToNext() {
		moveSelection(+1);
	}

	/**
	 * Compute child view centers
	 */
	public final void computeChildCenters() {
		final View contentView = getChildAt(0);
		// Three cases: no child gives an empty array, a single non-group child gives one center,
		// and a group gives one center per item.
		if (contentView instanceof ViewGroup) {
			contentGroup = (ViewGroup) contentView;
        } else if (contentView == null) {
            childCenters = new int[0];
            return;
        } else {
            childCenters = new int[] {(contentView.getRight() + contentView.getLeft()) / 2};
            return;
        }

		final int nChildren = contentGroup.getChildCount();
		childCenters = new int[nChildren];

		for (int i = 0; i < nChildren; i++) {
			final View v = contentGroup.getChildAt(i);
			// For a child spanning 270 to 810, the center is 540.
			final int center = (v.getRight() + v.getLeft()) / 2;
			childCenters[i] = center;
		}
	}

	/**
	 * Scroll to the closest child
	 */
	public final void moveSelection(final int dest) {
		// This local shadows the scrollCenter field, which stays untouched here.
		final int scrollCenter = getWidth() / 2;
		final int scrollPosition = getScrollX() + scrollCenter;
		int closestDist = Integer.MAX_VALUE;
		int closestIdx = -1;
		for (int i = 0; i < childCenters.length; i++) {
			final int d = Math.abs(scrollPosition - childCenters[i]);
			// Slightly bump the distance of the current item.
			// This will prevent small scroll adjustments.
			final int currentBias = (i == selectedIndex) ? 5 : 1;
			if (d * currentBias < closestDist) {
				closestDist = d * currentBias;
				closestIdx = i;
			}
		}
		// Nothing to snap to, as when childCenters is empty.
		if (closestIdx == -1) {
			return;
		}
		final int newIdx = closestIdx + dest;
		// A step past either end is dropped, and the selection stays as it was.
		if (newIdx < 0 || newIdx > childCenters.length - 1) {
			return;
		}
		selectedIndex = newIdx;
		// With a 540 px wide view and a target center of 675, the scroll x becomes 675 - 270 =
		// 405.
		final int targetScrollX = childCenters[newIdx] - scrollCenter;
		// Already aligned, so no animation with zero distance is started.
		if (targetScrollX == getScrollX()) {
			return;
		}
		smoothScrollTo(targetScrollX, 0);
	}

    // ///////////////////////////////////////////////////////////////////////
    // View overrides
    // ///////////////////////////////////////////////////////////////////////

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The base class handles the event first, and its result is passed through unchanged.
		final boolean b = super.dispatchTouchEvent(ev);
		if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
			// Finger was lifted, snap to center
			moveSelection(0);
		}
		return b;
	}

	/**
	 * Convenience function to verify the scroll position.
	 * <p/>
	 * The returned value is a floating-point number representing the selected
	 * index and the scroll interpolation within two neighbor indices.
	 * </p>
	 *
	 * @return Floating-point selected index, -1 on error.
	 */
	public float getOffsetPosition() {
		// Before the first layout there are no centers, and 0 is returned.
		if (childCenters == null) {
			return 0;
		}

		// For example, centers 135 and 405 with the view center at 270 give index 0.5. A position
		// left of the first center gives index 0; one that matches no pair ends at the last index.
		offsetPosition = -1;
		// Measured in the same space as childCenters: scroll offset plus half the width.
		scrollCenter = getScrollX() + getWidth() * .5f;
		if (childCenters.length > 0 && scrollCenter < childCenters[0]) {
			offsetPosition = 0;
			return offsetPosition;
		}
		for (int i = 0; i < childCenters.length; i++) {
			// Last item
			if (i >= childCenters.length - 1) {
				offsetPosition = i;
			} else {
				// Search for our center
				if (scrollCenter >= childCenters[i] &&
						scrollCenter < childCenters[i + 1]) {
					// Interpolate between child centers
					offsetPosition = i + (scrollCenter - childCenters[i]) /
							(childCenters[i + 1] - childCenters[i]);
					// Without this break, the final pass would overwrite the interpolated value
					// with the last index.
					break;
				}
			}
		}

		return offsetPosition;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Sizes are applied before centers are read. Params changed here take effect only in the
		// requested layout, which recomputes the centers.
		layoutChildren();
		computeChildCenters();

		if (changed) {
			layout(l, t, r, b);
		}
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		lastWidthSpec = widthSpec;
		lastHeightSpec = heightSpec;
		super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The saved index is kept even if no scroll follows, so a later moveSelection still biases
		// toward it.
		selectedIndex = ss.selectedIndex;
		// childCenters is filled by onLayout, so the scroll is posted to run later on the UI
		// thread. If the centers are still null or empty then, it is skipped.
		post(new Runnable() {
			@Override
			public void run() {
				if (childCenters == null || childCenters.length == 0) {
					return;
				}

				// Clamps a saved index beyond the current item count; for example, 7 with 5 items
				// becomes 4.
				selectedIndex = Math.max(0, Math.min(selectedIndex, childCenters.length - 1));
				final int scrollCenter = getWidth() / 2;
				scrollTo(childCenters[selectedIndex] - scrollCenter, 0);
			}
		});
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// The fractional position is truncated, so 1.7 is saved as 1.
		ss.selectedIndex = (int) getOffsetPosition();
		return ss;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////

	/**
	 * Ignored; no position updates are sent
	 */
	public void setListener(PositionListener listener) {
	}

	/**
	 * Position listener interface
	 */
	public interface PositionListener {
	}

    // ///////////////////////////////////////////////////////////////////////
    // Private classes
    // ///////////////////////////////////////////////////////////////////////

	public static class SavedState extends View.BaseSavedState {
		public int selectedIndex;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel in) {
			// Fields must be read in the order writeToParcel writes them: the superclass state
			// first, then the index.
			super(in);
			selectedIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(selectedIndex);
		}

		/**
		 * The framework uses this creator to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
