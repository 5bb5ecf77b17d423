/*
 * Draws one line of bold, centred text with a single paint. setText redraws only when the text
 * changes, and the intrinsic size comes from the paint's measurements.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * The playback speed written as text ("1.0x") for the speed button of the player sheet, in the
 * size and colour of the given resources, centred in its bounds.
 */
public class SpeedTextDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String text = "1.0x";

    public SpeedTextDrawable(Context context, int textSizeId, int colorId) {
        paint.setTextSize(context.getResources().getDimension(textSizeId));
        paint.setColor(ContextCompat.getColor(context, colorId));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        // null is drawn as an empty string, so draw never sees null.
        if (text == null)
            text = "";
        if (!text.equals(this.text)) {
            this.text = text;
            invalidateSelf();
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The bounds are relative to the baseline origin, so their centre is negative above it. A
        // box from -14 to 0 centres at -7, so a bounds centre of 24 puts the baseline at 31.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // baseline chosen so the glyphs' box is centred vertically
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Measures the fixed sample "0.0x", so the width does not follow the current text.
        return (int) Math.ceil(paint.measureText("0.0x"));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full line height.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyphs are painted, and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
