/*
 * Blends two child drawables into one image whose mix follows a progress value clamped to 0..1,
 * and serves as the callback of both children so their redraw requests and scheduled runnables
 * pass on to whatever hosts this drawable. Bounds and the color filter go to both children, while
 * the level goes only to the play/pause child. The overall alpha is kept here and split between
 * the children at draw time.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * The image of the now-playing bar's button: the play/pause icon while the player sheet is
 * collapsed (progress 0), crossfading into the play-queue icon as the sheet expands (progress 1).
 * The drawable level (0 play, 1 pause) goes to the play/pause icon. The queue icon is drawn only
 * while it is visible, and its own layers keep the alpha values set on them.
 */
public class PlayPauseDrawable extends Drawable implements Drawable.Callback {
    private final Drawable playPause;
    private final LayerDrawable queue;
    private float progress = 0f;
    private int alpha = 255;

    public PlayPauseDrawable(Resources resources, int playPauseId, LayerDrawable queue) {
        // mutate() gives this drawable its own state, so the alpha set on it each frame does not
        // change other users of the same resource.
        this.playPause = ResourcesCompat.getDrawable(resources, playPauseId, null).mutate();
        this.queue = queue;
        // With this drawable as their callback, any change inside either child redraws this
        // drawable through invalidateDrawable.
        this.playPause.setCallback(this);
        this.queue.setCallback(this);
    }

    public void setProgress(float progress) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1, and a redraw happens only when the
        // clamped value differs from the kept one.
        progress = Math.max(0f, Math.min(1f, progress));
        if (progress != this.progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With progress 0.25 and alpha 255, the play/pause icon gets round(191.25) = 191 and the
        // queue round(63.75) = 64.
        int playAlpha = Math.round((1f - progress) * alpha);
        if (playAlpha > 0) {
            playPause.setAlpha(playAlpha);
            playPause.draw(canvas);
        }
        int queueAlpha = Math.round(progress * alpha);
        if (queueAlpha > 0 && queue.isVisible()) {
            // The offscreen layer fades the composed queue image as a whole, and restoreToCount
            // after drawing blends it onto the canvas.
            int save = canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, queueAlpha);
            queue.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        playPause.setBounds(bounds);
        queue.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The returned flag tells the caller whether the new level changed the image.
        boolean changed = playPause.setLevel(level);
        if (changed)
            invalidateSelf();
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        // The larger child size is reported so there is room for whichever icon is bigger.
        return Math.max(playPause.getIntrinsicWidth(), queue.getIntrinsicWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.max(playPause.getIntrinsicHeight(), queue.getIntrinsicHeight());
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored here; draw splits it between the children.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        playPause.setColorFilter(colorFilter);
        queue.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
