/*
 * Base activity for the player screens that ties their views to a media session. When
 * connectionObserver gets true, it takes the service, controller and transport controls from
 * MediaSessionConnection and applies the service's queue. It then refreshes the UI from any
 * existing metadata, subscribes to the connection's metadata and playback-state data, registers a
 * controller callback and runs any deferred item or action. On false it detaches and nulls them.
 * Listeners for the transport buttons, seek bar, long-press seeking, rating bar and player menu
 * send transport calls or named custom commands; ResultReceivers on uiHandler handle the replies.
 */
package com.valreVel.cloudPlayer;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.mediarouter.app.MediaRouteActionProvider;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.RepeatingImageButton;

import java.io.File;
import unnamed.AlertDialogFragment;
import unnamed.FragmentManager;
import unnamed.InstallInfo;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MenuBottomSheetDialog;
import unnamed.MetadataHelper;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.Vc0;
import unnamed.YX;
import unnamed.ZT;
import unnamed.aM;
import unnamed.aU;
import unnamed.o2;
import unnamed.v50;
import unnamed.w50;

public abstract class BasePlayerActivity
        extends BaseActivity
        implements FragmentManager.SessionCallback,
                   MenuBottomSheetDialog.OnMenuItemSelectedListener {

    /**
     * Negative button opens the nav_settings menu item on the hosting player activity; it does
     * nothing when I() yields no activity.
     */
    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity act = (BasePlayerActivity) I();
            if (act == null)
                return;

            openMenuItem(act, R.id.nav_settings);
        }
    }

    /**
     * Negative button starts an in-app purchase of PremiumUtils.defaultSku through the hosting
     * activity.
     */
    public static class ActionDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BaseActivity act = (BaseActivity) I();
            if (act == null)
                return;

            act.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    public static class PlaybackSpeedDialog extends AlertDialogFragment {
        /**
         * Each seek bar step is 0.1x above a 0.5x floor: progress 0 gives 0.5x, 5 gives 1.0x and
         * 15 gives 2.0x.
         */
        public final float progressToSpeed(int progress) {
            return 0.5f + (progress / 10.0f);
        }
        @Override
        public String formatSeekText(int progress) {
            float speed = progressToSpeed(progress);
            return String.format("%.1fx", speed);
        }
        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            if (!fromUser)
                return;

            BasePlayerActivity act = (BasePlayerActivity) I();
            if (act == null || act.mediaController == null)
                return;

            Bundle args = new Bundle();
            args.putFloat("Speed", progressToSpeed(progress));
            act.mediaController.sendCommand("SetSpeed", args, null);
        }
        @Override
        public void onNegativeClicked() {
            BaseActivity act = (BaseActivity) I();
            if (act == null)
                return;

            act.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    public static class DeleteItemsDialog extends AlertDialogFragment {
        /**
         * Deletes the ids passed in the dialog arguments; they must have been stored under
         * "itemIds" as a Long[] or the cast fails.
         */
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity act = (BasePlayerActivity) I();
            if (act == null)
                return;

            Bundle args = M();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            deleteItems(act, W2(), itemIds);
        }
    }

    /**
     * Static, so one count is shared by every instance in the process.
     */
    public static int launchCount = 0;

    public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";

    public MediaRouteActionProvider mediaRouteProvider;
    public v50 castHelper;
    public PlayerViewHolder playerViewHolder = null;

    public View menuAnchorView = null;
    public TextView titleView = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton nextButton = null;

    public ImageView addImage = null;
    public ImageView shuffleIcon = null;
    public ImageView albumArtView = null;
    public View progressView = null;
    public View emptyStateView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;

    /**
     * These three are set when the session connects and reset to null on disconnect; the click,
     * seek and rating listeners test the controller fields before use.
     */
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.TransportControls mediaControllerCallback = null;

    /**
     * Forwards both search callbacks to the activity and returns its answer unchanged.
     */
    public final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean m(String query) {
            return BasePlayerActivity.this.onSearchQuery(query);
        }

        @Override
        public boolean t(String query) {
            return BasePlayerActivity.this.onSearchQueryText(query);
        }
    };

    public final View.OnClickListener clickListener = view -> handleBackPress(view);

    public w50.f currentItem = null;
    public w50.a cloudListener = new PlayerRouteCallback(this);
    public String currentTitle = null;
    public Runnable pendingRunnable = null;

    public Vc0 connectionObserver = new Vc0() {
        @Override
        public void a(Object value) {
            onConnectionChanged((Boolean) value);
        }
        // A null value is ignored, so neither the connect nor the disconnect branch runs until a
        // real state arrives.
        public void onConnectionChanged(Boolean isConnected) {
            Logger.debug("BasePlayerActivity", "isConnected=" + isConnected);
            if (isConnected == null) {
                return;
            }

            if (isConnected) {
                MediaSessionConnection mediaSessionConnection =
                        MediaSessionConnection.Companion.getInstance(BasePlayerActivity.this);
                setPlayerService(BasePlayerActivity.this, mediaSessionConnection.getService());

                // Save the controller
                mediaController = mediaSessionConnection.getController();
                mediaControllerCallback = mediaSessionConnection.getTransportControls();

                // The service's current queue is applied before the metadata refresh below.
                PlayQueue playQueue = getPlayerService(BasePlayerActivity.this).getCurrentQueue();
                applyPlayQueue(playQueue);

                // Finish building the UI
                MediaMetadataCompat metadata = mediaController.b();
                // When the session already has metadata, the UI is refreshed at once from it and
                // the controller's current state instead of waiting for updates. A saved title
                // reopens the bottom sheet. The drawer opens only when that title is the up-next
                // marker and the queue is an ArrayPlayQueue.
                if (metadata != null) {
                    setRefreshing(BasePlayerActivity.this, true);
                    onPlaybackUpdate(BasePlayerActivity.this, metadata, mediaController.c());
                    if (getCurrentTitle(BasePlayerActivity.this) != null) {
                        setBottomSheetExpanded(true, false);
                        setDrawerState(BasePlayerActivity.this,
                                "com.valreVel.cloudPlayer.UP_NEXT".equals(getCurrentTitle(BasePlayerActivity.this))
                                        && playQueue instanceof ArrayPlayQueue, false);
                    }
                }
                mediaSessionConnection.getMetadata().i(BasePlayerActivity.this,
                        getPrimaryLoader(BasePlayerActivity.this));
                mediaSessionConnection.getPlaybackState().i(BasePlayerActivity.this,
                        getSecondaryLoader(BasePlayerActivity.this));

                // Register a Callback to stay in sync
                mediaController.g(getMediaCallback(BasePlayerActivity.this));

                // Attach the controller to this activity
                MediaControllerCompat.setMediaController(BasePlayerActivity.this, mediaController);

                // Cleared so the saved title restores the sheet only on this connection, not on
                // later ones.
                setCurrentTitle(BasePlayerActivity.this, null);

                // A requested item and a pending action are each run once and then cleared, so a
                // later reconnect does not repeat them.
                if (getCurrentItem(BasePlayerActivity.this) != null) {
                    showItem(BasePlayerActivity.this, getCurrentItem(BasePlayerActivity.this));
                    setCurrentItem(BasePlayerActivity.this, null);
                }
                if (getPendingAction(BasePlayerActivity.this) != null) {
                    getPendingAction(BasePlayerActivity.this).run();
                    setPendingAction(BasePlayerActivity.this, null);
                }

                sendBackgroundMessage(15);
            }
            else {
                setRefreshing(BasePlayerActivity.this, false);

                // Detach the controller
                if (mediaController != null) {
                    MediaControllerCompat.setMediaController(BasePlayerActivity.this, null);
                    mediaController.k(getMediaCallback(BasePlayerActivity.this));
                }
                // With these null, the listeners' null checks stop them from sending commands
                // while disconnected.
                mediaControllerCallback = null;
                mediaController = null;

                setPlayerService(BasePlayerActivity.this, null);
            }
        }
    };

    public Vc0 metadataObserver = new Vc0() {
        @Override
        public void a(Object data) {
            onMetadataChanged((MediaMetadataCompat) data);
        }
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Passes null for the playback state, so onPlaybackUpdate gets only the metadata that
            // changed; the playback observer below does the reverse.
            onPlaybackUpdate(BasePlayerActivity.this, metadata, null);
        }
    };

    public Vc0 playbackObserver = new Vc0() {
        @Override
        public void a(Object data) {
            onPlaybackChanged((PlaybackStateCompat) data);
        }
        public void onPlaybackChanged(PlaybackStateCompat playbackState) {
            onPlaybackUpdate(BasePlayerActivity.this, null, playbackState);
        }
    };

    // Session events, repeat and shuffle changes
    public MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void h(int repeatMode) {
                    setPlaybackPosition(BasePlayerActivity.this, repeatMode);
                }

                @Override
                public void onSessionEvent(String event, Bundle extras) {
                    Logger.debug("BasePlayerActivity", "onSessionEvent: " + event);
                    // The queue is looked up only while a service is set; a "PlayQueueChanged"
                    // event with no service passes null to applyPlayQueue.
                    PlayQueue queue = getPlayerService(BasePlayerActivity.this) != null
                            ? getPlayerService(BasePlayerActivity.this).getCurrentQueue() : null;
                    if ("PlayQueueChanged".equals(event)) {
                        applyPlayQueue(queue);
                    } else if ("PermissionRequest".equals(event)) {
                        onPermissionRequest(1115788050);
                    }
                }

                @Override
                public void l(int shuffleMode) {
                    // Only mode 1 (PlaybackStateCompat.SHUFFLE_MODE_ALL) counts as on; any other
                    // mode, including group mode 2, counts as off.
                    setShuffle(BasePlayerActivity.this, shuffleMode == 1);
                }
            };

    public MediaMetadataCompat currentMetadata = null;
    public PlaybackStateCompat currentPlaybackState = null;
    public long lastPosition = -1L;

    public boolean isFirstLaunch = false;

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public long lastSeekTime = 0L;
        public boolean seekPending = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && mediaController != null && mediaControllerCallback != null) {
                Logger.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                // Progress is in thousandths of the duration: on a 200000 ms track, progress 250
                // gives 200000 * 250 / 1000 = 50000 ms. Multiplying before dividing keeps the
                // precision of the long arithmetic.
                long seekPosition = mediaController.b().e(android.media.MediaMetadata.METADATA_KEY_DURATION) * progress / 1000L;
                setLastUpdateTime(BasePlayerActivity.this, seekPosition);
                getLastUpdate(BasePlayerActivity.this);
                long now = SystemClock.elapsedRealtime();
                if ((now - lastSeekTime) > 250L) {
                    lastSeekTime = now;
                    mediaControllerCallback.c(seekPosition);
                    // After a seek is sent, -1 marks that no throttled position is waiting.
                    setLastUpdateTime(BasePlayerActivity.this, -1L);
                }
                else {
                    seekPending = true;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStartTrackingTouch");
            // Resetting the throttle makes the first change of a drag seek at once; queued
            // uiHandler messages with what 3 are dropped while the user drags.
            lastSeekTime = 0L;
            setFirstLaunch(BasePlayerActivity.this, true);
            seekPending = false;
            setLastUpdateTime(BasePlayerActivity.this, -1L);
            uiHandler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStopTrackingTouch");
            // Sends the last throttled position only when one was held back and no later seek has
            // cleared it to -1.
            if (seekPending && getLastUpdateTime(BasePlayerActivity.this) != -1L)
                mediaControllerCallback.c(getLastUpdateTime(BasePlayerActivity.this));
            setFirstLaunch(BasePlayerActivity.this, false);
            onSheetExpandStarted(BasePlayerActivity.this);
            setLastUpdateTime(BasePlayerActivity.this, -1L);
        }
    };

    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaController == null || mediaControllerCallback == null) {
                Logger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }

            Context context = getApplicationContext();
            switch (v.getId()) {
                case R.id.npbar_play_pause -> {
                    // The bar's play/pause button collapses the expanded sheet instead of toggling
                    // playback.
                    if (isSheetExpanded())
                        collapseBottomSheet(BasePlayerActivity.this);
                    else
                        playPause();
                }
                case R.id.button_unlock -> finish();
                case R.id.button_playpause -> playPause();
                case R.id.button_equalizer -> startActivity(new Intent(context, EqualizerActivity.class));
                case R.id.button_prev -> prev();
                case R.id.button_next -> next();
                case R.id.button_forward30 -> forward30();
                case R.id.button_replay10 -> replay10();
                case R.id.button_skipsilence -> skipSilence();
                case R.id.button_speed -> {
                    float currentSpeed = MetadataHelper.getPlaybackSpeed(mediaController.c());
                    // Inverse of progressToSpeed: 1.0x gives 10 - 5 = 5 and 2.0x gives 15; the int
                    // cast truncates toward zero.
                    int progress = (int) (currentSpeed * 10) - 5;
                    boolean hasProAccess = PremiumUtils.hasAnyAccess(context);
                    AlertDialogFragment dialog = new PlaybackSpeedDialog()
                            .setSeekBar(hasProAccess ? R.layout.dialog_discrete_seekbar : R.layout.dialog_speed_upgrade, 15, progress) // 0.5 to 2.0 speed maps to 0 to 15 progress
                            .setTitleId(R.string.playback_speed);
                    // Users without access get the upgrade layout and an upgrade positive button
                    // instead of a working speed control.
                    if (!hasProAccess)
                        dialog.setPositiveTextId(R.string.upgrade);
                    dialog.D2(g0(), "PlaybackSpeedDialog");
                }
                case R.id.button_repeat -> repeat();
                case R.id.button_shuffle -> shuffle();
                case R.id.button_favorite -> mediaController.sendCommand("ToggleFavorite", null, null);
                case R.id.button_share -> {
                    MediaItem item = getPlayerService(BasePlayerActivity.this).getCurrentMediaItem();
                    // Radio items share their stream URL as plain text. Other items share their
                    // local file through the FileProvider authority packageName + ".provider".
                    // Either kind shows a toast and stops when it has no URL or file path.
                    if (item instanceof RadioTimeHelper.RadioMediaItem) {
                        Uri streamUrl = ((RadioTimeHelper.RadioMediaItem) item).getStreamUrl();
                        if (streamUrl == null) {
                            Toast toast = Toast.makeText(context, R.string.radio_share_error, Toast.LENGTH_LONG);
                            // Bottom gravity with a y offset of the button's height raises the
                            // toast by that height.
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                            return;
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, streamUrl.toString());
                        startActivity(Intent.createChooser(sendIntent, null));
                    }
                    else {
                        String filePath = item.getFilePath();
                        if (filePath == null) {
                            Toast toast = Toast.makeText(context, R.string.cloud_share_unsupported, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                            return;
                        }

                        File file = new File(filePath);
                        // Marks the file readable by all users, in addition to the read grant on
                        // the content URI below.
                        file.setReadable(true, false);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("audio/*");
                        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        startActivity(Intent.createChooser(sendIntent, null));
                    }
                }
                default -> Logger.debug("BasePlayerActivity", "unhandled click event: " + v);
            }
        }

        // With a sliding queue view, a press with no playback state or within the first 5000 ms
        // moves the view to the previous item. Past that point, or without the view, the press
        // goes to the transport controls.
        public void prev() {
            if (getSlidingQueueView(BasePlayerActivity.this) != null) {
                PlaybackStateCompat playbackState = mediaController.c();
                if (playbackState == null || MetadataHelper.getCurrentPosition(playbackState) < 5000L) {
                    getSlidingQueueView(BasePlayerActivity.this).showPrevious();
                    return;
                }
            }
            mediaControllerCallback.f();
        }

        // The reply arrives on uiHandler's thread; a reply without "flag" turns shuffle off in the
        // UI.
        public void shuffle() {
            mediaController.sendCommand("ToggleShuffle", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    boolean shuffle = resultData.getBoolean("flag", false);
                    setShuffle(BasePlayerActivity.this, shuffle);
                }
            });
        }

        // Unlike shuffle, a reply without "repeat_mode" leaves the UI unchanged.
        public void repeat() {
            mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    if (!resultData.containsKey("repeat_mode"))
                        return;
                    int repeatMode = resultData.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
                    setPlaybackPosition(BasePlayerActivity.this, repeatMode);
                }
            });
        }

        // Without premium access only the upgrade dialog is shown and the command is never sent.
        public void skipSilence() {
            if (!PremiumUtils.hasAnyAccess(getApplicationContext())) {
                AlertDialogFragment onDialog = new ActionDialog();
                onDialog.setMessageId(R.string.silence_removal_pro)
                        .setPositiveTextId(R.string.upgrade)
                        .setNegativeTextId(R.string.cancel);
                onDialog.D2(g0(), "SkipSilenceUpgradeDialog");
                return;
            }

            mediaController.sendCommand("ToggleSkipSilence", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // The reply's boolean becomes image level 1 or 0 on the cover view; a toast
                    // appears only when the feature was turned on.
                    int splitterEnabled = resultData.getBoolean("SkipSilence", false) ? 1 : 0;
                    getCoverView(BasePlayerActivity.this).setImageLevel(splitterEnabled);
                    if (splitterEnabled != 0)
                        showShortToast(R.string.silence_removal_enabled);
                }
            });
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        // Only STATE_PLAYING takes the first transport call; any other state, or no state, takes
        // the second.
        public void playPause() {
            if (mediaController.c() != null && mediaController.c().h() == PlaybackStateCompat.STATE_PLAYING)
                mediaControllerCallback.a();
            else
                mediaControllerCallback.b();
        }

        // Unlike prev, the sliding queue view always handles next, with no position check.
        public void next() {
            if (getSlidingQueueView(BasePlayerActivity.this) != null)
                getSlidingQueueView(BasePlayerActivity.this).showNext();
            else
                mediaControllerCallback.e();
        }

        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }
    };

    /**
     * startPosition is where a long press began; lastSeekPosition holds the offset of the last
     * sent seek, or -1 once the track edge is reached.
     */
    public RepeatingImageButton.RepeatListener repeatListener = new RepeatingImageButton.RepeatListener() {
        public long startPosition;
        public long lastSeekPosition;

        @Override
        public void onRepeat(View v, long duration, int repeatCount) {
            switch (v.getId()) {
                case R.id.button_prev -> seekBackward(repeatCount, duration);
                case R.id.button_next -> seekForward(repeatCount, duration);
            }
        }

        // A repeatCount of 0 starts a press: it records the current position and resets the
        // offset. Later repeats grow the offset with hold time. Under 5000 ms it is 10 ms per ms
        // held, so 3000 ms gives 30000. After that it is 50000 plus 40 per ms beyond 5000, so 7000
        // ms gives 50000 + 80000 = 130000.
        public final void seekForward(int repeatCount, long duration) {
            if (repeatCount == 0) {
                startPosition = MetadataHelper.getCurrentPosition(mediaController.c());
                lastSeekPosition = 0L;
            }
            else if (lastSeekPosition == -1L) {
                // no-op we're at the end of the track
            }
            else {
                long timeOffset = duration < 5000L ? (duration * 10L) : (50000L + (duration - 5000L) * 40L);
                long newPosition = startPosition + timeOffset;
                // Reaching or passing the duration sends no seek and sets -1, so the remaining
                // repeats of this press do nothing.
                if (newPosition >= mediaController.b().e("android.media.metadata.DURATION")) {
                    lastSeekPosition = -1L;
                }
                else if (((timeOffset - lastSeekPosition) > 250L) || repeatCount < 0) {
                    mediaControllerCallback.c(newPosition);
                    lastSeekPosition = timeOffset;
                }
            }
        }

        public final void seekBackward(int repeatCount, long duration) {
            if (repeatCount == 0) {
                startPosition = MetadataHelper.getCurrentPosition(mediaController.c());
                lastSeekPosition = 0L;
            }
            else if (lastSeekPosition == -1L) {
                // no-op we're at the beginning of the track
            }
            else {
                long timeOffset = duration < 5000L ? (duration * 10L) : (50000L + (duration - 5000L) * 40L);
                // Clamped at 0. The seek to 0 is still sent, and then -1 stops the rest of the
                // press.
                long newPosition = Math.max(0L, startPosition - timeOffset);
                if ((timeOffset - lastSeekPosition) > 250L || repeatCount < 0) {
                    lastSeekPosition = newPosition != 0L ? timeOffset : -1L;
                    mediaControllerCallback.c(newPosition);
                }
            }
        }
    };

    public Long pendingItemId = null;
    public DeleteInfo pendingDelete = null;
    public MediaItem currentItem2 = null;

    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getPlayerService(BasePlayerActivity.this) == null)
                return;
            // Snapshots the current media item into the dialog helper; the menu removals below
            // read its domain and file path.
            setDialogHelper(BasePlayerActivity.this, getPlayerService(BasePlayerActivity.this).getCurrentMediaItem());

            // prep the dialog helper
            MenuBottomSheetDialog dialog = MenuBottomSheetDialog.newGridInstance(R.menu.player, v.getContext().getApplicationContext().getResources().getInteger(R.integer.grid_columns));
            // Items outside NGMediaStore.Domain lose the ringtone, browse, playlist and delete
            // entries. Store items without a file path lose only the ringtone entry.
            if (!(getDialogHelper(BasePlayerActivity.this).getDomain() instanceof NGMediaStore.Domain)) {
                dialog.addRemovedItem(R.id.menu_set_as_ringtone);
                dialog.addRemovedItem(R.id.menu_browse_artist);
                dialog.addRemovedItem(R.id.menu_browse_album);
                dialog.addRemovedItem(R.id.menu_add_to_playlist);
                dialog.addRemovedItem(R.id.menu_delete);
            }
            else if (getDialogHelper(BasePlayerActivity.this).getFilePath() == null) {
                dialog.addRemovedItem(R.id.menu_set_as_ringtone);
            }

            PlayQueue playQueue = getPlayerService(BasePlayerActivity.this) != null
                    ? getPlayerService(BasePlayerActivity.this).getCurrentQueue() : null;
            // Saving the play queue is offered only for an ArrayPlayQueue.
            if (!(playQueue instanceof ArrayPlayQueue))
                dialog.addRemovedItem(R.id.menu_save_play_queue);

            if (!SuperSoundProcessor.isSupported())
                dialog.addRemovedItem(R.id.menu_supersound);

            // show it
            try {
                dialog.D2(g0(), "PlayerMenu");
            }
            catch (IllegalStateException ise) {
                Logger.errorWithCause("BasePlayerActivity", "show error", ise);
            }
        }
    };

    public boolean isPaused = false;
    public AnimatorSet animatorSet = null;

    public RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (!fromUser || mediaControllerCallback == null)
                return;

            // The float is truncated, so 3.5 gives 3 stars; any value outside 1 to 5, including 0,
            // sends an unrated 5-star rating.
            int intRating = (int) rating;
            RatingCompat rc = (intRating >= 1) && (intRating <= 5)
                    ? RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, intRating)
                    : RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
            mediaControllerCallback.setRating(rc);
        }
    };

    public YX actionBarHelper = new YX() {

        @Override
        public void a(int flags) {
            Logger.debug("BasePlayerActivity", "allow: " + flags);
            if (isFinishing())
                return;
        }

        @Override
        public void b(int flags) {
            Logger.error("BasePlayerActivity", "applicationError: " + flags);
        }

        @Override
        public void c(int flags) {
            Logger.debug("BasePlayerActivity", "dontAllow: " + flags);
            if (isFinishing())
                return;

            // Unless flags equal 291, message 24 is posted once more than 86400000 ms have passed
            // since the recorded install time.
            if (flags != 291) {
                long installTime = InstallInfo.getInstallTime(getApplicationContext());
                long delta = System.currentTimeMillis() - installTime;
                if (delta > 86400000L) { // after one day
                    postMessage(24, null, false);
                }
            }
        }
    };

    public final aU adLoadCallback = new aU() {
        public void handleAdLoaded(ZT ad) {
            Logger.debug("BasePlayerActivity", "onAdLoaded");
            // The object passed in is stored with setPlayQueueHelper. Two of the callbacks set
            // here clear it again, and one of them first stores the current wall-clock time in
            // SettingsStore under the key from getSearchView.
            ad.setFullScreenContentCallback(new aM() {
                @Override
                public void b() {
                    setPlayQueueHelper(BasePlayerActivity.this, null);
                }
                @Override
                public void c(o2 adError) {
                    // Called when ad fails to show.
                    Logger.error("BasePlayerActivity", "onAdFailedToShowFullScreenContent error=" + adError);
                }
                @Override
                public void e() {
                    Logger.debug("BasePlayerActivity", "onAdShowedFullScreenContent");
                    SettingsStore.putLong(getApplicationContext(), getSearchView(BasePlayerActivity.this), System.currentTimeMillis());
                    setPlayQueueHelper(BasePlayerActivity.this, null);
                }
            });
            setPlayQueueHelper(BasePlayerActivity.this, ad);
        }

        @Override
        public void onAdLoaded(Object ad) {
            handleAdLoaded((ZT) ad);
        }
    };
}
