/*
 * Extends an image view with an adjustable image alpha, an extra drawable drawn centered at its
 * intrinsic size, a pressed overlay drawn under or over the image, and a rotation of the image
 * around the center of its bounds. onSizeChanged works out the image bounds, centers the extra
 * drawable and fits the overlay into a centered square. onDraw then draws in a fixed order and,
 * while rotating, invalidates itself so each frame calls advanceRotation. Rotation time comes from
 * wall-clock deltas between frames, shaped by an interpolator into a 0 to 360 degree angle.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.valreVel.cloudPlayerPro.R;

import unnamed.StyleAttrs;

/**
 * ImageView with alpha, an inner drawable, a pressed overlay and a rotation animation
 */
public class DTImageView extends AppCompatImageView {

    // ///////////////////////////////////////////////////////////////////////
    // Rotation animation
    // ///////////////////////////////////////////////////////////////////////

	public Drawable pressedOverlay = null;
	public boolean autoRotate = false;
	public float animatedRotation = 0;
	public float elapsedTime = 0;
	/**
	 * Length in ms of the current sweep. baseDuration holds the requested length that loop modes
	 * derive sweeps from.
	 */
	public float sweepDuration = 1333;
	public float baseDuration = 1333;
	/**
	 * 1 for a forward sweep from 0 to 360 degrees, -1 for one from 360 back to 0.
	 */
	public int direction = 1;
	/**
	 * At a sweep's end, mode 0 restarts forward, 1 alternates direction, and 2 runs backward from
	 * then on. Other values keep the direction.
	 */
	public int loopMode = 0;
	public Interpolator rotationInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Constant angle added to the animated one. A nonzero value alone keeps the canvas rotated.
	 */
	public float baseRotation = 0;
	public float pivotX, pivotY;
	public float currentRotation;

    // ///////////////////////////////////////////////////////////////////////
    // DTImageView
    // ///////////////////////////////////////////////////////////////////////

	public float alphaFraction = 0;
	/**
	 * A negative alphaFraction from the attributes leaves alpha at -1, which means the drawable's
	 * own alpha is not touched. A fraction of 0.5 becomes 128.
	 */
	public int alpha = -1;
	public Drawable innerDrawable = null;
	/**
	 * Rectangle the image is drawn into and rotated around. It is null until onSizeChanged runs
	 * with an image set.
	 */
	public Rect bounds = null;
	public boolean showPressed;
	public boolean overlayOnTop;

