package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.valreVel.cloudPlayerPro.R;

/** Toolbar helpers. */
public final class Apollo {
    private Apollo() {
    }

    /** Sets the text appearance of the activity toolbar's title (R.id.appbar_toolbar). */
    public static void setTitleTextAppearance(Activity activity, int textAppearanceResId) {
        View view = activity.findViewById(R.id.appbar_toolbar);
        if (view instanceof Toolbar) {
            ((Toolbar) view).setTitleTextAppearance(activity, textAppearanceResId);
        }
    }
}
