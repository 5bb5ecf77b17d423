/*
 * Finds its target among the parent's children by the id in the first styled attribute, looking it
 * up again on each layout pass. Until a target is found, touches get plain View handling.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import unnamed.StyleAttrs;

/**
 * Forward touch events to the given target while
 * filtering out vertical scrolling.  
 */
public class DTTouchProxy extends View {

	public int targetId = -1;
	public View target = null;
	
	public DTTouchProxy(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTTouchProxy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.DTTouchProxy);
		try {
			targetId = a.getResourceId(0, -1);
		} finally {
			a.recycle();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// With no ViewGroup parent or no id, the target is left as it was and the miss is logged.
		if (getParent() != null && getParent() instanceof ViewGroup && targetId != -1) {
			target = ((ViewGroup)getParent()).findViewById(targetId);
		} else {
			Log.e("DTTouchProxy", "no destination");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (target != null) {
			// Fixing y at 0 gives the target only horizontal movement to react to.
			event.setLocation(event.getX(), 0);
			return target.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}	
	}

}
