package unnamed;

import android.content.Context;
import android.support.v4.media.RatingCompat;

/**
 * A media "domain": turns the ids kept in a play queue into playable MediaItems and stores what
 * playback learns about an item (play count, position, speed, duration, rating). The defaults
 * store nothing and report false; each domain overrides what it can keep.
 * Subclasses are built by reflection with their first public constructor (Context).
 */
public abstract class BaseItemProvider {
    public final Context context;
    /** The same context, under the name some domains use. */
    public final Context mContext;

    public BaseItemProvider(Context context) {
        this.context = context;
        this.mContext = context;
    }

    /** The playable item for a queue id, or null when it can't be found. */
    public MediaItem getItem(Object itemId) {
        return getMediaItem(itemId);
    }

    /** The same as getItem, for domains that build their items under this name. */
    public MediaItem getMediaItem(Object itemId) {
        return null;
    }

    public long getPlayCount(Object itemId) {
        return 0L;
    }

    public boolean incrementPlayCount(Object itemId) {
        return false;
    }

    /** The saved resume position in ms, or -1 when none is kept. */
    public long getPlayPosition(Object itemId) {
        return -1L;
    }

    public boolean setPlayPosition(Object itemId, long position) {
        return setPosition(itemId, position);
    }

    public boolean setPosition(Object itemId, long position) {
        return false;
    }

    public boolean setLastPlayed(Object itemId, long timeStamp) {
        return false;
    }

    /** The playback speed kept for the item, 1 when none is kept. */
    public float getPlaybackSpeed(Object itemId) {
        return 1.0f;
    }

    public boolean setPlaybackSpeed(Object itemId, float speed) {
        return false;
    }

    /** Stores a duration (ms) learnt from the player. */
    public boolean setDuration(Object itemId, long duration) {
        return false;
    }

    public boolean setRating(Object itemId, RatingCompat rating) {
        return toggleFavorite(itemId, rating);
    }

    /** Heart ratings, for domains that keep favourites instead of star ratings. */
    public boolean toggleFavorite(Object itemId, RatingCompat rating) {
        return false;
    }
}
