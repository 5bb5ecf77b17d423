/*
 * A dialog preference holding one integer, with min and max bounds read from styled attributes.
 * setValue is the single place the value changes: it persists when the preference should persist,
 * and notifies dependents and listeners only on a real change. The initial value and restored
 * instance state both go through it. Instance state carries the value only for a non-persistent
 * preference.
 */
package com.valreVel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import unnamed.StyleAttrs;

public class NumberPickerPreference extends DialogPreference {
    public int minValue, maxValue;
    public int value;
    /**
     * False until the first setValue, so the first call stores and persists even an unchanged
     * value. For example, setValue(0) on a new instance writes 0 but sends no change notification,
     * because value already was 0.
     */
    public boolean valueSet;

    public static class SavedState extends Preference.BaseSavedState {
        public int value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(com.valreVel.cloudPlayerPro.R.layout.number_picker_dialog);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.numberPickerPreference, 0, 0);
        try {
            // Index 0 of the styled attribute array is the maximum and index 1 the minimum, with
            // defaults 100 and 0. The array is recycled in finally even if reading throws.
            maxValue = a.getInt(0,100);
            minValue = a.getInt(1,0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted int is used, with the current field value as the fallback;
        // otherwise the default from onGetDefaultValue is unboxed.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState instance is unwrapped; any other state, including null, goes to
        // the superclass untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }
    
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When isPersistent() holds, only the super state is kept and value is not saved.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    public void setValue(int v) {
        final boolean changed = v != value;
        if (changed || !valueSet) {
            value = v;
            valueSet = true;

            if (shouldPersist()) {
                persistInt(value);
            }
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }
}
