/*
 * Draws a solid fill and a grid of translucent circles whose rows wrap with the scroll offset and
 * slide sideways by a phase. start schedules run through the drawable's callback. Each run moves
 * the phase by one dp and redraws, until stop. setAlpha and setColorFilter apply to both paints.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Background of an onboarding page (type 0: sign-in page, 1: cloud-storage page): a solid colour
 * with rows of soft circles that drift sideways while started and move with the page's scroll
 * offset.
 */
public class ScrollingBackground extends Drawable implements Animatable, Runnable {
    private static final int[] BACKGROUND = {0xFF1565C0, 0xFF2E7D32};
    private static final int[] SHAPES = {0x331E88E5, 0x3343A047};
    private static final long FRAME_MS = 50;

    private final Paint backgroundPaint = new Paint();
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int shapeAlpha;
    private int scrollOffset = 0;
    private float phase = 0f;
    private boolean running = false;

    public ScrollingBackground(Context context, int type) {
        // Any type other than 1 uses the first palette.
        int t = type == 1 ? 1 : 0;
        backgroundPaint.setColor(BACKGROUND[t]);
        shapePaint.setColor(SHAPES[t]);
        // Kept so setAlpha scales the shapes' own alpha: 0x33 (51) at alpha 128 becomes 25.
        shapeAlpha = shapePaint.getAlpha();
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The page's vertical scroll; the pattern moves by it. */
    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, backgroundPaint);
        float step = 64 * density;
        float radius = 20 * density;
        int row = 0;
        // Rows start one step above the top, offset by scrollOffset modulo step, so the pattern
        // repeats without a seam. With density 2 (step 128) and offset 300, the first row sits 84
        // px above the top.
        for (float y = b.top + (scrollOffset % step) - step; y < b.bottom + step; y += step, row++) {
            // Even rows shift right and odd rows shift left by the phase, wrapped within one step.
            float shift = (row % 2 == 0 ? phase : -phase) % step;
            for (float x = b.left - step + shift; x < b.right + step; x += step) {
                canvas.drawCircle(x, y, radius, shapePaint);
            }
        }
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // A callback that is still pending after stop does nothing and does not reschedule.
        if (!running) return;
        // One dp per 50 ms frame, so 20 dp per second.
        phase += density;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        shapePaint.setAlpha(shapeAlpha * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        shapePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Opaque only while the fill is fully opaque.
        return backgroundPaint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
