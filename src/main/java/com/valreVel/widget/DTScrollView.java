/*
 * ScrollView that passes each scroll change, after the base class handles it, to one optional
 * listener. A new listener replaces the old one, and null stops reporting.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll changes to a listener
 */
public class DTScrollView extends ScrollView {

	public OnScrollListener scrollListener = null;

	public DTScrollView(Context c, AttributeSet attrs) {
		this(c, attrs, android.R.attr.scrollViewStyle);
	}

	public DTScrollView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScroll(l, t, oldl, oldt);
		}
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public interface OnScrollListener {
		/**
		 * l and t are the new horizontal and vertical offsets; oldl and oldt are the previous
		 * ones.
		 */
		public void onScroll(int l, int t, int oldl, int oldt);
	}
}
