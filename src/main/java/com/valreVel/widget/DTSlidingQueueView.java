/*
 * Draws a horizontal strip of square covers around a queue position and lets the user drag or
 * fling between items. The DataSource supplies the items and the current index; the view keeps its
 * own index only while moving, and it reports settled moves through Listener. Touches reach
 * handleScroll and addVelocity through the GestureDetector, and these set targetOffset and state.
 * Each draw eases animPosition toward targetOffset, settles a finished fling, paints the slots,
 * and invalidates again until the state is IDLE.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;

import com.valreVel.cloudPlayerPro.R;

import unnamed.StyleAttrs;

public class DTSlidingQueueView extends View {

	private static final String TAG = "DTSlidingQueueView";
	
	public enum ScrollState {
		IDLE,
		SCROLLING,
		FLINGING
	}

	public interface Listener {
		public void onScrolledForward(int index);
		public void onScrolledBackward(int index);
		public void onSingleTap(int index);
		public void onLongPress2(int index);
	}
	
	public boolean squareMode = false;
	public int extraHeight = 0;
	public int slotSize = 0;

	public Listener listener;

	/**
	 * Slot numbers in drawing order, starting at the middle slot and alternating outward; slot 3
	 * holds the current item with three neighbours on each side.
	 */
	public static final int drawOrder[] = new int[] { 3, 4, 2, 5, 1, 6, 0 };
	public static final int slotCount;
	public static final int centerSlot;
	/**
	 * Per-millisecond easing rate: each frame closes elapsed*friction of the remaining gap, about
	 * 0.15 for a 16 ms frame and 0.93 at the 100 ms cap, so animPosition never overshoots.
	 */
	public final float friction = 0.009330001f;
	static {
		slotCount = drawOrder.length;
		centerSlot = (slotCount - 1) / 2; 
	}
	public ScrollState state = ScrollState.IDLE;
	/**
	 * Data source index recorded at the last idle frame, used to spot one-step changes made
	 * outside the view.
	 */
	public int previousIndex = -1;
	/**
	 * View-local index while scrolling or flinging; -1 while idle, when drawing follows the data
	 * source.
	 */
	public int currentIndex = -1;
	/**
	 * Set when a fling was started by a data source change, so settling it does not call the
	 * listener.
	 */
	public boolean adjacentSwipe = false;
	public long lastFrameTime = 0;
	/**
	 * Offset in slot units; negative values move covers left, bringing later items toward the
	 * centre, so a targetOffset of -1 advances one item.
	 */
	public float animPosition = 0;
	public float targetOffset = 0;

	public GestureDetector gestureDetector = null;
	public int touchSlop = 0;
	public float downX = 0;

	public DataSource dataSource;
	public RectF slotRect = new RectF();
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public DecelerateInterpolator interpolator = new DecelerateInterpolator(0.925f);

	public interface Cover {
		public void setActive(boolean active);
		public Bitmap getBitmap();
	}

	public interface DataSource {
		public Cover getItem(int index);
		public int getCount();
		public int getCurrentIndex();
	}

	public Drawable defaultCover;

	public DTSlidingQueueView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTSlidingQueueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.DTSlidingQueueView, defStyle, 0);
		try {
			this.squareMode = a.getBoolean(R.styleable.DTSlidingQueueView_squareMode, false);
			this.extraHeight = Math.round(a.getDimension(R.styleable.DTSlidingQueueView_extraHeight, 0));
			int coverId = a.getResourceId(R.styleable.DTSlidingQueueView_defaultCover, 0);
			if (coverId != 0) {
				defaultCover = context.getResources().getDrawable(coverId);
			}
		} finally {
			a.recycle();
		}
		final ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setDefaultCover(Drawable drawable) {
		defaultCover = drawable;
		invalidate();
	}

	public SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			addVelocity(velocityX);
			return false;
		}

		public void onLongPress(MotionEvent e1) {
			if (listener != null) {
				sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

				listener.onLongPress2(-1); // TODO: index
			}
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			handleScroll(distanceX);
			return true;
		}

		public boolean onSingleTapUp(MotionEvent e1) {
			if (listener != null) {
				sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
				listener.onSingleTap(-1); // TODO: index
				return true;
			}
			return false;
		}
	};

	/**
	 * Clamps the index move to 0..count-1 but shifts both offsets by the full delta, so each cover
	 * keeps its place on screen: item currentIndex+k sits at k+animPosition slots, and moving k
	 * down by one while raising animPosition by one cancels.
	 */
	public final void shiftIndex(int delta) {
		if (delta > 0) {
			currentIndex += Math.min((int)delta, dataSource.getCount() - 1 - currentIndex);
		} else if (delta < 0) {
			currentIndex -= Math.min(-(int)delta, currentIndex);
		} else {
			return;
		}
		targetOffset += delta;
		animPosition += delta;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.drawARGB(255, 56, 65, 74);

		final DataSource dataSource = this.dataSource;
		if (dataSource == null)
			return;

		final int count = dataSource.getCount();
		int dsIndex = dataSource.getCurrentIndex();
		if (count == 0 || dsIndex == -1)
			return;

		// While idle, a data source index exactly one away from the last idle one is animated as a
		// fling from the old item; larger jumps just redraw at the new index.
		if (currentIndex == -1 && previousIndex != -1 && previousIndex != dsIndex) {
			if (dsIndex == previousIndex + 1) {
				// swipe next
				adjacentSwipe = true;
				startFlingForward(count, previousIndex);
			} else if (dsIndex == previousIndex - 1) {
				// swipe prev
				adjacentSwipe = true;
				startFlingBackward(count, previousIndex);
			}
		} else if (adjacentSwipe && currentIndex != -1) {
			// if there is a data source change that overlaps
			// partially with an adjacent change, revert to
			// to current item as a safety measure
			if (Math.abs(currentIndex - dsIndex) > 1) {
				adjacentSwipe = false;
				currentIndex = -1;
				targetOffset = 0;
				animPosition = 0;
				state = ScrollState.IDLE;
			}
		}

		final long time = System.currentTimeMillis();
		// Capping elapsed time keeps the first frame after a pause from jumping most of the way at
		// once.
		final long elapsed = Math.min(100, time - lastFrameTime);
		lastFrameTime = time;

		// update
		animPosition += elapsed * friction * (targetOffset - animPosition);
		// Settling turns the offset into an index change: a target of -1 calls shiftIndex(1),
		// advancing currentIndex by one, and both offsets return to 0.
		if (state == ScrollState.FLINGING && Math.abs(animPosition - targetOffset) < 0.0025f) {
			shiftIndex(-(int) targetOffset);
			targetOffset = 0;
			animPosition = 0;
			if (adjacentSwipe) {
				adjacentSwipe = false;
			} else if (listener != null) {
				if (currentIndex > dsIndex) {
					listener.onScrolledForward(currentIndex);
				} else if (currentIndex < dsIndex) {
					listener.onScrolledBackward(currentIndex);
				}
			}
			dsIndex = currentIndex;
			state = ScrollState.IDLE;
			Log.d(TAG, "State FLINGING -> IDLE");
		}

		final int offset = state != ScrollState.IDLE && currentIndex != -1 ? currentIndex : dsIndex;	
		for (int i = 0; i < slotCount; i++) {
			// Slot s shows item offset - 3 + s; indices outside the list leave that slot empty.
			int index = offset - centerSlot + (int) drawOrder[i];
			if (index < 0 || index >= count) {
				continue;
			} else {
				canvas.save();
				boolean visible = translateSlot(canvas, drawOrder[i]);
				if (visible) {
					drawCover(canvas, index);
				}
				canvas.restore();
			}
		}

		// While moving, each frame requests the next; once idle, the data source index is recorded
		// and the local index cleared so the next frame follows the data source.
		if (state != ScrollState.IDLE) {
			invalidate();
		} else {
			previousIndex = dsIndex;
			currentIndex = -1;
		}
	}

	/**
	 * Steps a negative offset toward zero while currentIndex - offset would pass the last item,
	 * and a positive one while it would drop below 0. Example: currentIndex 9, count 10, offset -1
	 * gives 10 >= 10, so the result is 0.
	 */
	public final float clampOffset(float offset) {
		if (-offset > 0 && (currentIndex - offset) >= dataSource.getCount()) {
			return clampOffset(offset + 1);
		} else if (-offset < 0 && (currentIndex - offset) < 0) {
			return clampOffset(offset - 1);
		} else {
			return offset;
		}
	}

	/**
	 * The bitmap is scaled into slotRect on the canvas already moved by translateSlot; a null
	 * cover falls back to defaultCover clipped and sized to that square, and with neither the slot
	 * stays blank.
	 */
	public final void drawCover(Canvas canvas, int index) {
		DataSource ds = dataSource;
		Cover cover = ds.getItem(index);
		if (cover != null) {
			try  {
				canvas.drawBitmap(cover.getBitmap(), null, slotRect, paint);
			} catch (RuntimeException e) {
				Log.e(TAG, "error drawing bitmap", e);
			}
			cover.setActive(false);
		} else if (defaultCover != null) {
			canvas.save();
			canvas.clipRect(slotRect);
			defaultCover.setBounds((int)slotRect.left, (int)slotRect.top, (int)slotRect.right, (int)slotRect.bottom);
			try {
				defaultCover.draw(canvas);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "oom drawing default cover", e);
			}
			canvas.restore();
		}
	}

	/**
	 * Converts velocity in pixels per second to slots as velocity / width * 0.33, capped at 0.5
	 * per fling (0.425 once the target is a slot or more away), with the total limited to ±2
	 * before snapToNearest rounds it. Example: width 1000, velocity -3000 gives -0.99, capped to
	 * -0.5; added to a drag target of -0.3 this gives -0.8, which rounds to -1.
	 */
	public final void addVelocity(float velocity) {
		if (Math.abs(targetOffset) < 1.0f) {
			targetOffset += Math.min(0.5f, Math.max(-0.5f, velocity / getWidth() * 0.33f));
		} else {
			targetOffset += Math.min(0.425f, Math.max(-0.425f, velocity / getWidth() * 0.33f));
		}
		targetOffset = Math.min(2.0f, Math.max(-2.0f, targetOffset));
		snapToNearest();
	}
	
	public void flingToNext() {
		startFlingForward(dataSource.getCount(), dataSource.getCurrentIndex());
		invalidate();
	}

	/**
	 * Targets one item forward, or 0 at the last item; a call during a fling adds another step,
	 * limited to the items left after currentIndex. Beyond two slots shiftIndex moves the index so
	 * the offset stays small, and resetting lastFrameTime keeps the first frame's elapsed time
	 * short.
	 */
	public final void startFlingForward(int count, int dsIndex) {
		if (state != ScrollState.FLINGING) {
			Log.d(TAG, "State -> FLINGING (next)");
			targetOffset = (dsIndex == count - 1 ? 0 : -1);
			currentIndex = dsIndex;
			state = ScrollState.FLINGING;
		} else {
			targetOffset -= 1.0;
			targetOffset = -Math.min(Math.abs(targetOffset), count - 1 - currentIndex);
		}
		if (Math.abs(targetOffset) > 2.0f) {
			shiftIndex(-(int)targetOffset);
		}
		lastFrameTime = System.currentTimeMillis();
	}

	public void flingToPrevious() {
		startFlingBackward(dataSource.getCount(), dataSource.getCurrentIndex());
		invalidate();
	}

	/**
	 * Same as startFlingForward with +1 for one item back, limited by currentIndex so the strip
	 * cannot pass item 0.
	 */
	public final void startFlingBackward(int count, int dsIndex) {
		if (state != ScrollState.FLINGING) {
			Log.d(TAG, "State -> FLINGING (previous)");
			targetOffset = ((dsIndex - 1) < 0 ? 0 : 1);
			currentIndex = dsIndex;
			state = ScrollState.FLINGING;
		} else {
			targetOffset += 1.0;
			targetOffset = Math.min(Math.abs(targetOffset), currentIndex);
		}
		if (Math.abs(targetOffset) > 2.0f) {
			shiftIndex(-(int)targetOffset);
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Dividing by the view width makes a full-width drag move one slot unit; past either end the
	 * drag is halved as resistance. targetOffset follows animPosition so the easing in draw does
	 * not pull the strip while the finger is down.
	 */
	public final void handleScroll(float distanceX) {
		if (currentIndex == -1) {
			currentIndex = dataSource.getCurrentIndex();
		}

		float factor;
		float diff = currentIndex - animPosition;
		if (diff <= 0 || diff >= (dataSource.getCount() - 1)) {
			factor = 0.5f;
		} else {
			factor = 1.0f;
		}
		animPosition -= factor * distanceX / getWidth();
		targetOffset = animPosition;
		if (Math.abs(animPosition) > 2.0f) {
			shiftIndex(-(int)animPosition);
		}

		if (state != ScrollState.SCROLLING) {
			Log.d(TAG, "State -> SCROLLING");
			lastFrameTime = System.currentTimeMillis();
			state = ScrollState.SCROLLING;
			invalidate();
		}
	}

	/**
	 * Does nothing when already flinging, so a release after onFling keeps the fling's rounded
	 * target.
	 */
	public final void snapToNearest() {
		if (state != ScrollState.FLINGING) {
			Log.d(TAG, "State -> FLINGING (snap)");
			targetOffset = clampOffset(Math.round(targetOffset));
			state = ScrollState.FLINGING;
			invalidate();
		}
	}

	/**
	 * Moves the canvas by the slot's distance from centre plus animPosition, in slotSize pixels;
	 * slot 4 with animPosition -0.5 sits half a slot right. Returns false beyond one view width,
	 * and the caller restores the canvas in both cases.
	 */
	public final boolean translateSlot(Canvas canvas, int slot) {
		final int width = getWidth();
		final float t = (slot - centerSlot + animPosition) * slotSize;
		canvas.translate(t, 0);
		if (t < -width || t > width) {
			return false;
		}
		return true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (squareMode) {
			final int min = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			super.onMeasure(MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(min + extraHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// slotRect is the view's largest square, centred; slots are spaced by slotSize, so
		// neighbouring covers meet edge to edge.
		slotSize = Math.min(w, h);
		slotRect.top = (h - slotSize) / 2;
		slotRect.bottom = slotRect.top + slotSize;
		slotRect.left = (w - slotSize) / 2;
		slotRect.right = slotRect.left + slotSize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so on ACTION_UP a fling has already set FLINGING and the
		// SCROLLING check below snaps only releases that had no fling.
		boolean ret = gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (state == ScrollState.SCROLLING) {
				snapToNearest();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop) {
				// keep the parent from intercepting horizontal drags
				getParent().requestDisallowInterceptTouchEvent(true);
			}

		}

		return ret;
	}
}
