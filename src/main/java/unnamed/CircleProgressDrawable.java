/*
 * Every change of level, color, alpha or filter calls invalidateSelf. draw rebuilds the stroke
 * width and oval from the current bounds each time, so a size change needs no extra call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A ring whose arc shows the level (0..100) as the played fraction, over a faint full ring. */
public class CircleProgressDrawable extends Drawable {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressDrawable() {
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        setColor(0xFF808080);
    }

    public void setColor(int color) {
        arcPaint.setColor(color);
        trackPaint.setColor(color);
        // The track takes a quarter of the color's alpha; the opaque default gives 63.
        trackPaint.setAlpha(Math.min(255, Math.max(0, android.graphics.Color.alpha(color) / 4)));
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The stroke is a tenth of the shorter side but at least 2. A 48×48 bounds gives 4.8, and
        // the oval is inset by half of it so the ring stays inside.
        float stroke = Math.max(2f, Math.min(b.width(), b.height()) / 10f);
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        oval.set(b.left + stroke / 2, b.top + stroke / 2, b.right - stroke / 2, b.bottom - stroke / 2);
        canvas.drawOval(oval, trackPaint);
        int level = Math.max(0, Math.min(100, getLevel()));
        if (level > 0) {
            // The arc starts at the top (-90°) and sweeps clockwise; level 25 gives a 90° arc.
            canvas.drawArc(oval, -90f, 360f * level / 100f, false, arcPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        arcPaint.setAlpha(alpha);
        // The track again gets a quarter of the new alpha.
        trackPaint.setAlpha(alpha / 4);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        trackPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
