/*
 * A scroll listener on the attached list maps its scroll offset to thumbTop and shows the thumb,
 * and a posted runnable hides it again unless a drag is under way. A touch on the right-hand strip
 * near the thumb starts a drag. Each move maps the finger's height to an adapter position, scrolls
 * the list there and asks the adapter for the bubble text. Both paths write the shared fields
 * thumbShown, dragging, thumbTop and bubbleText, which onDraw reads. Nothing is drawn and no touch
 * is taken until setRecyclerView has given it a list whose content is taller than its viewport.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroll thumb drawn over a RecyclerView (the view lies on top of the list, as large as it).
 * The thumb shows while the list scrolls and hides 1.5 s later; dragging it scrolls the list to
 * the matching position and shows a bubble with the section of that position when the adapter
 * provides sections (SectionTitleProvider or SectionLabelProvider). Touches away from the thumb
 * go through to the list.
 */
public class FastScroller extends View {

    /** Adapters with section titles keyed by position. */
    public interface SectionTitleProvider {
        boolean hasSections();

        String getSectionTitle(int position);
    }

    /** Adapters with section labels from a SectionIndexer. */
    public interface SectionLabelProvider {
        boolean hasSectionLabels();

        String getSectionLabel(int position);
    }

    /**
     * Passed to postDelayed, so it is in milliseconds.
     */
    private static final long HIDE_DELAY = 1500;

    private RecyclerView recyclerView;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    private final RectF bubbleRect = new RectF();
    private final float density;
    private final int thumbWidth;
    private final int thumbHeight;
    private final int touchWidth;

    private boolean thumbShown;
    private boolean dragging;
    /**
     * Top edge of the thumb in view pixels, kept between the top padding and the top padding plus
     * track(). updateThumbFromList sets it while not dragging; scrollTo sets it during a drag.
     */
    private float thumbTop;
    /**
     * Section text for the dragged position; null when the adapter offers no sections and after
     * the finger is lifted.
     */
    private String bubbleText;

    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            // A drag keeps the thumb visible; releasing calls showThumb, which schedules a new
            // hide.
            if (!dragging) {
                thumbShown = false;
                invalidate();
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // A call with dy 0 while the thumb is hidden does not bring the thumb up.
            if (dy == 0 && !thumbShown) {
                return;
            }
            // During a drag the thumb follows the finger, so the list's own scrolling must not
            // move it back.
            if (!dragging) {
                updateThumbFromList();
            }
            showThumb();
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels. touchWidth is the width of the right-hand
        // strip that accepts drags, and it also sets the gap between the bubble and the edge.
        thumbWidth = Math.round(6 * density);
        thumbHeight = Math.round(48 * density);
        touchWidth = Math.round(32 * density);
        int accent = themeColor(context, androidx.appcompat.R.attr.colorAccent, 0xff2196f3);
        thumbPaint.setColor(accent);
        bubblePaint.setColor(accent);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static int themeColor(Context context, int attr, int def) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, def);
        } finally {
            a.recycle();
        }
    }

    /** Attaches the scroller to the list it scrolls. */
    public void setRecyclerView(RecyclerView rv) {
        // Checking for the same list stops the listener from being added twice.
        if (recyclerView == rv) {
            return;
        }
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = rv;
        if (rv != null) {
            rv.addOnScrollListener(scrollListener);
        }
    }

    /** Same as {@link #setRecyclerView(RecyclerView)}. */
    public void attachRecyclerView(RecyclerView rv) {
        setRecyclerView(rv);
    }

    private void showThumb() {
        thumbShown = true;
        // Removing before posting restarts the countdown, so each call pushes the hide back by the
        // full delay.
        removeCallbacks(hideThumb);
        postDelayed(hideThumb, HIDE_DELAY);
        invalidate();
    }

    /**
     * Pixels the thumb's top can travel. Example: height 1000, no padding, density 2 gives a thumb
     * of 96 px, so the track is 904. It is 0 when the view is shorter than the thumb.
     */
    private int track() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - thumbHeight);
    }

    private void updateThumbFromList() {
        if (recyclerView == null) {
            return;
        }
        // Example: scroll range 5000 and extent 1000 give a range of 4000. An offset of 2000 gives
        // a fraction of 0.5, so thumbTop is 452 on a 904 px track.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
        thumbTop = getPaddingTop() + fraction * track();
    }

    private boolean canScroll() {
        return recyclerView != null && recyclerView.getAdapter() != null
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit area is the right strip, from half a thumb above the thumb's top to half
                // a thumb below its bottom. Returning false lets the touch reach the list
                // underneath.
                if (!thumbShown || !canScroll() || event.getX() < getWidth() - touchWidth
                        || event.getY() < thumbTop - thumbHeight / 2f || event.getY() > thumbTop + thumbHeight * 1.5f) {
                    return false;
                }
                dragging = true;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                bubbleText = null;
                showThumb();
                return true;
        }
        return false;
    }

    private void scrollTo(float y) {
        int track = track();
        // Centres the thumb on the finger, clamped to the track. Example: y 500 with a 96 px thumb
        // gives top 452 and fraction 0.5. With 101 items that is position round(0.5 × 100) = 50.
        float top = Math.max(getPaddingTop(), Math.min(getPaddingTop() + track, y - thumbHeight / 2f));
        thumbTop = top;
        float fraction = track > 0 ? (top - getPaddingTop()) / track : 0f;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count > 0) {
            int position = Math.min(count - 1, Math.round(fraction * (count - 1)));
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            // With offset 0 the target item lands at the top of the list. Other layout managers
            // only scroll far enough to bring it into view.
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
            bubbleText = sectionFor(adapter, position);
        }
        showThumb();
    }

    private static String sectionFor(RecyclerView.Adapter<?> adapter, int position) {
        // When an adapter implements both interfaces, section titles take precedence over section
        // labels.
        if (adapter instanceof SectionTitleProvider && ((SectionTitleProvider) adapter).hasSections()) {
            return ((SectionTitleProvider) adapter).getSectionTitle(position);
        }
        if (adapter instanceof SectionLabelProvider && ((SectionLabelProvider) adapter).hasSectionLabels()) {
            return ((SectionLabelProvider) adapter).getSectionLabel(position);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!thumbShown || !canScroll()) {
            return;
        }
        float right = getWidth() - getPaddingRight();
        thumbRect.set(right - thumbWidth, thumbTop, right, thumbTop + thumbHeight);
        canvas.drawRoundRect(thumbRect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        if (dragging && bubbleText != null && bubbleText.length() > 0) {
            float size = 72 * density;
            // The bubble is at least 72 dp wide and is widened to fit the text plus 12 dp on each
            // side. Its bottom lines up with the thumb's bottom, to the left of the touch strip.
            float width = Math.max(size, textPaint.measureText(bubbleText) + 24 * density);
            float bottom = thumbTop + thumbHeight;
            float left = right - touchWidth - width;
            bubbleRect.set(left, bottom - size, left + width, bottom);
            canvas.drawRoundRect(bubbleRect, size / 2, size / 2, bubblePaint);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent from the centre line centres the text
            // vertically in the bubble.
            canvas.drawText(bubbleText, bubbleRect.centerX(), bubbleRect.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending hide so the runnable does not run after the view leaves the window.
        removeCallbacks(hideThumb);
        super.onDetachedFromWindow();
    }
}
