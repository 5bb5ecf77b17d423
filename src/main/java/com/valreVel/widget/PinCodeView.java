package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText for a PIN of a fixed number of digits (4): it takes digits only, no more than that
 * number, and draws one underline per digit. The PIN dialog submits once getNumChars() digits
 * are typed.
 */
public class PinCodeView extends AppCompatEditText {

    public static final int DEFAULT_NUM_CHARS = 4;

    private final int numChars = DEFAULT_NUM_CHARS;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinCodeView(Context context) {
        this(context, null);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(numChars)});
        setSingleLine(true);
        setCursorVisible(false);
        setLetterSpacing(1.0f);
        // room for every digit with its spacing
        setMinEms(numChars * 2);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    /** The number of digits of the PIN. */
    public int getNumChars() {
        return numChars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // one underline per digit, across the padded width
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        if (width <= 0) {
            return;
        }
        float cell = width / (float) numChars;
        float gap = cell / 6;
        float y = getHeight() - getPaddingBottom() / 2f;
        linePaint.setColor(getCurrentTextColor());
        for (int i = 0; i < numChars; i++) {
            float x = left + i * cell;
            canvas.drawLine(x + gap, y, x + cell - gap, y, linePaint);
        }
    }
}
