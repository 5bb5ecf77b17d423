/*
 * Holds the state of one remote-playback session: the item it plays, its start position and the
 * last reported playback state and position. Route code updates state and position, and
 * toItemStatus turns them into a MediaItemStatus stamped with the elapsed-realtime clock.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

/** The session and the one item a remote-playback route controller plays. */
public class PlaybackSession {
    public final String sessionId;
    public String itemId;
    public String uri;
    public String contentType;
    public Bundle metadata;
    /**
     * -1 means no start position was given.
     */
    public long startPosition = -1;
    public int playbackState = MediaItemStatus.PLAYBACK_STATE_PENDING;
    public long position;
    /**
     * -1 means unknown; toItemStatus then reads the duration from the metadata.
     */
    public long duration = -1;
    public PendingIntent updateReceiver;

    public PlaybackSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUri() {
        return uri;
    }

    public String getContentType() {
        return contentType;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public MediaItemStatus toItemStatus() {
        MediaItemStatus.Builder builder = new MediaItemStatus.Builder(playbackState)
                .setTimestamp(SystemClock.elapsedRealtime())
                .setContentPosition(position);
        long d = duration;
        if (d < 0 && metadata != null && metadata.containsKey("android.media.metadata.DURATION")) {
            d = metadata.getLong("android.media.metadata.DURATION");
        }
        // With duration -1 and no duration key in the metadata, d stays -1 and the status carries
        // no content duration.
        if (d >= 0) {
            builder.setContentDuration(d);
        }
        return builder.build();
    }
}
