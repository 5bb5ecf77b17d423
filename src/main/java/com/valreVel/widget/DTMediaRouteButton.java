/*
 * A media route button whose measured width is capped by a styled maximum and whose dialogs come
 * from the stock chooser and controller fragments. showDialog reports false instead of throwing
 * IllegalStateException, and setEnabled leaves the enabled state as it is.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valreVel.cloudPlayerPro.R;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import unnamed.StyleAttrs;

/**
 * Media route button with a maximum width
 */
public class DTMediaRouteButton extends MediaRouteButton {

    /**
     * Integer.MAX_VALUE means no cap. The styled attribute replaces it only when present.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public DTMediaRouteButton(final Context context) {
        this(context, null);
    }

    public DTMediaRouteButton(
            final Context context,
            final AttributeSet attrs) {

        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public DTMediaRouteButton(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, StyleAttrs.h, defStyle, 0);
        try {
            // max width
            maxWidth = a.getDimensionPixelSize(0, maxWidth);
        } finally {
            a.recycle();
        }

        // Every dialog comes from the stock chooser or controller fragment.
        setDialogFactory(new MediaRouteDialogFactory() {
            @Override public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                return new MediaRouteChooserDialogFragment();
            }

            @Override public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
                return new MediaRouteControllerDialogFragment();
            }
        });
    }

    @Override
    public boolean showDialog() {
        try {
            // An IllegalStateException from the base class becomes a false result, meaning no
            // dialog was shown.
            return super.showDialog();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override @SuppressWarnings("MissingSuperCall")
    public void setEnabled(boolean enabled) {
        // Enabled state changes are ignored
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Only the width is cut: a measured 300 px with maxWidth 200 becomes 200, and the height
        // is unchanged.
        if (w > maxWidth) {
            setMeasuredDimension(w > maxWidth ? maxWidth : w, h);
        }
    }
}