	public DTImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(
				attrs, StyleAttrs.f, defStyle, 0);
		// An OutOfMemoryError while loading a drawable is caught. Values read before it stay, the
		// rest keep their field defaults, and the array is still recycled.
		try {
			// inner source
			innerDrawable = a.getDrawable(1);

			// alpha
			alphaFraction = a.getFloat(0, -1);
			alpha = alphaFraction >= 0 ? Math.round(alphaFraction * 255) : -1;
			// show pressed
			showPressed = a.getBoolean(2, false);
			// overlay on top
			overlayOnTop = a.getBoolean(4, true);
			// pressed overlay
			pressedOverlay = a.hasValue(3)
					? a.getDrawable(3)
					: getResources().getDrawable(R.drawable.pushstate);
		} catch (OutOfMemoryError e) {
		} finally {
			a.recycle();
		}
	}

	public final void centerInnerDrawable(int w, int h) {
		// Callers must ensure innerDrawable is set. The drawable keeps its intrinsic size and
		// integer halves are used, so for w 101 and dw 50 the left edge is 50 - 25 = 25.
		final int dw = innerDrawable.getIntrinsicWidth();
		final int dh = innerDrawable.getIntrinsicHeight();
		final float dx = w / 2 - dw / 2;
		final float dy = h / 2 - dh / 2;
		innerDrawable.setBounds((int) dx, (int) dy, (int) dx + dw, (int) dy + dh);
	}

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////

	public void setAutoRotate(boolean rotate) {
		// Reuses the last duration and rewinds the angle, so turning rotation off also returns the
		// image to 0 degrees.
		startRotation(rotate, baseDuration, true);
	}

	public boolean getAutoRotate() {
		return autoRotate;
	}

	/**
	 * Set the internal image alpha
	 */
	public void setDtAlpha(float dtAlpha) {
		// Clamped to 0..1 before conversion, so 1.5 becomes 1 and then 255. Because alpha is an
		// int, the call below goes to the int overload.
		alphaFraction = Math.min(1, Math.max(0, dtAlpha));
		alpha = Math.round(alphaFraction * 0xff);
		setDtAlpha(alpha);
	}

	/**
	 * Set the internal image alpha
	 */
	public void setDtAlpha(int dtAlpha) {
		alpha = Math.min(0xff, Math.max(0, dtAlpha));
		Drawable drawable = getDrawable();
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
		invalidate();
	}

	/**
	 * Set the inner drawable
	 */
	public void setInnerSrc(int resId) {

		// A negative id clears the inner drawable. Centering waits for onSizeChanged when the view
		// has no width yet.
		if (resId >= 0) {
			innerDrawable = getContext().getResources().getDrawable(resId);
			if (getWidth() > 0) {
				centerInnerDrawable(getWidth(), getHeight());
			}
		} else {
			innerDrawable = null;
		}

		requestLayout();
	}

	public void setShowPressed(boolean show) {
		showPressed = show;
		invalidate();
	}

	public boolean pressed = false;

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();

		// While showPressed is off, pressed keeps its last value.
		if (!showPressed) {
			return;
		}
		int[] states = getDrawableState();
		boolean foundPressed = false;
		int count = states.length;
		for (int i = 0; i < count; i++) {
			if (states[i] == android.R.attr.state_pressed) {
				foundPressed = true;
				break;
			}
		}

		boolean pressedChanged = foundPressed != pressed;
		pressed = foundPressed;
		// Redraws only when the pressed state flips, not on every state change.
		if (pressedChanged) {
			invalidate();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Rotation animation
	public double lastFrameTime = 0;
	public double currentTime = 0;
	public float frameDelta = 0;
	public float progress = 0;

	public void startRotation(boolean rotate, float sweepDuration, boolean rewind) {
		autoRotate = rotate;
		elapsedTime = 0;
		baseDuration = sweepDuration;
		this.sweepDuration = sweepDuration;
		direction = 1;
		if (rewind) {
			animatedRotation = 0;
		}
		// Seeding the frame time makes the first delta count from this call.
		lastFrameTime = System.currentTimeMillis();
		invalidate();
	}

	public final void advanceRotation() {
		currentTime = System.currentTimeMillis();
		if (lastFrameTime == 0) {
			lastFrameTime = currentTime;
			return;
		} else {
			// The delta is clamped to 1..299 ms, so after a 2 s stall the animation advances only
			// 299 ms instead of jumping.
			frameDelta = Math.max(1, Math.min(299, (float) (currentTime - lastFrameTime)));
			lastFrameTime = currentTime;
		}
		elapsedTime += frameDelta;
		// Capping at the sweep length keeps progress at or below 1.
		elapsedTime = Math.min(sweepDuration, elapsedTime);
		if (direction > 0) {
			progress = elapsedTime / sweepDuration;
		} else {
			progress = 1f - elapsedTime / sweepDuration;
		}
		// With 1333 ms sweeps, 666.5 ms in gives progress 0.5. The accelerate-decelerate curve
		// maps that to 0.5, which is 180 degrees.
		animatedRotation = 360 * rotationInterpolator.getInterpolation(progress);
		if (elapsedTime >= sweepDuration) {
			if (loopMode == 0) {
				direction = 1;
			} else if (loopMode == 1) {
				// After a forward sweep, the reverse one takes baseDuration. After a reverse
				// sweep, the next forward one takes half, so 1333 ms becomes 666.5 ms.
				sweepDuration = direction > 0 ? baseDuration : baseDuration * 0.5f;
				direction = -direction;
			} else if (loopMode == 2) {
				direction = -1;
			}
			elapsedTime = 0;
			if (!autoRotate) {
				// Once rotation is off, the angle returns to 0 at the sweep's end, which lets
				// onDraw stop requesting frames.
				animatedRotation = 0;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (showPressed && pressed) {
			if (!overlayOnTop && pressedOverlay != null) {
				pressedOverlay.draw(canvas);
			}
		}
		// Apply the alpha
		final Drawable drawable = getDrawable();
		if (drawable != null && alpha != -1) {
			drawable.setAlpha(alpha);
		}

		// Draw the overlay
		if (innerDrawable != null) {
			// Drawn before the canvas save, so the inner drawable is never rotated.
			innerDrawable.draw(canvas);
		}

		canvas.save();

		// bounds supplies the pivot, so no rotation happens before onSizeChanged has set it.
		if (bounds != null && isAnimating()) {
			if (autoRotate || animatedRotation != 0) {
				advanceRotation();
			}

			// Fix the pivot
			pivotX = Math.round((bounds.right + bounds.left) * .5f);
			pivotY = Math.round((bounds.bottom + bounds.top) * .5f);
			currentRotation = baseRotation + animatedRotation;
			canvas.rotate(currentRotation, pivotX, pivotY);
		}

		// Draw to an external view bounds
		if (innerDrawable != null && drawable != null && bounds != null) {
			// With an inner drawable, the image is drawn straight into bounds and skips the image
			// matrix that super.onDraw applies.
			drawable.setBounds(bounds);
		}

		if (innerDrawable != null && drawable != null) {
			drawable.draw(canvas);
		} else {
			super.onDraw(canvas);
		}

		// Restoring before the top overlay keeps that overlay unrotated.
		canvas.restore();

		if (showPressed && pressed) {
			if (overlayOnTop && pressedOverlay != null) {
				pressedOverlay.draw(canvas);
			}
		}

		// Rotation needs a redraw
		if (autoRotate || animatedRotation != 0) {
			// Each frame schedules the next while the angle is nonzero or auto rotation is on.
			invalidate();
		}
	}

	public final boolean isAnimating() {
		return autoRotate || animatedRotation != 0 || baseRotation != 0;
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// CENTER_CROP with an image sizes the view to the image's aspect ratio rather than to the
		// specs alone.
		if (getScaleType() == ScaleType.CENTER_CROP && getDrawable() != null) {
			int w = MeasureSpec.getSize(widthSpec);
			int h = MeasureSpec.getSize(heightSpec);
			// Bound the target size to the existing view size if not matching
			// parent
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp.width > 0 && lp.width < w) {
				w = lp.width;
			}
			if (lp.height > 0 && lp.height < h) {
				h = lp.height;
			}
			// Compute the nearest size
			final Drawable drawable = getDrawable();
			final int srcWidth = drawable.getIntrinsicWidth();
			final int srcHeight = drawable.getIntrinsicHeight();
			// For a 400 px width with MATCH_PARENT or a fixed width and an 800 x 600 image, h =
			// round(400 * 0.75) = 300. Otherwise the width is derived from the height the same
			// way.
			if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT ||
					lp.width > 0) {
				h = Math.round(w * ((float) srcHeight / srcWidth));
				int minH = getSuggestedMinimumHeight();
				if (h < minH) {
					h = minH;
				}
			} else {
				w = Math.round(h * ((float) srcWidth / srcHeight));
				int minW = getSuggestedMinimumWidth();
				if (w < minW) {
					w = minW;
				}
			}
			setMeasuredDimension(w, h);
		} else {
			super.onMeasure(widthSpec, heightSpec);
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			int maxW = getMaxWidth();
			int maxH = getMaxHeight();
			// Other scale types keep the base measurement but cut it to getMaxWidth and
			// getMaxHeight.
			if (w > maxW || h > maxH) {
				setMeasuredDimension((w > maxW) ? maxW : w, (h > maxH) ? maxH : h);
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (innerDrawable != null) {
			centerInnerDrawable(w, h);
		}

		// Drawable bounds (used as the source!)
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			final int availW = w - getPaddingLeft() - getPaddingRight();
			final int availH = h - getPaddingTop() - getPaddingBottom();
			// The drawable can shrink to fit but never grows. For example, a 200 px drawable in
			// 150 px of content gets dw 150 and dx equal to the left padding.
			final int dw = Math.min(drawable.getIntrinsicWidth(), availW);
			final int dh = Math.min(drawable.getIntrinsicHeight(), availH);
			final float dx = getPaddingLeft() + availW / 2 - dw / 2;
			final float dy = getPaddingTop() + availH / 2 - dh / 2;
			bounds = new Rect((int) dx, (int) dy, dw + (int) dx, dh + (int) dy);
		}
		// Fix the alpha
		if (drawable != null && alpha != -1) {
			drawable.setAlpha(alpha);
		}
		// Resize the pressed drawable
		if (pressedOverlay != null) {
			// The overlay fits the largest centered square. For 200 x 300, pad is 50, giving
			// bounds from 0,50 to 200,250.
			if (w == h) {
				pressedOverlay.setBounds(0, 0, w, h);
			} else if (w < h) {
				// Portrait mode, padding is top and bottom
				int pad = (h - w) / 2;
				pressedOverlay.setBounds(0, pad, w, pad + w);
			} else {
				// Landscape mode, padding is left and right
				int pad = (w - h) / 2;
				pressedOverlay.setBounds(pad, 0, pad + h, h);
			}
		}
	}
}
