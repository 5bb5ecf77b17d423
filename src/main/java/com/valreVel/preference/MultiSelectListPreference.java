/*
 * Wraps the AndroidX multi-select list preference so that restoring instance state never throws. A
 * state whose class is the framework preference's SavedState, looked up by reflection once at
 * class load, has only its super state passed on. Every other state goes to the superclass
 * unchanged, and exceptions on either path are logged at debug level.
 */
package com.valreVel.preference;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {
    /**
     * Stays null if the framework class cannot be loaded; then no state matches it and every state
     * takes the plain restore path.
     */
    public static Class savedStateClass;
    static {
        try {
            savedStateClass = Class.forName("android.preference.MultiSelectListPreference$SavedState");
        } catch (Exception ignored) {}
    }
    public MultiSelectListPreference(Context context) {
        this(context, null);
    }
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }
    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // state saved by the framework preference: only its super state is restored
        if (state != null && state.getClass().equals(savedStateClass)) {
            try {
                super.onRestoreInstanceState(((android.view.AbsSavedState) state).getSuperState());
            } catch (Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState SuperState error", e);
            }
        } else {
            try {
                // Exceptions, such as a state type the superclass rejects, are logged and
                // swallowed, so they never reach the caller.
                super.onRestoreInstanceState(state);
            }  catch (Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState error", e);
            }
        }
    }
}
