package unnamed;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaItemMetadata;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

/** Small helpers around the session's metadata and playback state. */
public final class MetadataHelper {
    private MetadataHelper() {
    }

    /** Puts a number under a key of the app's own (e.g. the audio codec). */
    public static void putInt(MediaMetadataCompat.Builder builder, String key, int value) {
        builder.putLong(key, value);
    }

    /** The same as putInt. */
    public static void putValue(MediaMetadataCompat.Builder builder, String key, int value) {
        putInt(builder, key, value);
    }

    /**
     * The item metadata a remote-playback route reads (MediaItemMetadata keys): the session's keys,
     * plus the album title and artwork uri under the route's names (the track's art, else the album's).
     */
    public static Bundle toBundle(MediaMetadataCompat metadata) {
        Bundle bundle = metadata != null ? metadata.getBundle() : new Bundle();
        if (metadata != null) {
            String art = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            if (art == null) art = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if (art != null) bundle.putString(MediaItemMetadata.KEY_ARTWORK_URI, art);
            String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            if (album != null) bundle.putString(MediaItemMetadata.KEY_ALBUM_TITLE, album);
        }
        return bundle;
    }

    /** True for a podcast episode (its media id is "<podcast authority>:<id>"). */
    private static boolean isPodcastEpisode(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return false;
        }
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        return mediaId != null && mediaId.startsWith(NGPodcastStore.AUTHORITY + ":");
    }

    /**
     * Skipping silence is offered for spoken content: podcast episodes and songs in a spoken-word
     * genre (audiobooks and the like).
     */
    public static boolean isSkipSilenceAllowed(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return false;
        }
        return isPodcastEpisode(metadata)
                || NGMediaStore.isSpokenWordGenre(metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
    }

    /**
     * Whether the item is an episode: those are the items the player shows with the replay /
     * forward controls (and the only ones that may carry video) instead of previous / next.
     */
    public static boolean isVideo(MediaMetadataCompat metadata) {
        return isPodcastEpisode(metadata);
    }

    /** The position the state reported, 0 without a state. */
    public static long getPosition(PlaybackStateCompat state) {
        return state != null ? Math.max(0L, state.getPosition()) : 0L;
    }

    /** The position now: while playing, the reported one moved on by the time since the report. */
    public static long getCurrentPosition(PlaybackStateCompat state) {
        if (state == null) {
            return 0L;
        }
        long position = state.getPosition();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            long elapsed = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += (long) (elapsed * state.getPlaybackSpeed());
        }
        return Math.max(0L, position);
    }

    /** The speed set for playback (the service keeps it in the state's extras under "Speed"). */
    public static float getPlaybackSpeed(PlaybackStateCompat state) {
        if (state == null) {
            return 1.0f;
        }
        Bundle extras = state.getExtras();
        if (extras != null && extras.containsKey("Speed")) {
            return extras.getFloat("Speed", 1.0f);
        }
        float speed = state.getPlaybackSpeed();
        return speed > 0f ? speed : 1.0f;
    }
}
