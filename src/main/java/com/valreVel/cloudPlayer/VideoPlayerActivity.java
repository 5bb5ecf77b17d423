/*
 * Plays a single video in an ExoPlayer attached to a PlayerView, with its own overlay of a
 * play/pause button and seek bar that fades in on a tap and fades out after three seconds of
 * playback, hiding the system bars with it. The intent URI is resolved into one media item. Files,
 * http(s) URIs and unknown URIs play directly. Items from the two library stores are looked up
 * through MSG_OPEN_FILE, which fills videoUri and requestHeaders and then posts MSG_PLAYER_READY
 * to build the player. Play state, item index and position live in fields that survive player
 * release and activity recreation, and the position is also written back to the library item. The
 * player is built in onStart/onResume and released in onStop and onNewIntent.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ErrorMessageProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.PlayerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.AlertDialogFragment;
import unnamed.ExemptionsActivity;
import unnamed.FileUtils2;
import unnamed.FormatUtils;
import unnamed.MediaItem;
import unnamed.ViewAnimUtils;

/**
 * An activity that plays video using {@link ExoPlayer}.
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    final static String TAG = "VideoPlayerActivity";

    public PlayerView playerView;
    public View coordinatorView = null;
    public ImageView playPauseButton = null;
    public View seekbarContainer = null;
    public TextView currentTimeView = null, totalTimeView = null;
    public SeekBar seekBar = null;
    /**
     * Not read anywhere in this class.
     */
    public Integer pendingIndex = null;
    public View loadingView = null;
    public Snackbar snackbar = null;
    public MediaItem currentVideo = null;

    public ExoPlayer player;
    /**
     * Last Tracks object handled by onTracksChanged; each new player resets it to Tracks.EMPTY,
     * and the listener compares by identity, not equality.
     */
    public Tracks trackSelection;
    /**
     * Items handed to the player; replaced by an empty list when the player is released.
     */
    public List mediaItems;
    /**
     * Set when MSG_OPEN_FILE adopts the library item's saved position. It is cleared on the first
     * READY state, which builds the undo snackbar, and while set it keeps a tap from showing the
     * controls.
     */
    public boolean restorePositionPending = false;

    /**
     * The shared DefaultDataSource factory from getDataSourceFactory; createMediaSourceFactory
     * passes it to every media source this activity builds.
     */
    public DataSource.Factory mediaSourceFactory;
    /**
     * Process-wide and created lazily under the class lock. The base one is the HTTP factory,
     * whose default request properties startPlayback overwrites for each video.
     */
    public static DataSource.Factory cacheDataSourceFactory = null, baseDataSourceFactory = null;

    /**
     * Resume state: resetPlaybackState sets autoPlay true, index -1 and position C.TIME_UNSET,
     * meaning "start from the beginning". savePlaybackState fills them from the live player, and
     * onSaveInstanceState/onCreate carry them across recreation.
     */
    public boolean autoPlay;
    public int resumeItemIndex;
    public long resumePosition;

    /**
     * Once non-null, resolveMediaItems skips resolution and plays this URI. releasePlayer keeps it
     * only for file URIs, so every other source is resolved again on the next start.
     */
    public Uri videoUri = null;
    public Map requestHeaders = null;

    /**
     * Mirrors the last applied insets: true if either the status bar or the navigation bar is
     * visible.
     */
    public boolean systemBarsVisible = true;

    @Override
    public int getLayoutResId() {
        return R.layout.video_player_activity;
    }

    /**
     * Codes dispatched by handleUiMessage; MSG_HIDE_LOADING_INDICATOR2 is declared near the end of
     * the class.
     */
    static final int MSG_OPEN_FILE = 4125;
    static final int MSG_PLAYER_READY = 4126;

    static final int MSG_SHOW_LOADING = 4127;
    static final int MSG_AUTO_HIDE_CONTROLS = 4128;
    static final int MSG_UPDATE_PROGRESS = 4129;

    static final int MSG_SHOW_PLAYBACK_ERROR = 4130;
    static final int MSG_UPDATE_PLAY_COUNT = 4131;

    final static int MSG_SHOW_RESTORED_POS_MSG = 4132;

    /**
     * Runs the work behind each message code and returns true for the codes listed here; any other
     * code goes to the base class.
     */
    @Override public boolean handleUiMessage(Message msg) {

        Context context = getApplicationContext();

        switch (msg.what) {
        case MSG_OPEN_FILE: {
            Uri uri = (Uri) msg.obj;
            String uriStr = uri.toString();

            // The item id is the second path segment, e.g. segments [x, "42"] give id 42; a
            // non-numeric segment makes Long.parseLong throw. A URI matching neither store leaves
            // currentVideo as it was, which is null after onNewIntent or a release.
            if (uriStr.startsWith(NGMediaStore.Media.contentUri.toString())) {
                Long id = Long.parseLong(uri.getPathSegments().get(1));
                NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
                currentVideo = domain.getItem(id);
            } else if (uriStr.startsWith(NGPodcastStore.Episodes.contentUri.toString())) {
                Long id = Long.parseLong(uri.getPathSegments().get(1));
                NGPodcastStore.Domain domain = new NGPodcastStore.Domain(context);
                currentVideo = domain.getItem(id);
            }

            // A missing item or a missing URI/headers pair ends in the error dialog instead of
            // playback.
            Pair data = (currentVideo != null) ? currentVideo.getUriAndHeaders() : null;

            if (data == null) {
                Log.e(TAG, "error loading uri for video: " + uriStr);
                postMessage(MSG_SHOW_PLAYBACK_ERROR, new PlaybackException("Error loading URI", null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND), false);
            } else {

                // no position to resume from yet
                if (resumePosition == C.TIME_UNSET) {

                    // The library's saved position is adopted only for videos longer than 60 s,
                    // when it is past 10 s and more than 10 s from the end. Example: duration
                    // 600000 with saved 595000 gives a gap of 5000, so no resume; saved 300000
                    // resumes at 5:00.
                    long duration = currentVideo.getDuration();

                    if (duration > 60000 /* 60sec */) {

                        long saved = currentVideo.getSavedPosition();

                        if (saved > 10000 /* 10sec */ ) {

                            if (Math.abs(duration - saved) > 10000 /* 10sec */) {

                                // Index 0 because resolveMediaItems always builds a one-item list.
                                resumeItemIndex = 0;
                                resumePosition = saved;
                                restorePositionPending = true;
                            }
                        }
                    }
                }

                videoUri = (Uri) data.first;
                requestHeaders = (Map) data.second;

                // videoUri is set by now, so the startPlayback behind this message builds the
                // media item directly instead of starting another lookup.
                postMessage(MSG_PLAYER_READY, null, false);
            }

            break;
        }

        case MSG_PLAYER_READY:
            // Skips the build if a lifecycle callback already created the player after the URI was
            // resolved.
            if (player == null) {
                startPlayback();
            }
            break;

        // Reached only after the 500 ms delay from scheduleLoadingIndicator, and only if
        // hideLoadingIndicator did not cancel it first.
        case MSG_SHOW_LOADING: {
            loadingView.setVisibility(View.VISIBLE);
            break;
        }

        case MSG_AUTO_HIDE_CONTROLS:
            hideControlsAnimated();
            break;

        case MSG_UPDATE_PROGRESS:
            scheduleProgressUpdate();
            break;

        case MSG_SHOW_PLAYBACK_ERROR:
            showPlaybackError((PlaybackException) msg.obj);
            break;

        // Stores the playback position, in milliseconds, on the library item sent by
        // savePlaybackState.
        case MSG_UPDATE_PLAY_COUNT: {
            @SuppressWarnings("unchecked") Pair data = (Pair) msg.obj;
            MediaItem item = (MediaItem) data.first;
            Long position = (Long) data.second;
            item.savePosition(position);
            break;
        }

        // Posted 150 ms after the restore snackbar is built. The isShownOrQueued check keeps a
        // repeated message from showing it twice.
        case MSG_SHOW_RESTORED_POS_MSG: {

            if (snackbar != null) {
                if (!snackbar.isShownOrQueued()) {
                    snackbar.show();
                }
            }

            break;
        }

        // Posted 5 s after the restore snackbar appears; dismissing it runs the callback that
        // clears the snackbar field.
        case MSG_HIDE_LOADING_INDICATOR2: {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            break;
        }

        default:
            return super.handleUiMessage(msg);
        }

        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        ExemptionsActivity.apply(this);
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // The layout draws behind the system bars, and short-edges cutout mode lets the video
        // reach into a display cutout on the short edges.
        window.setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        Context context = getApplicationContext();
        mediaSourceFactory = getDataSourceFactory(this);

        loadingView = findViewById(R.id.loading);

        playerView = findViewById(R.id.player_view);

        // Returning true consumes every touch, so the PlayerView's own touch handling never runs.
        // A press toggles this overlay (or dismisses the snackbar), and the release calls
        // performClick.
        playerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsOrSnackbar();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }

                return true;
            }
        });

        playerView.requestFocus();

        coordinatorView = findViewById(R.id.coordinator);
        seekbarContainer = findViewById(R.id.seekbar_container);

        // set window insets listener on decor view

        final View decorView = getWindow().getDecorView(); // root view
        // Tracks whether system bars are showing after every insets change, including bars the
        // user reveals by swiping, so the show/hide helpers act only when needed.
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                systemBarsVisible = insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars());

                return v.onApplyWindowInsets(insets);
            }
        });

        playPauseButton = findViewById(R.id.button_playpause);
        playPauseButton.setOnClickListener(this);

        currentTimeView = seekbarContainer.findViewById(R.id.time_current);
        totalTimeView = seekbarContainer.findViewById(R.id.time_total);
        seekBar = seekbarContainer.findViewById(android.R.id.progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Keys match onSaveInstanceState. A fresh launch starts with autoPlay on and no resume
        // position.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeItemIndex = savedInstanceState.getInt("item_index");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            resetPlaybackState();
        }

        // Logged for fresh launches only, not for recreations.
        if (savedInstanceState == null) {
            App.logEvent(context, "dt_video_play");
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Builds the player for the current intent. For a library item this may only start the
        // lookup, and the build then follows MSG_PLAYER_READY.
        startPlayback();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Releasing first lets savePlaybackState still send the old item's position, since that
        // needs currentVideo, which is cleared just below.
        releasePlayer();

        videoUri = null;
        requestHeaders = null;
        currentVideo = null;

        // With the player gone, the next startPlayback (from onResume) resolves the new intent
        // from scratch.
        resetPlaybackState();
        setIntent(intent);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result (request cancelled) changes nothing; otherwise only the first permission
        // decides between starting playback and closing.
        if (grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlayback();
        } else {
            finish();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Builds only if onStart did not. For example, an async library lookup leaves the player
        // null until MSG_PLAYER_READY.
        if (player == null) {
            startPlayback();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the live position into the fields before they are written to the bundle.
        savePlaybackState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("item_index", resumeItemIndex);
        outState.putLong("position", resumePosition);
    }

    @Override public void onStop() {
        super.onStop();
        if (playerView != null) {
            playerView.onPause();
        }
        // Releasing also saves the play state and position, and clears a non-file source so it is
        // resolved again on restart.
        releasePlayer();
    }

    /**
     * Returns false, leaving the player null, when resolveMediaItems returns no items (a library
     * lookup has been started). With an existing player it skips the build and only re-seeks and
     * reloads the items.
     */
    public boolean startPlayback() {

        if (player == null) {
            mediaItems = resolveMediaItems(getIntent());
            if (mediaItems.isEmpty()) {
                return false;
            }

            // Shows the spinner only if loading lasts more than 500 ms.
            scheduleLoadingIndicator();

            trackSelection = Tracks.EMPTY;

            ExoPlayer.Builder playerBuilder =
                    new ExoPlayer.Builder(VideoPlayerActivity.this).setMediaSourceFactory(createMediaSourceFactory());
            configurePlayerBuilder(playerBuilder, false);
            player = playerBuilder.build();
            player.addListener(new PlayerListener());
            player.addAnalyticsListener(new EventLogger());
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            // autoPlay holds the play/pause state saved at the last release, so a paused video
            // comes back paused.
            player.setPlayWhenReady(autoPlay);
            playerView.setPlayer(player);
        }

        // An index of -1 means no resume point. Otherwise the seek records the position, and
        // setMediaItems with resetPosition false keeps it instead of starting at 0.
        boolean haveResumePosition = resumeItemIndex != -1;

        if (haveResumePosition) {
            player.seekTo(resumeItemIndex, resumePosition);
        }

        // The item's request headers (cloud items need them) go with every HTTP request of this
        // video; an item without headers clears those of the previous one.
        ((DefaultHttpDataSource.Factory) getBaseDataSourceFactory(this)).setDefaultRequestProperties(
                requestHeaders != null ? requestHeaders : Collections.emptyMap());

        player.setMediaItems(mediaItems, /* resetPosition= */ !haveResumePosition);
        player.prepare();

        return true;
    }

    /**
     * False while paused or buffering, which is what stops updateProgress from rescheduling
     * itself.
     */
    public final boolean isPlaybackReady() {
        // 3: ready
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * The spinner is cancelled and the system bars shown before the non-cancelable dialog appears;
     * its OK button finishes the activity. Only the message half of the mapper's pair is used.
     */
    public final void showPlaybackError(PlaybackException error) {
        hideLoadingIndicator();
        showSystemBarsIfHidden();

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setCancelable(false);
        Pair errorDesc = new PlaybackErrorMapper().describePlaybackError(error);
        dialog.setMessage((String) errorDesc.second).setPositiveTextId(R.string.ok);
        dialog.show(getSupportFragmentManager(), "ErrorDialog");
    }

    public void releasePlayer() {
        if (player != null) {
            // Must run before release, while position and play state can still be read from the
            // player.
            savePlaybackState();
            player.release();
            player = null;
            playerView.setPlayer(/* player= */ null);
            mediaItems = Collections.emptyList();
        }

        // File URIs are kept so a restart reuses them. Others are cleared, so library items are
        // fetched again with their request headers, while the saved resumePosition stops
        // MSG_OPEN_FILE from replacing it with the library's position.
        if (videoUri != null && !ContentResolver.SCHEME_FILE.equals(videoUri.getScheme())) {
            videoUri = null;
            requestHeaders = null;
            currentVideo = null;
        }
    }

    /**
     * Resolves the intent URI only when videoUri is still null. It returns an empty list only
     * after starting an async library lookup; otherwise it returns a single item for videoUri.
     */
    public final List resolveMediaItems(Intent intent) {

        Uri uri = intent.getData();

        if (videoUri == null) {

            String scheme = uri.getScheme();

            if (ContentResolver.SCHEME_FILE.equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {

                videoUri = uri;

            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

                String path = uri.getPath();
                String authority = uri.getAuthority();

                if ((path != null) && path.startsWith("/file/")) {

                    // Drops the "/file" prefix but keeps the slash, e.g. "/file/sdcard/a.mp4"
                    // becomes "/sdcard/a.mp4"; the path is used only if that file exists.
                    path = path.substring(5);

                    if (FileUtils2.exists(path)) {
                        videoUri = Uri.fromFile(new File(path));
                    }

                } else if (NGMediaStore.authority.equals(authority) || NGPodcastStore.AUTHORITY.equals(authority)) {

                    // Playback waits for MSG_OPEN_FILE to load the item; the empty list makes
                    // startPlayback return without building a player.
                    scheduleLoadingIndicator();
                    sendBackgroundMessageWithObject(MSG_OPEN_FILE, uri);
                    return Collections.emptyList();
                }
            }

            // Any URI not matched above, or a missing "/file/" target, is played as given.
            if (videoUri == null) {
                videoUri = uri;
            }
        }

        // media items

        List mediaList = new ArrayList<>();

        androidx.media3.common.MediaItem.Builder builder = new androidx.media3.common.MediaItem.Builder();

        builder.setUri(videoUri);

        mediaList.add(builder.build());

        return mediaList;
    }

    public final MediaSource.Factory createMediaSourceFactory() {
        // DefaultMediaSourceFactory picks the media source type for each item, and all bytes are
        // read through the shared data source factory.
        return new DefaultMediaSourceFactory(this).setDataSourceFactory(mediaSourceFactory);
    }

    public static RenderersFactory createDecoderFactory(Context context, boolean preferExtensions) {
        // In DefaultRenderersFactory, mode 2 (PREFER) tries extension decoders before platform
        // decoders and mode 1 (ON) after them. startPlayback passes false, so this activity uses
        // mode 1.
        int extensionRendererMode = preferExtensions ? 2 : 1;
        return new DefaultRenderersFactory(context.getApplicationContext()).setExtensionRendererMode(extensionRendererMode);
    }

    public final void configurePlayerBuilder(ExoPlayer.Builder playerBuilder, boolean preferExtensions) {
        playerBuilder.setRenderersFactory(createDecoderFactory(this, preferExtensions));
    }

    public class PlayerListener implements Player.Listener {

        @Override public void onPlayerError(PlaybackException error) {
            // Falling behind a live stream's window is recovered by jumping to the default
            // position (the live edge) and preparing again, with no dialog.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player.seekToDefaultPosition();
                player.prepare();
            } else {
                showPlaybackError(error);
            }
        }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            // Reads the current state from the player because the second argument here is not a
            // playback state.
            updatePlayPauseState(player.getPlaybackState(), playWhenReady);
        }

        @Override public void onPlaybackStateChanged(int playbackState) {

            if (playbackState == 4) { // ended

                // The activity closes when playback ends; the return skips the play/pause update
                // for a finishing screen.
                finish();
                return;

            } else if (playbackState == 2) { // buffering

                scheduleLoadingIndicator();

            } else if (playbackState == 3) { // ready

                hideLoadingIndicator();

                // The undo snackbar is built once per restore. Undo seeks to 0, it appears 150 ms
                // later through MSG_SHOW_RESTORED_POS_MSG, and it is dismissed 5 s after showing.
                if (restorePositionPending) {

                    restorePositionPending = false;

                    snackbar = Snackbar.make(coordinatorView, R.string.play_pos_restored, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (player != null) {
                                        player.seekTo(0L);
                                    }
                                }
                            })
                            .addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    handleDismissed(snackbar, event);
                                }
                                @Override
                                public void onShown(Snackbar snackbar) {
                                    handleShown(snackbar);
                                }
                                public void handleShown(Snackbar snackbar) {
                                    postMessageDelayed(MSG_HIDE_LOADING_INDICATOR2, null, false, 5000);
                                }
                                public void handleDismissed(Snackbar snackbar, int event) {
                                    // Clearing the field lets taps toggle the controls again.
                                    VideoPlayerActivity.this.snackbar = null;
                                    // 1: dismissed through the undo action
                                    if (event != 1) {
                                        hideSystemBarsIfVisible();
                                    }
                                }
                            });

                    postMessageDelayed(MSG_SHOW_RESTORED_POS_MSG, null, false, 150);

                } else if (seekbarContainer.getVisibility() == View.GONE) {
                    hideSystemBarsIfVisible();
                }

                // A non-positive duration (including C.TIME_UNSET) is shown as live with "--:--";
                // otherwise the total is formatted in whole seconds, e.g. 125000 ms becomes
                // formatDuration(125).
                long duration = player.getDuration();

                currentTimeView.setText(duration <= 0 ? "--:--" : "00:00");

                if (duration <= 0) {
                    totalTimeView.setText(R.string.live);
                } else {
                    Context context = getApplicationContext();
                    totalTimeView.setText(FormatUtils.formatDuration(context, duration / 1000));
                }

                ViewAnimUtils.fitText(totalTimeView);
            }

            // Runs for the idle, buffering and ready states; the ended state returned above.
            updatePlayPauseState(playbackState, player.getPlayWhenReady());
        }

        @Override public void onTracksChanged(Tracks newTrackSelection) {
            // The same Tracks object is not checked twice, so each warning appears once per change
            // in tracks.
            if (newTrackSelection == trackSelection) {
                return;
            }

            // 2: video tracks
            if (newTrackSelection.containsType(2)) {
                // isTypeSupported with true still accepts tracks that exceed the decoder's
                // reported capabilities, so the toast means no track of that type can be played at
                // all.
                if (!newTrackSelection.isTypeSupported(2, true)) {
                    showShortToast(R.string.error_unsupported_video);
                }
            }

            // 1: audio tracks
            if (newTrackSelection.containsType(1)) {
                if (!newTrackSelection.isTypeSupported(1, true)) {
                    showShortToast(R.string.error_unsupported_audio);
                }
            }

            trackSelection = newTrackSelection;
        }

        public final void updatePlayPauseState(int state, boolean playWhenReady) {

            // playing while ready (3) or buffering (2)
            boolean isPlaying = (playWhenReady && (state == 3 || state == 2));

            int flag = isPlaying ? 1 : 0;
            // Level 1 while playing and 0 otherwise selects the button's image.
            playPauseButton.setImageLevel(flag);

            // Restarts the progress loop, which stops itself while paused, but only while the seek
            // bar is on screen.
            if (seekbarContainer.getVisibility() == View.VISIBLE) {
                scheduleProgressUpdate();
            }
        }
    }

    public class PlaybackErrorMapper implements ErrorMessageProvider {
        /**
         * Adapts the mapper to ErrorMessageProvider; the throwable must be a PlaybackException or
         * the cast fails.
         */
        @Override public Pair getErrorMessage(Throwable originalThrowable) {
            return describePlaybackError((PlaybackException) originalThrowable);
        }

        /**
         * Returns (0, message). Only decoder initialization failures get a specific message; every
         * other error gets the generic unknown-error text.
         */
        public Pair describePlaybackError(PlaybackException p1) {
            String errorString = getString(R.string.error_playback_unknown);
            Throwable cause = p1.getCause();

            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {

                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;

                MediaCodecInfo decoderInfo = decoderInitializationException.codecInfo;

                // No codecInfo means no decoder was chosen: the decoder query failed, a required
                // secure decoder was missing, or no decoder exists for the MIME type. With
                // codecInfo, the chosen decoder failed to start and is named.
                if (decoderInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder, decoderInfo.name);
                }
            }

            return Pair.create(0, errorString);
        }
    }

    public void resetPlaybackState() {
        autoPlay = true;
        resumeItemIndex = -1;
        resumePosition = C.TIME_UNSET;
    }

    public final void savePlaybackState() {
        if (player != null) {

            autoPlay = player.getPlayWhenReady();
            resumeItemIndex = player.getCurrentMediaItemIndex();
            // Clamped at 0, so the restore path always finds a real position and resumeItemIndex
            // is at least 0. The next startPlayback therefore seeks instead of starting over.
            resumePosition = Math.max(0L, player.getContentPosition());

            if ((resumePosition != C.TIME_UNSET) && (currentVideo != null)) {
                // Only library items (currentVideo set) get their position stored; plain URIs keep
                // it only in this activity.
                sendBackgroundMessageWithObject(MSG_UPDATE_PLAY_COUNT, new Pair<>(currentVideo, resumePosition));
            }
        }
    }

    public final void pausePlayback() {
        if (player == null) {
            return;
        }

        boolean isPlaying = player.getPlayWhenReady();

        // Toggles only when playing, so repeated pause keys do nothing, and pausing still shows
        // the controls.
        if (isPlaying) {
            togglePlayPause();
        }
    }

    public final void resumePlayback() {
        if (player == null) {
            return;
        }

        boolean isPlaying = player.getPlayWhenReady();

        // Toggles only when paused, so repeated play keys do nothing, and resuming still schedules
        // the controls to hide.
        if (!isPlaying) {
            togglePlayPause();
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Each key reaches this method on press and on release; acting only on release fires once
        // per press, while both events are consumed.
        boolean isReleased = event.getAction() == KeyEvent.ACTION_UP;

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            if (isReleased) togglePlayPause();
            return true;

        case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (isReleased) resumePlayback();
            return true;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            if (isReleased) pausePlayback();
            return true;

        case KeyEvent.KEYCODE_MEDIA_STOP:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        case KeyEvent.KEYCODE_MEDIA_CLOSE:
        case KeyEvent.KEYCODE_MEDIA_EJECT:
        case KeyEvent.KEYCODE_MEDIA_RECORD:
        case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
        case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
        case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
        case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
        case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
        case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
            // These keys are consumed with no action, so they never reach the base dispatch.
            return true;

        default:
            return super.dispatchKeyEvent(event);
        }
    }

    public final void togglePlayPause() {

        if (player == null) {
            return;
        }

        boolean isPlaying = player.getPlayWhenReady();
        player.setPlayWhenReady(!isPlaying);

        // After pausing, the controls are shown and stay up; after starting, they fade out 3 s
        // later.
        if (isPlaying) {
            showControlsAnimated();
        } else {
            scheduleHideControls();
        }
    }

    public final void scheduleHideControls() {
        // Only while set to play, so paused video keeps its controls. Each call posts another
        // message, and showControlsAnimated and seek-bar touches remove those still pending.
        if ((player != null) && player.getPlayWhenReady()) {
            postMessageDelayed(MSG_AUTO_HIDE_CONTROLS, null, false, 3000);
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_playpause) {
            togglePlayPause();
        }
    }

    public final void scheduleLoadingIndicator() {

        // A visible spinner or a pending show request needs nothing more; this avoids stacking
        // delayed messages.
        if (loadingView.getVisibility() == View.VISIBLE) return;
        if (uiHandler.hasMessages(MSG_SHOW_LOADING)) return;

        postMessageDelayed(MSG_SHOW_LOADING, null, false, 500);
    }

    public final void hideLoadingIndicator() {
        // Cancels a delayed show too, so loading that ends within 500 ms never shows the spinner.
        uiHandler.removeMessages(MSG_SHOW_LOADING);
        loadingView.setVisibility(View.GONE);
    }

    public final void showControlsAnimated() {

        // Any pending auto-hide is cancelled even when the controls are already visible.
        uiHandler.removeMessages(MSG_AUTO_HIDE_CONTROLS);
        if (seekbarContainer.getVisibility() == View.VISIBLE) return;

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 0.0f, 1.0f)).
                with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 0.0f, 1.0f));
        set.setDuration(400);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                showSystemBarsIfHidden();
                scheduleProgressUpdate();
                // Views become visible when the animation starts, so the fade from alpha 0 is
                // seen. The progress loop restarts because hiding had stopped it.
                playPauseButton.setVisibility(View.VISIBLE);
                seekbarContainer.setVisibility(View.VISIBLE);
            }
        });

        set.start();
    }

    public final void hideControlsAnimated() {

        if (seekbarContainer.getVisibility() == View.GONE) return;

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 1.0f, 0.0f));
        set.setDuration(400);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setSystemBarsVisibility(false);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Views go GONE only after the fade ends. The progress loop stops because there is
                // nothing visible to update.
                playPauseButton.setVisibility(View.GONE);
                seekbarContainer.setVisibility(View.GONE);
                uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }
        });

        set.start();
    }

    public final void showSystemBarsIfHidden() {
        if (!systemBarsVisible) setSystemBarsVisibility(true);
    }

    public final void hideSystemBarsIfVisible() {
        if (systemBarsVisible) setSystemBarsVisibility(false);
    }

    public final void setSystemBarsVisibility(boolean visible) {

        // getInsetsController can return null, in which case the bars are left as they are.
        WindowInsetsController insetsController = getWindow().getInsetsController();

        if (insetsController != null) {

            if (visible) {

                insetsController.show(WindowInsets.Type.systemBars());

            } else {

                insetsController.hide(WindowInsets.Type.systemBars());
                // With transient-by-swipe behavior, a swipe from the edge shows the bars briefly
                // without bringing the layout back.
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    public final void showControlsIfNoSnackbar() {
        // While the restore snackbar is up or about to be built, a tap does not bring up the
        // controls.
        if ((snackbar == null) && !restorePositionPending) {
            showControlsAnimated();
            scheduleHideControls();
        }
    }

    public final void toggleControlsOrSnackbar() {
        // A tap with the snackbar showing only dismisses it; the next tap toggles the controls.
        if (snackbar != null) {
            snackbar.dismiss();
        } else {
            if (seekbarContainer.getVisibility() == View.VISIBLE) {
                hideControlsAnimated();
            } else {
                showControlsIfNoSnackbar();
            }
        }
    }

    /**
     * Refreshes the time label and seek bar, then returns the delay until the next refresh, or -1
     * to stop. Example: position 12340 of 60000 gives 1000 - 340 = 660. At 59700 the delay is 300
     * but the time to the end minus 10 is 290, so 290 is used.
     */
    private long updateProgress() {

        if (player == null) {
            return -1;
        }

        long duration = player.getDuration();
        // Clamped so the position never passes the duration. With an unknown (negative) duration
        // both values are negative and the checks below skip the display.
        long position = Math.min(duration, player.getCurrentPosition());

        // next update at the next full second, or shortly before the end
        long delayMs = 1000 - position % 1000;
        long deltaMs = (duration - position) - 10;

        if ((deltaMs > 0) && (deltaMs < delayMs)) {
            delayMs = deltaMs;
        }

        if ((position >= 0) && (duration > 0)) {

            if (currentTimeView != null) {

                Context context = getApplicationContext();
                currentTimeView.setText(FormatUtils.formatDuration(context, position / 1000));

                ViewAnimUtils.fitText(currentTimeView);
            }

            // The thumb is left alone while the user drags it.
            if ((seekBar != null) && !userSeeking) {
                // Seek bar progress is in thousandths of the duration; anything above 999 snaps to
                // 1000 so the bar fills at the end, e.g. 59950 of 60000 is 999.17, which becomes
                // 1000.
                float pos = (position * 1000.0f) / duration;
                if (pos > 999.0f) { pos = 1000.0f; }
                seekBar.setProgress((int) (pos));
            }
        }

        // When not ready-and-playing the loop ends; updatePlayPauseState and showControlsAnimated
        // restart it.
        return isPlaybackReady() ? delayMs : -1;
    }

    private void scheduleProgressUpdate() {
        long delayMs = updateProgress();
        if (delayMs != -1) {
            postMessageDelayed(MSG_UPDATE_PROGRESS, null, false, delayMs);
        }
    }

    /**
     * Converts the dragged thousandths to milliseconds and seeks at most once every 250 ms while
     * dragging. A change inside that window is remembered in seekPosition and applied when the
     * finger lifts.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public long lastSeekTime = 0;
        public boolean seekPending = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (!fromUser || (player == null)) {
                return;
            }

            long duration = player.getDuration();
            // Example: duration 600000 ms with progress 250 gives 150000 ms.
            long seekPos = (duration * progress) / 1000L;

            seekPosition = seekPos;
            updateProgress();

            long now = SystemClock.elapsedRealtime();

            if ((now - lastSeekTime) > 250) {
                lastSeekTime = now;
                player.seekTo(seekPos);
                // Reset after an immediate seek, so lifting the finger does not seek again unless
                // a later change was throttled.
                seekPosition = -1;
            } else {
                seekPending = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A zero last-seek time makes the first change of a drag seek at once. The auto-hide
            // and progress loop are cancelled so neither fights the drag.
            lastSeekTime = 0;
            userSeeking = true;
            seekPending = false;
            seekPosition = -1;
            uiHandler.removeMessages(MSG_AUTO_HIDE_CONTROLS);
            uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Applies the last throttled target so the final thumb position is where playback ends
            // up.
            if (seekPending && (seekPosition != -1)) {
                player.seekTo(seekPosition);
            }
            userSeeking = false;
            scheduleProgressUpdate();
            scheduleHideControls();
            seekPosition = -1;
        }
    };

    /**
     * Target of a throttled seek in ms, or -1 when none is pending.
     */
    public long seekPosition = -1;
    /**
     * True while the finger is on the seek bar; it stops updateProgress from moving the thumb.
     */
    public boolean userSeeking = false;


    /**
     * Posted 5 s after the restore snackbar is shown.
     */
    final static int MSG_HIDE_LOADING_INDICATOR2 = 4133;

    /**
     * Static so the fragment manager can recreate it. OK closes whichever activity hosts it.
     */
    public static class ErrorDialogFragment extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Created once per process. It wraps the HTTP factory, so http(s) URIs go through it while
     * other URIs such as files and content URIs are read by DefaultDataSource itself. The
     * application context keeps the static factory from holding an activity.
     */
    public static synchronized DataSource.Factory getDataSourceFactory(final Context context) {
        if (cacheDataSourceFactory == null) {
            Context applicationContext = context.getApplicationContext();
            cacheDataSourceFactory = new DefaultDataSource.Factory(applicationContext, getBaseDataSourceFactory(applicationContext));
        }
        return cacheDataSourceFactory;
    }

    public static synchronized DataSource.Factory getBaseDataSourceFactory(final Context context) {
        if (baseDataSourceFactory == null) {
            // The first call sets a process-wide default CookieManager that accepts cookies only
            // from the server that set them. HTTP connections opened through HttpURLConnection in
            // this process, including these data sources, then send those cookies back.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            baseDataSourceFactory = new DefaultHttpDataSource.Factory();
        }
        return baseDataSourceFactory;
    }
}
