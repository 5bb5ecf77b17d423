package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that can be checked: a checked view is dimmed and shows a check mark drawable in its
 * centre (animated when the drawable is animatable and the change asks for it). Used for the
 * artwork of selected list items and for toggles such as "subscribed".
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /** Dim layer drawn over the image while checked (black at about 50 %). */
    private static final int CHECKED_DIM_COLOR = 0x80000000;

    private boolean checked;
    private Drawable checkmarkDrawable;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The drawable shown over the image while the view is checked (null for none). */
    public void setCheckmarkDrawable(Drawable drawable) {
        if (checkmarkDrawable == drawable) {
            return;
        }
        if (checkmarkDrawable != null) {
            checkmarkDrawable.setCallback(null);
        }
        checkmarkDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == checkmarkDrawable || super.verifyDrawable(who);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * Checks or unchecks the view; with animate set, an animatable check mark plays its animation
     * when the view becomes checked.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        if (checkmarkDrawable instanceof Animatable) {
            Animatable anim = (Animatable) checkmarkDrawable;
            anim.stop();
            if (checked && animate) {
                anim.start();
            }
        }
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked, false);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checked) {
            return;
        }
        canvas.drawColor(CHECKED_DIM_COLOR);
        if (checkmarkDrawable != null) {
            int w = getWidth();
            int h = getHeight();
            int dw = checkmarkDrawable.getIntrinsicWidth();
            int dh = checkmarkDrawable.getIntrinsicHeight();
            if (dw <= 0 || dw > w) {
                dw = w / 2;
            }
            if (dh <= 0 || dh > h) {
                dh = h / 2;
            }
            int left = (w - dw) / 2;
            int top = (h - dh) / 2;
            checkmarkDrawable.setBounds(left, top, left + dw, top + dh);
            checkmarkDrawable.draw(canvas);
        }
    }
}
