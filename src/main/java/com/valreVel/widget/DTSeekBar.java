/*
 * Draws its own background and progress drawables over the stock seek bar and adds fine scrubbing.
 * A touch that starts outside the content area is declined. Once the finger moves more than 100 px
 * above the bar, horizontal movement from where that began is scaled by 0.5, 0.25 or 0.1 depending
 * on height. The event's x is rewritten before the base class handles it.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.valreVel.cloudPlayerPro.R;

import unnamed.StyleAttrs;

/**
 * Custom SeekBar with adjustable scrubbing precision
 */
public final class DTSeekBar extends SeekBar {

    // ///////////////////////////////////////////////////////////////////////
    // Styleable fields
    // ///////////////////////////////////////////////////////////////////////

	public Drawable progressDrawable;
	public Drawable backgroundDrawable;
	public boolean ignorePadding;

    // Thresholds
    public final int levelOneDistance = 100;
    public final int levelTwoDistance = 200;
    public final int levelThreeDistance = 400;

    // ///////////////////////////////////////////////////////////////////////
    // Member fields
    // ///////////////////////////////////////////////////////////////////////

	public volatile boolean dragging;
    public volatile float dragStartX;

    // ///////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////

	public DTSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public DTSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(
				attrs, StyleAttrs.i);
		try {
			// progress drawable
			progressDrawable = a.getDrawable(R.styleable.DTSeekBar_seekProgress);
			// background drawable
			backgroundDrawable = a.getDrawable(R.styleable.DTSeekBar_seekBackground);
			// ignore padding
			ignorePadding = a.getBoolean(R.styleable.DTSeekBar_ignorePadding, false);
		} finally {
			a.recycle();
		}
	}

    // ///////////////////////////////////////////////////////////////////////
    // DTSeekBar
    // ///////////////////////////////////////////////////////////////////////

	@Override
	public void draw(Canvas canvas) {
		// Drawing after super puts these drawables on top of the stock track and thumb.
		super.draw(canvas);

		final int pL = getPaddingLeft();
		final int pT = getPaddingTop();
		final int width = getWidth() - pL - getPaddingRight();
		final int height = getHeight() - pT - getPaddingBottom();

		if (backgroundDrawable != null) {
			backgroundDrawable.setBounds(pL, pT, pL + width, pT + height);
			backgroundDrawable.draw(canvas);
		}

		if (progressDrawable != null) {
			// For progress 30 of max 100 over 200 px, the right edge is pL + 60.
			progressDrawable.setBounds(pL, pT,
                    (int) Math.floor(getProgress() / (double) getMax() * width) + pL,
                    pT + height);
			progressDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		// Returning false on ACTION_DOWN declines the whole gesture, so touches in the padding
		// don't move the bar.
		if ((evt.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			final int y = (int) evt.getY();
            final int x = (int) evt.getX();
			if (!ignorePadding) {
				if ((y >= 0 && y < getPaddingTop()) || y > getHeight() - getPaddingBottom() || x <= getPaddingLeft() || x > getWidth() - getPaddingRight()) {
					return false;
				}
			}
			else if (y < 0 || y > getHeight() || x < 0 || x > getWidth()) {
				return false;
            }
		}

		// Fine adjustment logic
		if (!dragging && evt.getY() * -1 > levelOneDistance) {
			dragging = true;
			// More than 100 px above the top starts fine mode and fixes its anchor x.
			dragStartX = evt.getX();
		}
		if (dragging) {
			final int dragY = (int) evt.getY() * -1;
			float factor;
			// At 250 px above, the factor is 0.25. Dropping back within 100 px ends fine mode, and
			// the event passes through unscaled.
			if (dragY > levelThreeDistance) {
				factor = 0.1f;
			} else if (dragY > levelTwoDistance) {
				factor = 0.25f;
			} else if (dragY > levelOneDistance) {
				factor = 0.5f;
			} else {
				dragging = false;
				factor = 1;
			}
			if (dragging) {
				// With the anchor at 300 and the finger at 400, factor 0.25 puts the event at 325,
				// so the thumb moves a quarter as far.
				float dragDelta = evt.getX() - dragStartX;
				dragDelta *= factor;
				final MotionEvent clone = evt;
                // The incoming event itself is moved, so the base class sees the scaled x.
                clone.setLocation(dragStartX + dragDelta, evt.getY());
            }
		}

		super.onTouchEvent(evt);

		// Fine mode ends on release, so the next gesture starts at normal precision.
		if (evt.getAction() == MotionEvent.ACTION_UP) {
			dragging = false;
		}
		// Every event not declined on down is reported as handled, whatever the base class
		// returned.
		return true;
	}
}
