/*
 * Paints a shadow band shadowSize pixels tall along the bottom edge, over the FrameLayout's
 * children, taking its size and initial visibility from the first two styled attributes.
 * onSizeChanged records the size and rebuilds the gradient. draw paints the band after the
 * children with the current alpha. animateShadow fades that alpha through the SHADOW_ALPHA
 * property.
 */
package com.valreVel.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import unnamed.StyleAttrs;
import androidx.core.view.ViewCompat;

public class DrawShadowFrameLayout extends FrameLayout {

	public int width;
	public int height;

	public int shadowSize;

	public static final int SHADOW_DARK = Color.parseColor("#37000000");
	public static final int SHADOW_MID = Color.parseColor("#14000000");
	public static final int SHADOW_CLEAR = Color.parseColor("#00000000");

	public ObjectAnimator animator;
	public boolean shadowVisible = true;
	public float shadowAlpha = 1.0f;
	public Paint shadowPaint = null;

	/**
	 * Lets ObjectAnimator write shadowAlpha directly; each write posts an invalidate for the next
	 * animation frame so draw picks up the new alpha.
	 */
	public static Property<DrawShadowFrameLayout, Float> SHADOW_ALPHA = 
			new Property<DrawShadowFrameLayout, Float>(Float.class, "shadowAlpha") {

		@Override
		public void set(DrawShadowFrameLayout object, Float value) {
			object.shadowAlpha = value;
			ViewCompat.postInvalidateOnAnimation(object);
		}

		@Override
		public Float get(DrawShadowFrameLayout object) {
			return object.shadowAlpha;
		}
	};

	public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.DrawShadowFrameLayout, 0, 0);
		try {
			shadowSize = a.getDimensionPixelSize(0, 0);
			shadowVisible = a.getBoolean(1, true);
		} finally {
			a.recycle();
		}
		// FrameLayout skips draw() when willNotDraw is set, so drawing is enabled only while a
		// shadow of nonzero size is visible or fading out.
		setWillNotDraw(!shadowVisible || shadowSize == 0);
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setDither(true);
	}

	public void setShadowVisible(boolean visible) {
		animateShadow(visible, false);
	}

	public void animateShadow(boolean visible, boolean animate) {
		shadowVisible = visible;
		if (animator != null) {
			// Cancelling first stops an earlier fade from writing shadowAlpha after the new state
			// is applied.
			animator.cancel();
			animator = null;
		}
		// Without animation shadowAlpha is reset to 1. With it, alpha fades 0 to 1 on show
		// or 1 to 0 on hide over 1000 ms.
		if (animate && shadowSize != 0) {
			animator = ObjectAnimator.ofFloat(this, SHADOW_ALPHA,
					!visible ? 1.0f : 0.0f, !visible ? 0.0f : 1.0f);
			animator.setDuration(1000);
			animator.start();
		} else {
			shadowAlpha = 1.0f;
		}
		ViewCompat.postInvalidateOnAnimation(this);
		// Drawing stays enabled while a fade-out animator exists, so the band can fade although
		// shadowVisible is already false.
		setWillNotDraw((!shadowVisible && animator == null) || shadowSize == 0);
	}

	public final void updateGradient() {
		// The gradient runs upward from the bottom edge, dark at the bottom, mid at half the band
		// and transparent at its top; it depends on height, so it is rebuilt on each size change.
		shadowPaint.setShader(new LinearGradient(0.0f, height,  0.0f, height - shadowSize,
				new int[] { SHADOW_DARK, SHADOW_MID, SHADOW_CLEAR }, new float[] { 0.0f, 0.5f, 1.0f }, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The animator is cleared only by the next animateShadow call, so after a fade-out the
		// band is still drawn, at alpha 0.
		if ((!shadowVisible && animator == null) || shadowSize <= 0) return;
		// Alpha maps to 0..255; 0.5 gives 127.
		shadowPaint.setAlpha((int)(shadowAlpha * 255.0f));
		canvas.drawRect(0.0f, height - shadowSize, width, height, shadowPaint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		updateGradient();
	}

}
