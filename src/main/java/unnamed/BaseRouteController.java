/*
 * Subclasses drive the player through the abstract hooks, and onControlRequest keeps the shared
 * session field current around them. Each request updates the session, calls the matching hook,
 * and then answers the callback through succeed or fail. statusBundle calls getStatus first, so a
 * subclass can refresh the session's position and state before they are packed. Every action
 * except PLAY needs an existing session. publishStatus pushes the same bundle to the update
 * receiver that the last PLAY request supplied.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.UUID;

/**
 * Route controller for the remote playback category: turns MediaControlIntent PLAY, SEEK,
 * GET_STATUS, PAUSE, RESUME and STOP requests into play/seek/getStatus/pause/resume/stop calls on
 * one session holding one item, answers with MediaItemStatus bundles, and sends status updates to
 * the receiver the PLAY request named.
 */
public abstract class BaseRouteController extends MediaRouteProvider.RouteController {
    public final Context context;
    public final String routeId;
    public PlaybackSession session;

    public BaseRouteController(Context context, String routeId) {
        this.context = context;
        this.routeId = routeId;
    }

    public abstract void play(PlaybackSession session);

    public abstract boolean seek(PlaybackSession session, long positionMs);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void getStatus(PlaybackSession session);

    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Returning false reports the request as not handled by this controller.
        if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            return false;
        }
        String action = intent.getAction();
        if (MediaControlIntent.ACTION_PLAY.equals(action)) {
            if (intent.getData() == null) {
                return fail(callback, "no uri");
            }
            String sessionId = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            // The current session is kept unless none exists or the request names a different id.
            // With session "a", a PLAY naming "b" replaces it, and a PLAY with no id keeps "a".
            if (session == null || (sessionId != null && !sessionId.equals(session.sessionId))) {
                session = new PlaybackSession(sessionId != null ? sessionId : UUID.randomUUID().toString());
            }
            // Every PLAY gets a fresh random item id, even when the session is reused.
            session.itemId = UUID.randomUUID().toString();
            session.uri = intent.getData().toString();
            session.contentType = intent.getType();
            session.metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
            // When no start position is given it is -1. The next line clamps the reported position
            // to 0, so -1 gives 0 and 5000 gives 5000.
            session.startPosition = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, -1L);
            session.playbackState = MediaItemStatus.PLAYBACK_STATE_PENDING;
            session.position = Math.max(0L, session.startPosition);
            // The receiver is replaced on each PLAY and may be null, in which case publishStatus
            // sends nothing.
            session.updateReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
            // play runs only after every session field is set, so the subclass sees the new item.
            play(session);
            return succeed(callback);
        }
        if (session == null) {
            return fail(callback, "no session");
        }
        if (MediaControlIntent.ACTION_SEEK.equals(action)) {
            // A SEEK without a position extra goes to 0.
            long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0L);
            if (!seek(session, position)) {
                return fail(callback, "not seekable");
            }
            return succeed(callback);
        }
        if (MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
            return succeed(callback);
        }
        if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
            pause();
            return succeed(callback);
        }
        if (MediaControlIntent.ACTION_RESUME.equals(action)) {
            resume();
            return succeed(callback);
        }
        if (MediaControlIntent.ACTION_STOP.equals(action)) {
            stop();
            // The state is set after stop so that statusBundle skips getStatus and reports the
            // item as canceled. The callback is answered before the status is published.
            session.playbackState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
            boolean result = succeed(callback);
            publishStatus();
            return result;
        }
        return false;
    }

    /**
     * Returns true to mark the request as handled.
     */
    private boolean succeed(MediaRouter.ControlRequestCallback callback) {
        if (callback != null) {
            callback.onResult(statusBundle());
        }
        return true;
    }

    /**
     * The error also returns true, because the request was recognised and answered.
     */
    private boolean fail(MediaRouter.ControlRequestCallback callback, String message) {
        if (callback != null) {
            callback.onError(message, null);
        }
        return true;
    }

    private Bundle statusBundle() {
        Bundle bundle = new Bundle();
        if (session != null) {
            // A canceled session is not passed to getStatus, so its canceled state is what gets
            // reported.
            if (session.playbackState != MediaItemStatus.PLAYBACK_STATE_CANCELED) {
                getStatus(session);
            }
            bundle.putString(MediaControlIntent.EXTRA_SESSION_ID, session.sessionId);
            // The session status is always reported as active, whatever the item's state.
            bundle.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                    new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ACTIVE).build().asBundle());
            bundle.putString(MediaControlIntent.EXTRA_ITEM_ID, session.itemId);
            bundle.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, session.toItemStatus().asBundle());
        }
        return bundle;
    }

    /** Sends the current item status to the update receiver of the PLAY request, if any. */
    public void publishStatus() {
        // The field is read once, so the null check and the send use the same session.
        PlaybackSession s = session;
        if (s == null || s.updateReceiver == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtras(statusBundle());
        try {
            s.updateReceiver.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            // A receiver that was canceled is only logged; the status is dropped.
            Logger.errorWithCause("BaseRouteController", "status receiver canceled", e);
        }
    }
}
