/*
 * Runs the app's playback as a started and bound media-browser service. Media-session callbacks,
 * notification buttons, widget and system broadcasts and start intents all reach
 * MediaSessionCallback, which drives either a local ExoPlayer or a RemotePlaybackClient on a
 * selected media route. Work is split between two handlers: mainHandler applies items, queues and
 * player changes, and workerHandler on a HandlerThread does storage, artwork, URI and widget work
 * and posts results back by message code. Almost all mutable state is guarded by the shared lock,
 * and results for an item that is no longer currentItem are dropped by identity checks. Each
 * play-state change goes through changePlayState, which updates audio focus, locks, session state,
 * the notification, scrobbler broadcasts and saved positions. For remote routes, a nested
 * NanoHTTPD server serves media and artwork the route cannot fetch itself, and a UDP keep-alive
 * thread runs for cast devices.
 */
package com.valreVel.cloudPlayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import android.support.v4.media.MediaBrowserCompat;

import androidx.core.app.BundleCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.HeaderMediaSource;
import com.valreVel.media.ManyMediaCodec;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.gms.cast.CastDevice;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import unnamed.CacheEvictor;
import unnamed.CodecSelector;
import unnamed.CursorUtils;
import unnamed.DlnaRouteProvider;
import unnamed.FileUtils;
import unnamed.InstallInfo;
import unnamed.Logger;
import unnamed.MediaIdParser;
import unnamed.MediaItem;
import unnamed.MediaSessionExtras;
import unnamed.MetadataHelper;
import unnamed.PermissionStore;
import unnamed.PlaybackFlags;
import unnamed.PlayerRenderersFactory;
import unnamed.QueryIds;
import unnamed.VoiceSearchParams;

public class AudioPlayerService extends MediaBrowserServiceCompat
{
	private static final String TAG = "AudioPlayerService";

	/**
	 * Fixed ids let the playback notification and the sleep-timer notification be updated and
	 * cancelled separately; NOTIFICATION_ID is also the id passed to startForeground.
	 */
	private static final int NOTIFICATION_ID = 43894823;
	private static final int SLEEP_TIMER_NOTIFICATION_ID = 23821984;

	/**
	 * Small icon for the playback notification and for the placeholder notification in
	 * onStartCommand, chosen by App.isClassicBuild.
	 */
	public static final int NOTIFICATION_ICON = App.isClassicBuild ? com.valreVel.cloudPlayerPro.R.drawable.notify_audioplayerservice_classic
			: com.valreVel.cloudPlayerPro.R.drawable.notify_audioplayerservice;

	/**
	 * Browse, load-children and search requests from media-browser clients are delegated to this
	 * object; it is created in onCreate, so those overrides rely on onCreate having run.
	 */
	public CloudPlayer playbackController;
	/**
	 * Returned by onBind for binds that are not media-browser binds, and handed out by the
	 * GetBinder session command so in-process clients can call this service directly.
	 */
	public final IBinder binder = new LocalBinder();
	/**
	 * Wake lock made non-reference-counted in onCreate, so one release undoes any number of
	 * acquires; updateAudioFocus acquires it while preparing, buffering or playing and releases it
	 * in idle states.
	 */
	public PowerManager.WakeLock wakeLock = null;
	/**
	 * Wi-Fi lock created only when setMediaRoute selects a remote route, and set back to null when
	 * the route becomes local or the service is destroyed; updateAudioFocus null-checks it for
	 * that reason.
	 */
	public WifiManager.WifiLock wifiLock = null;
	/**
	 * mainHandler runs mainCallback on the thread that ran onCreate, and workerHandler runs
	 * workerCallback on handlerThread; both are null outside onCreate to onDestroy, and onCreate
	 * treats a non-null mainHandler as a skipped onDestroy.
	 */
	public Handler mainHandler = null;
	public HandlerThread handlerThread = null;
	public Handler workerHandler = null;
	/**
	 * Start id of the latest onStartCommand, passed to stopSelf in onUnbind so that a start
	 * arriving later keeps the service alive; reset to -1 in onDestroy.
	 */
	public int lastStartId = -1;
	/**
	 * Monitor for nearly all playback state shared by the main thread, the worker thread, player
	 * and remote callbacks and the media server's request threads; many methods re-enter it while
	 * already holding it, which Java monitors allow.
	 */
	public final Object lock = new Object();
	/**
	 * True between a granted requestAudioFocus and a successful abandonAudioFocus;
	 * becomingNoisyReceiver is registered and unregistered on the same two transitions, so this
	 * flag also tells whether it is registered.
	 */
	public boolean audioFocusHeld = false;
	public AudioManager audioManager = null;
	public AudioFocusRequest audioFocusRequest = null;
	/**
	 * Media3 attributes built in onCreate, used both for the ExoPlayer and, converted to platform
	 * attributes, for the audio focus request.
	 */
	public AudioAttributes audioAttributes = null;
	public MediaSessionCompat mediaSession = null;
	public ExoPlayer player = null;
	/**
	 * Holds the sound processor of each audio sink the renderers factory builds. It has its own
	 * monitor because buildAudioSink adds to it without holding lock; it is cleared before a new
	 * player is made and reconfigured on SuperSoundConfigChanged.
	 */
	public ArrayList<SuperSoundProcessor> soundProcessors = new ArrayList<>();
	/**
	 * Source the player is prepared with: index 0 is the current item and index 1, when present,
	 * the preloaded next item. Recreated by startCurrentItem and set to null by releasePlayer, so
	 * code that touches it needs a live player.
	 */
	public ConcatenatingMediaSource concatenatingSource = null;
	/**
	 * Speed sent to the player and reported in the session state and extras; releasePlayer(true)
	 * resets it to DEFAULT, and applyPlayerSettings replaces it when the current item's speed
	 * differs.
	 */
	public PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
	/**
	 * Used for non-http URIs in createMediaSource; http URIs go through
	 * AuthorizedHttpSourceFactory instead.
	 */
	public DataSource.Factory upstreamDataSourceFactory = null;
	public OkHttpClient httpClient = null;
	/**
	 * Byte limit for streamingCache, set from the megabyte setting in onCreate and again on
	 * StreamingCacheSizeChanged.
	 */
	public CacheEvictor cacheEvictor = null;
	/**
	 * Disk cache for http streams; stays null when SimpleCache creation fails, and
	 * createMediaSource then streams without it.
	 */
	public SimpleCache streamingCache = null;
	public MediaRouter mediaRouter = null;
	/**
	 * Keeps actionReceiver from being registered twice in onCreate or unregistered twice in
	 * onDestroy.
	 */
	public boolean receiversRegistered = false;
	/**
	 * MIME types that createMediaSource sends to HeaderMediaSource instead of the stock
	 * progressive source; filled in onCreate.
	 */
	public ArrayList<String> decodedMimeTypes = null;
	/**
	 * True when the wearable companion package checked in onCreate is installed;
	 * updateCurrentItemMetadata then attaches artwork to the session metadata even when lockscreen
	 * artwork is off.
	 */
	public boolean wearable = false;

	/**
	 * Single dispatcher for notification buttons, sleep-timer intents, local settings and widget
	 * broadcasts, and screen and headset broadcasts. onStartCommand passes each start intent
	 * through it as well, which is how the notification's PendingIntents, sent to the service,
	 * reach these branches without a receiver registration for their actions.
	 */
	public BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				Logger.debug(TAG, "IntentReceiver: null intent");
				return;
			}
			String action = intent.getAction();
			if ("android.intent.action.MEDIA_BUTTON".equals(action))
			{
				// MediaButtonReceiver.handleIntent extracts the key event and hands it to the
				// session, whose callback handles it in onMediaButtonEvent.
				MediaButtonReceiver.handleIntent(mediaSession, intent);
			}
			else if ("com.valreVel.player.previous".equals(action))
			{
				sessionCallback.onSkipToPrevious();
			}
			else if ("com.valreVel.player.play".equals(action))
			{
				sessionCallback.onPlay();
			}
			else if ("com.valreVel.player.pause".equals(action))
			{
				sessionCallback.onPause();
			}
			else if ("com.valreVel.player.next".equals(action))
			{
				sessionCallback.onSkipToNext();
			}
			else if ("com.valreVel.player.toggle_repeat".equals(action))
			{
				sessionCallback.cycleRepeatMode(null);
			}
			else if ("com.valreVel.player.toggle_shuffle".equals(action))
			{
				sessionCallback.toggleShuffle(null);
			}
			else if ("com.valreVel.player.toggle_favorite".equals(action))
			{
				sessionCallback.toggleFavorite(null);
			}
			else if ("com.valreVel.player.launch".equals(action))
			{
				// Opens the app's UI with the same restart intent and action as the notification's
				// content intent.
				Intent launchIntent = ((App) getApplication()).createRestartIntent();
				launchIntent.setAction("com.valreVel.cloudPlayer.PUI");
				context.startActivity(launchIntent);
			}
			else if ("com.valreVel.player.clear".equals(action))
			{
				// Delete intent of the playback notification. When not paused, the rebuild flag
				// makes the next buildNotification remove the notification instead of rebuilding
				// it once the pause is reflected; when already paused, the foreground notification
				// is removed here and notificationBuilder cleared so onStartCommand does not reuse
				// it.
				synchronized (lock)
				{
					if (playState != PlayState.Paused)
					{
						forceNotificationRebuild = true;
						sessionCallback.onPause();
					}
					else
					{
						stopForeground(true);
						notificationBuilder = null;
					}
				}
			}
			else if ("android.intent.action.SCREEN_ON".equals(action))
			{
				synchronized (lock)
				{
					// Lockscreen artwork deferred by updateCurrentItemMetadata is loaded now:
					// worker message 5 makes a bitmap copy, and main message 4 puts it into the
					// session metadata if the item is still current.
					if (lockscreenArtworkPending)
					{
						workerHandler.removeMessages(5);
						workerHandler.sendMessage(workerHandler.obtainMessage(5, currentItem));
					}
				}
			}
			else if ("android.intent.action.SCREEN_OFF".equals(action))
			{
				// Shows the lock-screen player activity when the screen turns off while play is
				// requested and the lock-player setting is on.
				if (isPlayRequested() && SettingsUtils.isLockPlayer(context))
				{
					Intent lockIntent = new Intent(context, LockPlayerActivity.class);
					lockIntent.setAction("com.valreVel.cloudPlayer.PUI");
					lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(lockIntent);
				}
			}
			else if ("android.intent.action.HEADSET_PLUG".equals(action))
			{
				// isInitialStickyBroadcast skips the sticky headset state delivered right after
				// registration, so only a real plug event can start playback.
				if (!isInitialStickyBroadcast() && SettingsUtils.isHeadsetAutoplay(context))
				{
					// Headset autoplay: plugging a headset in (state 1) starts playback.
					if (intent.getIntExtra("state", 0) == 1)
					{
						sessionCallback.onPlay();
					}
				}
			}
			else if ("SuperSoundConfigChanged".equals(action))
			{
				// lock is taken before soundProcessors here, and buildAudioSink takes only
				// soundProcessors, so the two monitors are never taken in opposite orders. Each
				// processor gets a freshly read config.
				synchronized (lock)
				{
					synchronized (soundProcessors)
					{
						for (SuperSoundProcessor processor : soundProcessors)
						{
							processor.setConfig(SettingsUtils.getSuperSoundConfig(context));
						}
					}
				}
			}
			else if ("StreamingCacheSizeChanged".equals(action))
			{
				synchronized (lock)
				{
					// The setting is in megabytes; 500 gives 500 × 1,048,576 = 524,288,000 bytes
					// for the evictor.
					long cacheSizeMb = SettingsUtils.getStreamingCache(context);
					cacheEvictor.setMaxBytes(cacheSizeMb * 1048576L);
				}
			}
			else if ("com.valreVel.action.UPDATE_REQUEST".equals(action))
			{
				// Snapshots state, metadata, repeat and shuffle under lock, then renders widgets
				// on the worker through message 12; repeat and shuffle stay null when there is no
				// queue.
				PlaybackStateCompat state;
				MediaMetadataCompat metadata;
				Integer repeatMode = null;
				Boolean shuffle;
				synchronized (lock)
				{
					state = buildPlaybackState();
					metadata = currentItem != null ? currentItem.item.getMetadata() : null;
					if (playQueue != null)
					{
						repeatMode = playQueue.getRepeatMode();
						shuffle = playQueue.isShuffleEnabled();
					}
					else
					{
						shuffle = null;
					}
				}
				BaseWidgetProvider.WidgetState widgetState = new BaseWidgetProvider.WidgetState(state, metadata, repeatMode, shuffle);
				workerHandler.sendMessage(workerHandler.obtainMessage(12, widgetState));
			}
			else if ("com.valreVel.player.sleep_timer_expired".equals(action))
			{
				// Pauses first, then cancels the alarm and removes the sleep-timer notification.
				Logger.debug(TAG, action);
				sessionCallback.onPause();
				cancelSleepTimer(context);
			}
			else if ("com.valreVel.player.cancel_sleep_timer".equals(action))
			{
				cancelSleepTimer(context);
			}
		}
	};

	public MediaSessionCallback sessionCallback = new MediaSessionCallback();
	/**
	 * Current state; only changePlayState assigns it, and that method fans the change out to
	 * focus, session, notification and scrobbler.
	 */
	public volatile PlayState playState = PlayState.None;
	/**
	 * Value of isPlayRequested when changePlayState last looked; a flip between true and false
	 * triggers a notification rebuild.
	 */
	public volatile boolean wasPlayRequested = false;
	/**
	 * Id of the item last announced to the scrobbler with a metachanged broadcast, so later calls
	 * for the same item send play-state broadcasts instead; cleared after playbackcomplete.
	 */
	public volatile Object lastNotifiedId = null;
	/**
	 * Cached scrobbler component, looked up again by notifyScrobbler when null or when its package
	 * is no longer installed.
	 */
	public volatile ComponentName scrobblerReceiver = null;
	/**
	 * Set when a can-duck focus loss halved the volume, so the next gain restores it to 1.0.
	 */
	public boolean duckingAudioFocus = false;
	/**
	 * Set when a transient focus loss paused playback, so the next gain resumes it; while set,
	 * abandonAudioFocus returns early so focus, and with it the gain callback, is kept.
	 */
	public boolean pausedByAudioFocusLoss = false;

	/**
	 * Focus callbacks arrive on mainHandler because requestAudioFocus registers this listener with
	 * it.
	 */
	public final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> handleAudioFocusChange(focusChange);

	/**
	 * Registered only while audio focus is held; pauses local playback when the system reports
	 * audio becoming noisy.
	 */
	public final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}
			if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()))
			{
				Logger.debug(TAG, "ACTION_AUDIO_BECOMING_NOISY");
				if (remoteSession != null)
				{
					// the remote device decides how to handle this
					return;
				}
				if (isPlayRequested())
				{
					sessionCallback.onPause();
				}
				// Cleared so a later focus gain does not restart playback that was paused here.
				pausedByAudioFocusLoss = false;
			}
		}
	};

	/**
	 * Current queue; while set it reports to queueListener on mainHandler. Swapped only by
	 * applyPlayQueue, which detaches the previous queue's listener first.
	 */
	public volatile PlayQueue playQueue = null;
	/**
	 * Whether playback should run. For local playback it mirrors the player's flag through
	 * onPlayerStateChanged; for remote playback it is set directly. changePlayState clears it for
	 * None, Stopped and Error.
	 */
	public volatile boolean playWhenReady = false;
	/**
	 * A play request for an item that is still loading. When the player reaches READY with
	 * playWhenReady false, onPlayerStateChanged turns play on and clears this; isPlayRequested
	 * counts it as a request.
	 */
	public volatile boolean playPending = false;
	/**
	 * -1 means unset. Otherwise a position to seek to when the item starts, or a position that
	 * computeCurrentPosition reports ahead of anything else, for example while a remote seek is
	 * pending or after a stop.
	 */
	public volatile long resumePosition = -1L;
	/**
	 * Remote-playback clock: playStartTime is the wall time at which position 0 would have played,
	 * pauseStartTime the wall time of the pause or -1. A status at now 100,000 with content
	 * position 30,000 sets playStartTime to 70,000; at 105,000 computeCurrentPosition reports
	 * 35,000.
	 */
	public volatile long playStartTime = -1L;
	public volatile long pauseStartTime = -1L;
	/**
	 * Started lazily by playCurrentItemOnRemote on the first free port from 8080 to 8095, and
	 * stopped when the route returns to local or in onDestroy.
	 */
	public volatile MediaServer mediaServer = null;
	/**
	 * True when the route's provider service class name matches one of the two cast provider
	 * services; enables cast launch extras, the error grace period and the keep-alive thread.
	 */
	public volatile boolean castSession = false;
	/**
	 * Non-null only while a remote route is selected; remoteSession != null is the test the
	 * service uses throughout to choose remote over local playback.
	 */
	public volatile MediaRouter.RouteInfo mediaRoute = null;
	public volatile RemotePlaybackClient remoteSession = null;
	/**
	 * Item id returned by the remote play request. Status updates for other ids are ignored, and
	 * while it is null, pause and play change playWhenReady or resend the item instead of sending
	 * pause or resume.
	 */
	public volatile String currentItemId = null;
	/**
	 * UDP keep-alive thread for cast devices, interrupted and cleared by stopRemoteSession.
	 */
	public Thread keepAliveThread = null;

	/**
	 * Receives remote status pushes and turns them into play states and clock updates for the item
	 * in currentItemId.
	 */
	public RemotePlaybackClient.StatusCallback remoteStatusCallback = new RemotePlaybackClient.StatusCallback()
	{
		@Override
		public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
		{
			Logger.debug(TAG, "STATUS CALLBACK onItemStatusChanged itemStatus=" + itemStatus);
			// itemId is the receiver of equals, so a null currentItemId also drops the update.
			if (!itemId.equals(currentItemId))
			{
				Logger.debug(TAG, "UNKNOWN ITEM ID: " + itemId);
				return;
			}
			synchronized (lock)
			{
				// Any status for the current item cancels the pending main message 11 that the
				// error case posts for cast routes, so a recovering device does not trigger a
				// skip.
				if (castSession)
				{
					mainHandler.removeMessages(11);
				}
				long now = System.currentTimeMillis();
				switch (itemStatus.getPlaybackState())
				{
					case 0:
						setPlayState(PlayState.Preparing);
						break;
					// Re-anchors the clock from the reported position. The change is forced so the
					// session state refreshes even when already Playing; force also skips the
					// scrobbler call.
					case 1:
						playStartTime = now - itemStatus.getContentPosition();
						pauseStartTime = -1L;
						resumePosition = -1L;
						playWhenReady = true;
						changePlayState(PlayState.Playing, true);
						break;
					// pauseStartTime = now freezes the computed position at the reported one.
					case 2:
						playStartTime = now - itemStatus.getContentPosition();
						pauseStartTime = now;
						playWhenReady = false;
						setPlayState(PlayState.Paused);
						break;
					case 3:
						setPlayState(PlayState.Buffering);
						break;
					// The finished item is counted; repeat-one replays it remotely, any other mode
					// advances the queue through updateStateDefault(true).
					case 4:
					{
						playStartTime = -1L;
						pauseStartTime = -1L;
						incrementPlayCount();
						if (playQueue.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE)
						{
							playCurrentItemRemote();
							break;
						}
						playQueue.updateStateDefault(true);
						break;
					}
					case 6:
						if (playState == PlayState.Paused)
						{
							// keep the position, status updates may not reflect it
							resumePosition = computeCurrentPosition();
						}
					// Case 6 falls through to here; in both cases the remote item is treated as
					// gone, so the next onPlay resends the item instead of resuming it.
					case 5:
						currentItemId = null;
						break;
					// Cast sessions get 4 seconds for another status to cancel message 11; other
					// routes go straight to recoverFromError.
					case 7:
						if (castSession)
						{
							mainHandler.sendEmptyMessageDelayed(11, 4000L);
							break;
						}
						recoverFromError();
						break;
					default:
						Logger.debug(TAG, "unhandled onItemStatusChanged: " + itemStatus.getPlaybackState());
						break;
				}
			}
		}

		@Override
		public void onSessionChanged(String sessionId)
		{
			Logger.debug(TAG, "STATUS CALLBACK onSessionChanged sessionId=" + sessionId);
		}

		@Override
		public void onSessionStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
		{
			Logger.debug(TAG, "STATUS CALLBACK onSessionStatusChanged sessionStatus=" + sessionStatus);
			// For session states 1 and 2 the client's session id and currentItemId are cleared, so
			// later commands stop addressing the old session.
			int status = sessionStatus.getSessionState();
			if (status == 1 || status == 2)
			{
				remoteSession.setSessionId(null);
				currentItemId = null;
			}
		}
	};

	/**
	 * Last toast shown, kept so showToast can cancel it before showing another.
	 */
	public Toast toast = null;
	/**
	 * Item being played, replaced by setCurrentItem or advanceToNextItem and set to null by
	 * changePlayState(None). Messages carrying a PlaybackItem compare it with this field by
	 * identity to drop stale results.
	 */
	public volatile PlaybackItem currentItem = null;
	/**
	 * Set after a queue is restored from file so setCurrentItem resumes the saved position even
	 * for items shorter than the bookmark threshold; cleared by the next setCurrentItem.
	 */
	public volatile boolean resumeFromSaved = false;
	/**
	 * True when the current item has artwork that has not been put into the session metadata yet;
	 * SCREEN_ON loads it.
	 */
	public volatile boolean lockscreenArtworkPending = false;
	/**
	 * Item whose source sits at concatenatingSource index 1, or null when nothing is preloaded.
	 */
	public volatile PlaybackItem nextItem = null;
	/**
	 * Last built playback notification, posted by worker message 7 and reused by onStartCommand.
	 */
	public volatile Notification notification = null;
	/**
	 * One-shot flag read by consumeNotificationRebuild; when true, the next buildNotification
	 * removes the notification instead of building one.
	 */
	public volatile boolean forceNotificationRebuild = false;
	/**
	 * Non-null while a playback notification has been built and not removed; onStartCommand uses
	 * it to choose between the real notification and a placeholder.
	 */
	public volatile Notification.Builder notificationBuilder = null;

	/**
	 * Queue events, delivered on mainHandler by the current queue; each handler takes lock before
	 * touching service state.
	 */
	public PlayQueue.EventListener queueListener = new PlayQueue.EventListener()
	{
		@Override
		public void onStateChanged(int reason, boolean newIndex)
		{
			Logger.debug(TAG, "onCurrentItemChanged reason=" + reason);
			synchronized (lock)
			{
				// 6 is the value the discontinuity handler passes to updateState when the
				// preloaded item has already taken over, so nothing is reloaded and only a save is
				// scheduled.
				if (reason != 6)
				{
					// Saves the old item's position before the reload replaces currentItem;
					// playPending takes newIndex so a move to another item plays it once it is
					// ready.
					saveItemPosition();
					playPending = newIndex;
					// Reason 2 keeps the preloaded next item; other reasons drop it because it may
					// no longer be next.
					if (reason != 2)
					{
						nextItem = null;
					}
					resumePosition = -1L;
					reloadCurrentItem();
				}
				scheduleSaveDelayed();
			}
		}

		@Override
		public void onQueueChanged()
		{
			Logger.debug(TAG, "onQueueChanged");
			synchronized (lock)
			{
				// With a preloaded next item, worker message 19 checks which item is next now and
				// replaces the preloaded source if it changed.
				if (nextItem != null)
				{
					workerHandler.sendEmptyMessage(19);
				}
				scheduleSaveDelayed();
			}
		}

		@Override
		public void onEndOfQueue()
		{
			Logger.debug(TAG, "onEndOfQueue");
			synchronized (lock)
			{
				// Stopped makes changePlayState clear playWhenReady and playPending.
				setPlayState(PlayState.Stopped);
			}
		}

		@Override
		public void onQueueBecameEmpty()
		{
			Logger.debug(TAG, "onQueueBecameEmpty");
			synchronized (lock)
			{
				// An empty queue is handled like setting no queue: the player is released,
				// metadata cleared and the state becomes None.
				applyPlayQueue(null, Boolean.FALSE, true);
			}
		}
	};

	/**
	 * Consecutive automatic skips by recoverFromError; capped at 10 and reset when playback
	 * reaches Playing.
	 */
	public int retryCount = 0;

	public Player.Listener playerListener = new Player.Listener()
	{
		@Override
		public void onIsLoadingChanged(boolean value)
		{
		}

		@Override
		public void onPositionDiscontinuity(int reason)
		{
			Logger.debug(TAG, "onPositionDiscontinuity reason=" + reason);
			synchronized (lock)
			{
				// Reason 0 with a window index other than 0 and a preloaded nextItem means
				// playback crossed into the preloaded source. The queue is moved first with value
				// 6 so onStateChanged does not reload, the finished item (still currentItem) is
				// counted, and advanceToNextItem promotes nextItem.
				if (reason == 0)
				{
					if (player.getCurrentMediaItemIndex() != 0 && nextItem != null)
					{
						// the preloaded next item has started playing
						playQueue.updateState(6, true);
						incrementPlayCount();
						advanceToNextItem();
					}
					else
					{
						// Player repeat-one loops the item without reaching the ended state.
						if (playQueue != null && playQueue.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE)
						{
							incrementPlayCount();
						}
						// Refreshes the session so its reported position re-anchors after the
						// jump.
						refreshPlaybackState();
					}
				}
			}
		}

		// Used only to make the state log readable.
		public final String playbackStateName(int playbackState)
		{
			switch (playbackState)
			{
				case 1:
					return "IDLE";
				case 2:
					return "BUFFERING";
				case 3:
					return "READY";
				case 4:
					return "ENDED";
				default:
					return "UNKNOWN";
			}
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
		{
			Logger.debug(TAG, "onShuffleModeEnabledChanged shuffleModeEnabled=" + shuffleModeEnabled);
		}

		@Override
		public void onPlayerStateChanged(boolean newPlayWhenReady, int playbackState)
		{
			Logger.debug(TAG, "onPlayerStateChanged playWhenReady=" + newPlayWhenReady + ", playbackState=" + playbackStateName(playbackState));
			// The mirrored flag is updated before taking lock, so readers of the volatile field
			// see the change early.
			if (playWhenReady != newPlayWhenReady)
			{
				Logger.debug(TAG, "playWhenReady changed from " + playWhenReady + " to " + newPlayWhenReady);
				playWhenReady = newPlayWhenReady;
			}
			synchronized (lock)
			{
				if (playbackState == 2)
				{
					setPlayState(PlayState.Buffering);
				}
				else if (playbackState == 3)
				{
					// READY while a play is pending: play is turned on here, and the following
					// callback, now with playWhenReady true, reports Playing.
					if (!playWhenReady && playPending)
					{
						player.setPlayWhenReady(true);
					}
					else if (playWhenReady || playState != PlayState.Paused)
					{
						setPlayState(playWhenReady ? PlayState.Playing
								: playState == PlayState.Playing ? PlayState.Paused
								: PlayState.Ready);
					}
					playPending = false;
					// Playing schedules the gapless preload of the next item; not playing cancels
					// a scheduled one.
					if (playWhenReady)
					{
						queueNextItemLoad();
					}
					else
					{
						workerHandler.removeMessages(19);
					}
				}
				else if (playbackState == 4)
				{
					// ENDED counts the item only when play was requested; repeat-one then seeks
					// back to the start and other modes advance the queue.
					if (isPlayRequested())
					{
						incrementPlayCount();
						if (playQueue.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE)
						{
							player.seekTo(0L);
						}
						else
						{
							playQueue.updateStateDefault(true);
						}
					}
					else
					{
						Logger.debug(TAG, "unexpected STATE_ENDED as playWhenReady=false");
					}
				}
			}
		}

		@Override
		public void onTimelineChanged(Timeline timeline, int reason)
		{
			if (timeline == null)
			{
				return;
			}
			Logger.debug(TAG, "onTimelineChanged windowCount=" + timeline.getWindowCount() + ", periodCount=" + timeline.getPeriodCount());
			int periodIndex;
			synchronized (lock)
			{
				PlaybackItem[] playbackItems = { currentItem, nextItem };
				int windowCount = timeline.getWindowCount();
				periodIndex = 0;
				for (int i = 0; i < windowCount; i++)
				{
					Timeline.Window window = new Timeline.Window();
					timeline.getWindow(i, window);
					Logger.debug(TAG, String.format("onTimelineChanged window %d { defaultPositionUs=%d, durationUs=%d }", i, window.getDefaultPositionUs(), window.getDurationUs()));
					// A single window with a known duration while playing schedules the next-item
					// preload, since the duration may become known only at this point.
					if (windowCount == 1 && window.getDurationUs() != C.TIME_UNSET && playState == PlayState.Playing)
					{
						queueNextItemLoad();
					}
					// Windows 0 and 1 correspond to currentItem and nextItem. A known duration
					// that differs from the stored one in milliseconds goes to worker message 17:
					// 183,456,000 µs becomes 183,456 ms, and a stored 183,000 triggers the update.
					if (i < 2 && playbackItems[i] != null)
					{
						long durationUs = window.getDurationUs();
						if (durationUs != C.TIME_UNSET && playbackItems[i].item.getDuration() != durationUs / 1000L)
						{
							Pair durationArgs = new Pair<>(playbackItems[i], durationUs);
							workerHandler.sendMessage(workerHandler.obtainMessage(17, durationArgs));
						}
					}
				}
			}
			// periodIndex is still 0 here, so each period is logged from the first.
			for (; periodIndex < timeline.getPeriodCount(); periodIndex++)
			{
				Timeline.Period period = new Timeline.Period();
				timeline.getPeriod(periodIndex, period);
				Logger.debug(TAG, String.format("onTimelineChanged period %d { durationUs=%d, positionInWindowUs=%d }", periodIndex, period.getDurationUs(), period.getPositionInWindowUs()));
			}
		}

		@Override
		public void onPlayerError(PlaybackException error)
		{
			synchronized (lock)
			{
				Logger.exception(TAG, "onPlayerError", error);
				if (player != null)
				{
					String errorStr = error.toString();
					// Errors mentioning EACCES or Permission denied while READ_MEDIA_AUDIO is not
					// granted stop in Error, with a PermissionRequest session event if play was
					// wanted; other errors, and any error while the permission is granted, go to
					// recoverFromError.
					if (!errorStr.contains("EACCES") && !errorStr.contains("Permission denied")
							|| getApplicationContext().checkSelfPermission("android.permission.READ_MEDIA_AUDIO") == 0)
					{
						recoverFromError();
					}
					else
					{
						// Read before setPlayState(Error), which clears playWhenReady and
						// playPending.
						boolean requestPlay = isPlayRequested();
						setPlayState(PlayState.Error);
						if (requestPlay)
						{
							mediaSession.sendSessionEvent("PermissionRequest", null);
						}
					}
				}
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode)
		{
			Logger.debug(TAG, "onRepeatModeChanged repeatMode=" + repeatMode);
		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters parameters)
		{
			Logger.debug(TAG, "onPlaybackParametersChanged: speed=" + parameters.speed);
			// Keeps the speed the player actually applied, which buildPlaybackState reports.
			playbackParameters = parameters;
			refreshPlaybackState();
		}
	};

	/**
	 * Message codes handled on the main thread: 1 start an item, 3 notification artwork, 4
	 * lockscreen artwork, 6 remote play with a URI, 7 apply a queue, 8 refresh metadata, 9 remote
	 * URI result, 10 preloaded next item, 11 cast error timeout. Exceptions are logged and the
	 * message is reported unhandled.
	 */
	public Handler.Callback mainCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			getApplicationContext();
			try
			{
				switch (msg.what)
				{
					case 1:
					{
						PlaybackItem playbackItem = (PlaybackItem) msg.obj;
						// A null item means worker message 3 found no current item in the queue.
						if (playbackItem.item == null)
						{
							recoverFromError();
							break;
						}
						long t1 = System.currentTimeMillis();
						setCurrentItem(playbackItem);
						Logger.debug(TAG, "setCurrentItem took " + (System.currentTimeMillis() - t1) + "ms");
						break;
					}
					case 3:
					{
						synchronized (lock)
						{
							Object[] args = (Object[]) msg.obj;
							ArtworkCache.CachedArtwork artwork = (ArtworkCache.CachedArtwork) args[1];
							// Artwork for an item that is no longer current is released instead of
							// shown; for the current item buildNotification takes over releasing
							// it.
							if (args[0] == currentItem)
							{
								buildNotification(true, artwork);
							}
							else if (artwork != null)
							{
								artwork.setActive(false);
							}
							break;
						}
					}
					case 4:
					{
						synchronized (lock)
						{
							Pair artworkArgs = (Pair) msg.obj;
							// The bitmap copy goes into the session metadata for the still-current
							// item and is recycled otherwise, since nothing else references it;
							// false skips the widget update.
							if (mediaSession != null && artworkArgs.first == currentItem)
							{
								MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(currentItem.item.getMetadata());
								builder.putBitmap("android.media.metadata.ART", (Bitmap) artworkArgs.second);
								try
								{
									updateMetadata(builder.build(), false);
								}
								catch (OutOfMemoryError oom)
								{
									Logger.exception(TAG, "oom updating lockscreen artwork", oom);
								}
							}
							else
							{
								((Bitmap) artworkArgs.second).recycle();
							}
							break;
						}
					}
					case 6:
						playCurrentItemOnRemote((Pair) msg.obj);
						break;
					case 7:
						// arg1 == 1 starts playback; otherwise null keeps playWhenReady as it is.
						// arg2 == 1 schedules a save. The restore in worker message 1 sets
						// neither.
						applyPlayQueue((PlayQueue) msg.obj, msg.arg1 == 1 ? Boolean.TRUE : null, msg.arg2 == 1);
						break;
					case 8:
					{
						synchronized (lock)
						{
							// Metadata, state and notification are refreshed only if the changed
							// item is still current.
							if (currentItem == msg.obj)
							{
								updateMetadata(currentItem.item.getMetadata());
								refreshPlaybackState();
								updateNotification();
							}
							break;
						}
					}
					case 9:
					{
						Pair itemArgs = (Pair) msg.obj;
						synchronized (lock)
						{
							if (currentItem == itemArgs.first)
							{
								// A null URI from worker message 13 means none could be resolved,
								// so the item is skipped through recoverFromError.
								Object uriInfo = itemArgs.second;
								if (uriInfo == null)
								{
									recoverFromError();
								}
								else
								{
									startCurrentItem((Pair) uriInfo);
								}
							}
							break;
						}
					}
					case 10:
					{
						Object[] nextArgs = (Object[]) msg.obj;
						long t1 = System.currentTimeMillis();
						prepareNextItem((PlaybackItem) nextArgs[0], (Pair) nextArgs[1]);
						Logger.debug(TAG, "setNextItem took " + (System.currentTimeMillis() - t1) + "ms");
						break;
					}
					case 11:
					{
						synchronized (lock)
						{
							// The cast error grace period ran out without a recovering status.
							recoverFromError();
							return false;
						}
					}
					default:
						return false;
				}
				return true;
			}
			catch (Exception err)
			{
				Logger.exception(TAG, "handleMessage(main) error for what=" + msg.what, err);
				return false;
			}
		}
	};

	/**
	 * Message codes handled on handlerThread, for work that may block: 1 restore queue, 2 save
	 * queue, 3 read current item, 4 and 5 load artwork, 7 post notification, 8 remote URI, 9 play
	 * count, 10 save position, 11 rating, 12 widgets, 13 remote URI for a local start, 15 and 16
	 * play by id or search, 17 duration, 18 speed, 19 next item, 20 default play.
	 */
	public Handler.Callback workerCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Context context = getApplicationContext();
			try
			{
				Bitmap bitmapCopy = null;
				switch (msg.what)
				{
					case 1:
					{
						// Restore at service start. A restored queue without a current item is
						// discarded together with its file; otherwise pending default-play (20)
						// and queue (7) messages are removed so the restored queue is the one
						// applied.
						PlayQueue restoredQueue = PlayQueue.restoreFromFile(context);
						if (restoredQueue != null)
						{
							restoredQueue.setContext(context);
							if (restoredQueue.getCurrentItem() == null)
							{
								Logger.warn(TAG, "aborting play queue restore as currentItem is null");
								PlayQueue.deleteSavedFile(context);
								break;
							}
							resumeFromSaved = true;
							workerHandler.removeMessages(20);
							mainHandler.removeMessages(7);
							mainHandler.sendMessage(mainHandler.obtainMessage(7, restoredQueue));
						}
						break;
					}
					case 2:
					{
						// Snapshot under lock, file write outside it; with no queue the saved file
						// is deleted instead.
						PlayQueue queue;
						synchronized (lock)
						{
							queue = playQueue;
						}
						if (queue == null)
						{
							PlayQueue.deleteSavedFile(context);
							break;
						}
						queue.saveToFile();
						break;
					}
					case 3:
					{
						PlaybackItem playbackItem = new PlaybackItem();
						MediaItem item;
						synchronized (lock)
						{
							// The item, its speed and its position are read here because they may
							// need storage access; the item is posted even when null so main
							// message 1 can recover.
							item = playQueue.getCurrentItem();
							playbackItem.item = item;
						}
						if (item == null)
						{
							Logger.warn(TAG, "getCurrentItem returned null");
						}
						else
						{
							playbackItem.speed = item.getSpeed();
							playbackItem.playPosition = playbackItem.item.getPosition();
						}
						mainHandler.removeMessages(1);
						mainHandler.sendMessage(mainHandler.obtainMessage(1, playbackItem));
						break;
					}
					case 4:
					{
						// Artwork is sent back together with its PlaybackItem so main message 3
						// can tell whether it is still current.
						Object[] artworkArgs = new Object[2];
						PlaybackItem playbackItem = (PlaybackItem) msg.obj;
						ArtworkCache cache = ArtworkCache.getInstance();
						MediaItem item = playbackItem.item;
						artworkArgs[0] = playbackItem;
						artworkArgs[1] = cache.loadArtwork(item, 0);
						mainHandler.sendMessage(mainHandler.obtainMessage(3, artworkArgs));
						break;
					}
					case 5:
					{
						PlaybackItem playbackItem = (PlaybackItem) msg.obj;
						// The copy lets the cached artwork be released right away while the copy
						// goes into session metadata; the Error catch covers a failed allocation.
						ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance().loadArtwork(playbackItem.item, 1);
						if (artwork != null)
						{
							Bitmap artworkBitmap = artwork.getBitmap();
							try
							{
								bitmapCopy = artworkBitmap.copy(artworkBitmap.getConfig(), false);
							}
							catch (Error err)
							{
								Logger.exception(TAG, "bmp copy error", err);
							}
							if (bitmapCopy != null)
							{
								mainHandler.sendMessage(mainHandler.obtainMessage(4, new Pair(playbackItem, bitmapCopy)));
							}
							artwork.setActive(false);
						}
						break;
					}
					case 7:
					{
						long t1 = System.currentTimeMillis();
						// arg1 == 1 marks an ongoing notification, posted through startForeground;
						// others go through plain notify. Artwork passed in msg.obj is released
						// only after posting.
						if (msg.arg1 == 1)
						{
							startForeground(NOTIFICATION_ID, notification, 2);
							Logger.debug(TAG, "startForeground took " + (System.currentTimeMillis() - t1) + "ms");
						}
						else
						{
							((NotificationManager) getSystemService("notification")).notify(NOTIFICATION_ID, notification);
							Logger.debug(TAG, "notify took " + (System.currentTimeMillis() - t1) + "ms");
						}
						Object artwork = msg.obj;
						if (artwork instanceof ArtworkCache.CachedArtwork)
						{
							((ArtworkCache.CachedArtwork) artwork).setActive(false);
						}
						break;
					}
					case 8:
					{
						MediaItem item;
						synchronized (lock)
						{
							item = playQueue.getCurrentItem();
						}
						if (item == null)
						{
							Logger.warn(TAG, "getCurrentItem returned null");
							break;
						}
						// Prefers the item's direct URI and falls back to its remote URI.
						Pair uriInfo = item.getUri();
						if (uriInfo == null)
						{
							uriInfo = item.getRemoteUri();
						}
						if (uriInfo == null)
						{
							Logger.debug(TAG, "getUri returned null");
							break;
						}
						mainHandler.removeMessages(6);
						mainHandler.sendMessage(mainHandler.obtainMessage(6, uriInfo));
						break;
					}
					case 9:
					{
						MediaItem item = (MediaItem) msg.obj;
						item.incrementPlayCount();
						Bundle params = new Bundle();
						long duration = item.getDuration();
						// Duration in seconds for the event: 215,000 ms gives 215, and an unknown
						// duration gives 0.
						params.putLong("value", duration > 0L ? duration / 1000L : 0L);
						App.logEventWithParams(context, "dt_song_played", params);
						break;
					}
					case 10:
					{
						Pair saveArgs = (Pair) msg.obj;
						((MediaItem) saveArgs.first).setPosition((Long) saveArgs.second);
						break;
					}
					case 11:
					{
						Pair ratingArgs = (Pair) msg.obj;
						// setRating returning true means the rating changed, so metadata is
						// refreshed through main message 8 before the analytics event. A rated
						// style-5 rating logs its stars, and style 1 logs a favorite only when
						// hasHeart is true.
						if (((PlaybackItem) ratingArgs.first).item.setRating((RatingCompat) ratingArgs.second))
						{
							mainHandler.removeMessages(8);
							mainHandler.sendMessage(mainHandler.obtainMessage(8, ratingArgs.first));
							try
							{
								RatingCompat rating = (RatingCompat) ratingArgs.second;
								int ratingStyle = rating.getRatingStyle();
								if (ratingStyle != 1)
								{
									if (ratingStyle != 5 || !rating.isRated())
									{
										break;
									}
									Bundle params = new Bundle();
									params.putLong("value", (long) rating.getStarRating());
									App.logEventWithParams(context, "dt_rate", params);
									break;
								}
								if (rating.hasHeart())
								{
									App.logEvent(context, "dt_favorite");
								}
							}
							catch (Exception exc)
							{
								Logger.exception(TAG, "answers error", exc);
							}
						}
						break;
					}
					case 12:
						BaseWidgetProvider.updateAllWidgets(context, (BaseWidgetProvider.WidgetState) msg.obj);
						break;
					case 13:
					{
						PlaybackItem playbackItem = (PlaybackItem) msg.obj;
						long t1 = System.currentTimeMillis();
						// Resolving the remote URI may take long, so its time is logged; the
						// result is posted even when null.
						Pair remoteInfo = playbackItem.item.getRemoteUri();
						Logger.debug(TAG, "getRemoteUri took " + (System.currentTimeMillis() - t1) + "ms");
						if (remoteInfo == null)
						{
							Logger.warn(TAG, "getRemoteUri returned null");
						}
						mainHandler.removeMessages(9);
						mainHandler.sendMessage(mainHandler.obtainMessage(9, new Pair(playbackItem, remoteInfo)));
						break;
					}
					case 15:
						playFromMediaId((String) msg.obj);
						break;
					case 16:
						playFromSearch((VoiceSearchParams) msg.obj);
						break;
					case 17:
					{
						Pair durationArgs = (Pair) msg.obj;
						// Duration arrives in microseconds from onTimelineChanged and is stored in
						// milliseconds; metadata is refreshed only when updateDuration reports a
						// change.
						if (((PlaybackItem) durationArgs.first).item.updateDuration((Long) durationArgs.second / 1000L))
						{
							mainHandler.removeMessages(8);
							mainHandler.sendMessage(mainHandler.obtainMessage(8, durationArgs.first));
						}
						break;
					}
					case 18:
					{
						// Persists a speed chosen by SetSpeed, which posts this with a 2-second
						// delay and replaces any pending one.
						Pair speedArgs = (Pair) msg.obj;
						((MediaItem) speedArgs.first).setSpeed((Float) speedArgs.second);
						break;
					}
					case 19:
					{
						PlaybackItem nextPlaybackItem = new PlaybackItem();
						synchronized (lock)
						{
							// Stops when the next item is already the preloaded one, so repeated
							// triggers do not rebuild its source.
							nextPlaybackItem.item = playQueue.getNextItem();
							if (nextItem != null && nextItem.item == nextPlaybackItem.item)
							{
								// already prepared
								break;
							}
						}
						MediaItem item = nextPlaybackItem.item;
						if (item == null)
						{
							Logger.warn(TAG, "getNextItem returned null");
							break;
						}
						nextPlaybackItem.speed = item.getSpeed();
						nextPlaybackItem.playPosition = nextPlaybackItem.item.getPosition();
						// The next item's URI is resolved here, off the main thread, so main
						// message 10 only has to build the source.
						Pair uriInfo = nextPlaybackItem.item.getAnyUri();
						if (uriInfo == null)
						{
							Logger.warn(TAG, "getAnyUri for nextItem returned null");
							break;
						}
						mainHandler.removeMessages(10);
						mainHandler.sendMessage(mainHandler.obtainMessage(10, new Object[] { nextPlaybackItem, uriInfo }));
						break;
					}
					case 20:
					{
						synchronized (lock)
						{
							// Plays an empty search only when no queue is set and none is waiting
							// to be applied in main message 7.
							if (playQueue != null || mainHandler.hasMessages(7))
							{
								break;
							}
						}
						playFromSearch(new VoiceSearchParams(null, null));
						break;
					}
					default:
						return false;
				}
				return true;
			}
			catch (Exception err)
			{
				Logger.exception(TAG, "handleMessage(back) error for what=" + msg.what, err);
				return false;
			}
		}
	};

	/**
	 * Builds a PendingIntent with the same action, component and request code as the one
	 * SetSleepTimer registers, so the alarm manager matches and cancels that alarm.
	 */
	public static void cancelSleepTimer(Context context)
	{
		((AlarmManager) context.getSystemService("alarm"))
				.cancel(PendingIntent.getService(context, 0,
						new Intent(context, AudioPlayerService.class).setAction("com.valreVel.player.sleep_timer_expired"),
						67108864));
		((NotificationManager) context.getSystemService("notification")).cancel(SLEEP_TIMER_NOTIFICATION_ID);
	}

	/**
	 * Returns the receiver of the first installed package among three scrobbler packages, checked
	 * in this order, or null when none is installed.
	 */
	public static ComponentName findScrobblerReceiver(Context context)
	{
		if (InstallInfo.isPackageInstalled(context, "fm.last.android"))
		{
			return new ComponentName("fm.last.android", "fm.last.android.scrobbler.AndroidMusicIntentReceiver");
		}
		if (InstallInfo.isPackageInstalled(context, "com.adam.aslfms"))
		{
			return new ComponentName("com.adam.aslfms", "com.adam.aslfms.receiver.AndroidMusicReceiver");
		}
		if (InstallInfo.isPackageInstalled(context, "fr.outadev.lastfm.scrobb"))
		{
			return new ComponentName("fr.outadev.lastfm.scrobb", "fr.outadev.lastfm.scrobb.scrobbler.AndroidMusicIntentReceiver");
		}
		return null;
	}

	public static InetAddress getWifiAddress(Context context)
	{
		try
		{
			WifiInfo info = getWifiInfo(context);
			if (info == null)
			{
				return null;
			}
			int ipAddress = info.getIpAddress();
			if (ipAddress == 0)
			{
				return null;
			}
			// the address is stored little-endian
			return InetAddress.getByAddress(new byte[] { (byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff),
					(byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff) });
		}
		catch (Exception err)
		{
			Logger.exception(TAG, "getWifiAddress", err);
			return null;
		}
	}

	public static WifiInfo getWifiInfo(Context context)
	{
		try
		{
			return ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
		}
		catch (Exception err)
		{
			Logger.exception(TAG, "getWifiInfo", err);
			return null;
		}
	}

	/**
	 * Scans running services for this class name and returns the foreground flag of the first
	 * match, or false when none matches.
	 */
	public static boolean isServiceRunningForeground(Context context, Class serviceClass)
	{
		for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService("activity"))
				.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(info.service.getClassName()))
			{
				return info.foreground;
			}
		}
		return false;
	}

	/**
	 * Two custom codec names map to the same ManyMediaCodec adapter factory; any other codec gives
	 * null.
	 */
	public static MediaCodecAdapter createDecoder(MediaCodecAdapter.Configuration config) throws IOException
	{
		String codecName = config.codecInfo.name;
		if ("OMX.valrevel.alac.decoder".equals(codecName))
		{
			return new ManyMediaCodec.Factory().createAdapter(config);
		}
		if ("OMX.valrevel.many.decoder".equals(codecName))
		{
			return new ManyMediaCodec.Factory().createAdapter(config);
		}
		return null;
	}

	public static boolean supportsRemoteAction(MediaRouter.RouteInfo route, String action)
	{
		return route.supportsControlAction("android.media.intent.category.REMOTE_PLAYBACK", action);
	}

	/**
	 * A route counts as remote-capable only if it supports all six of play, seek, get status,
	 * pause, resume and stop in the remote playback category.
	 */
	public static boolean supportsRemotePlayback(MediaRouter.RouteInfo route)
	{
		return supportsRemoteAction(route, "android.media.intent.action.PLAY") && supportsRemoteAction(route, "android.media.intent.action.SEEK")
				&& supportsRemoteAction(route, "android.media.intent.action.GET_STATUS") && supportsRemoteAction(route, "android.media.intent.action.PAUSE")
				&& supportsRemoteAction(route, "android.media.intent.action.RESUME") && supportsRemoteAction(route, "android.media.intent.action.STOP");
	}

	public final void updateNotification()
	{
		buildNotification(false, null);
	}

	/**
	 * Builds and posts the playback notification, or removes it when consumeNotificationRebuild
	 * says so. Artwork missing from the cache is loaded by worker message 4, and main message 3
	 * calls back here with checkLockscreenArtwork true and the loaded artwork, so the load is not
	 * requested twice. The artwork is released after posting or on removal.
	 */
	public final void buildNotification(boolean checkLockscreenArtwork, ArtworkCache.CachedArtwork allocatedArtwork)
	{
		// CachedArtwork is a BitmapDrawable, so the passed-in artwork and a cache hit share this
		// variable and are released the same way.
		BitmapDrawable drawable = allocatedArtwork;
		synchronized (lock)
		{
			Context context = getApplicationContext();
			boolean removeNotification = consumeNotificationRebuild();
			Icon icon = null;
			if (!removeNotification)
			{
				System.currentTimeMillis();
				boolean hasArtwork = ArtworkCache.getInstance().hasArtwork(currentItem.item);
				// With checkLockscreenArtwork true the artwork has already been fetched, even if
				// it came back null, so no further load starts.
				if (allocatedArtwork == null && hasArtwork && !checkLockscreenArtwork)
				{
					long t1 = System.currentTimeMillis();
					drawable = ArtworkCache.getInstance().getCachedForMedia(currentItem.item, 0);
					Logger.debug(TAG, "getCachedArtwork took " + (System.currentTimeMillis() - t1) + "ms");
					if (drawable == null)
					{
						// load the artwork first, the notification is rebuilt once it arrives
						workerHandler.removeMessages(4);
						Handler handler = workerHandler;
						handler.sendMessage(handler.obtainMessage(4, currentItem));
						return;
					}
				}
				notificationBuilder = new Notification.Builder(context);
				notificationBuilder.setOnlyAlertOnce(true);
				notificationBuilder.setSmallIcon(NOTIFICATION_ICON);
				notificationBuilder.setShowWhen(false);
				notificationBuilder.setCategory("transport");
				notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
				notificationBuilder.setChannelId("playback");
				Intent contentIntent = ((App) getApplication()).createRestartIntent();
				contentIntent.setAction("com.valreVel.cloudPlayer.PUI");
				PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 67108864);
				notificationBuilder.setContentIntent(contentPendingIntent);
				Intent deleteIntent = new Intent(context, AudioPlayerService.class);
				deleteIntent.setAction("com.valreVel.player.clear");
				PendingIntent deletePendingIntent = PendingIntent.getService(context, 0, deleteIntent, 67108864);
				notificationBuilder.setDeleteIntent(deletePendingIntent);
				// ongoing follows isPlayRequested and also decides, in worker message 7, whether
				// the notification is posted through startForeground.
				boolean ongoing = isPlayRequested();
				notificationBuilder.setOngoing(ongoing);
				MediaMetadataCompat metadata = currentItem.item.getMetadata();
				String title = metadata.getString("android.media.metadata.TITLE");
				String artistName = metadata.getString("android.media.metadata.ARTIST");
				String albumTitle = metadata.getString("android.media.metadata.ALBUM");
				if (TextUtils.isEmpty(artistName))
				{
					artistName = context.getString(com.valreVel.cloudPlayerPro.R.string.unknown_artist);
				}
				Bitmap bitmap;
				if (drawable != null)
				{
					bitmap = drawable.getBitmap();
				}
				else
				{
					bitmap = null;
				}
				Notification.MediaStyle style = new Notification.MediaStyle();
				style.setMediaSession((MediaSession.Token) mediaSession.getSessionToken().getToken());
				notificationBuilder.setStyle(style);
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(artistName);
				notificationBuilder.setSubText(albumTitle);
				if (bitmap != null)
				{
					icon = Icon.createWithBitmap(bitmap);
				}
				// Without artwork, a default image is used as the large icon only up to SDK 32;
				// newer versions get no large icon.
				Icon largeIcon = icon == null && Build.VERSION.SDK_INT <= 32
						? Icon.createWithResource(context, com.valreVel.cloudPlayerPro.R.drawable.default_album_artwork_2x) : icon;
				notificationBuilder.setLargeIcon(largeIcon);
				// Insertion order is kept, so the indexes recorded below match the order of the
				// added actions. With previous and next both available: previous 0, play or pause
				// 1, next 2, favorite 3.
				LinkedHashMap<String, AbstractMap.SimpleEntry<Integer, String>> actions = new LinkedHashMap<>();
				int prevActionIndex;
				if (playQueue.canSkipPrevious())
				{
					prevActionIndex = actions.size();
					actions.put("com.valreVel.player.previous",
							new AbstractMap.SimpleEntry<>(Integer.valueOf(com.valreVel.cloudPlayerPro.R.drawable.notify_previous), "Previous"));
				}
				else
				{
					prevActionIndex = -1;
				}
				int playPauseIndex = actions.size();
				if (ongoing)
				{
					actions.put("com.valreVel.player.pause",
							new AbstractMap.SimpleEntry<>(Integer.valueOf(com.valreVel.cloudPlayerPro.R.drawable.notify_pause), "Pause"));
				}
				else
				{
					actions.put("com.valreVel.player.play",
							new AbstractMap.SimpleEntry<>(Integer.valueOf(com.valreVel.cloudPlayerPro.R.drawable.notify_play), "Play"));
				}
				int nextActionIndex;
				if (playQueue.canSkipNext())
				{
					nextActionIndex = actions.size();
					actions.put("com.valreVel.player.next",
							new AbstractMap.SimpleEntry<>(Integer.valueOf(com.valreVel.cloudPlayerPro.R.drawable.notify_next), "Next"));
				}
				else
				{
					nextActionIndex = -1;
				}
				Boolean isFavorite = getFavoriteState();
				if (isFavorite != null)
				{
					actions.put("com.valreVel.player.toggle_favorite",
							new AbstractMap.SimpleEntry<>(Integer.valueOf(isFavorite.booleanValue()
									? com.valreVel.cloudPlayerPro.R.drawable.notify_favorite
									: com.valreVel.cloudPlayerPro.R.drawable.notify_favorite_border), "Favorite"));
				}
				for (String action : actions.keySet())
				{
					AbstractMap.SimpleEntry<Integer, String> entry = actions.get(action);
					int actionIcon = entry.getKey();
					String actionTitle = entry.getValue();
					Intent actionIntent = new Intent(context, AudioPlayerService.class);
					actionIntent.setAction(action);
					PendingIntent actionPendingIntent = PendingIntent.getService(context, 0, actionIntent, 67108864);
					notificationBuilder.addAction(new Notification.Action.Builder(actionIcon, actionTitle, actionPendingIntent).build());
				}
				// The compact view shows previous, play/pause and next when both skips exist,
				// play/pause and next with only next, and otherwise play/pause alone, so a lone
				// previous is left out.
				if (prevActionIndex != -1 && nextActionIndex != -1)
				{
					style.setShowActionsInCompactView(prevActionIndex, playPauseIndex, nextActionIndex);
				}
				else if (nextActionIndex != -1)
				{
					style.setShowActionsInCompactView(playPauseIndex, nextActionIndex);
				}
				else
				{
					style.setShowActionsInCompactView(playPauseIndex);
				}
				notification = notificationBuilder.build();
				Handler handler = workerHandler;
				// The drawable travels with the message so worker message 7 releases it after
				// posting.
				handler.sendMessage(handler.obtainMessage(7, ongoing ? 1 : 0, 0, drawable));
				return;
			}
			// Removal path: the artwork is released here since nothing will post it, and the
			// notification is dropped through stopForeground when in the foreground, otherwise
			// cancelled.
			if (allocatedArtwork != null)
			{
				allocatedArtwork.setActive(false);
			}
			if (isServiceRunningForeground(context, getClass()))
			{
				stopForeground(true);
			}
			else
			{
				((NotificationManager) getSystemService("notification")).cancel(NOTIFICATION_ID);
			}
			notificationBuilder = null;
		}
	}

	/**
	 * Gives focus back unless it is not held or playback was paused by a transient loss, which
	 * keeps focus so the gain can resume. On success becomingNoisyReceiver is unregistered; on
	 * failure both stay as they are.
	 */
	public final void abandonAudioFocus()
	{
		synchronized (lock)
		{
			if (!audioFocusHeld || pausedByAudioFocusLoss)
			{
				return;
			}
			if (audioManager.abandonAudioFocusRequest(audioFocusRequest) == 1)
			{
				Logger.debug(TAG, "ABANDONED AUDIO FOCUS");
				unregisterReceiver(becomingNoisyReceiver);
				audioFocusHeld = false;
			}
			else
			{
				Logger.debug(TAG, "abandonAudioFocus failed");
			}
		}
	}

	/**
	 * Shows a centred long toast only while the app has a current activity, cancelling the
	 * previous toast first.
	 */
	public final void showToast(int strId)
	{
		if (((App) getApplication()).getCurrentActivityClass() == null)
		{
			// only show toasts while the app is in the foreground
			return;
		}
		Context context = getApplicationContext();
		Toast previousToast = this.toast;
		if (previousToast != null)
		{
			previousToast.cancel();
		}
		(this.toast = Toast.makeText(context, strId, Toast.LENGTH_LONG)).setGravity(Gravity.CENTER, 0, 0);
		this.toast.show();
	}

	/**
	 * Applies skip-silence, which needs both the item's metadata and the setting to allow it, and
	 * the current item's speed with pitch 1.0; returns true when new playback parameters were sent
	 * to the player.
	 */
	public final boolean applyPlayerSettings()
	{
		synchronized (lock)
		{
			boolean skipSilence = MetadataHelper.isSkipSilenceAllowed(currentItem.item.getMetadata()) && SettingsUtils.isSkipSilence(getApplicationContext());
			player.setSkipSilenceEnabled(skipSilence);
			if (playbackParameters.speed != currentItem.speed)
			{
				playbackParameters = new PlaybackParameters(currentItem.speed, 1.0F);
			}
			PlaybackParameters existingParams = player.getPlaybackParameters();
			if (existingParams == null || !existingParams.equals(playbackParameters))
			{
				player.setPlaybackParameters(playbackParameters);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a remote session, with cast launch extras for cast routes; once the session is up and
	 * play is still wanted, the current item is sent.
	 */
	public final void startRemoteSession()
	{
		Bundle startArgs;
		if (castSession)
		{
			startArgs = new Bundle();
			startArgs.putString("com.google.android.gms.cast.EXTRA_CAST_APPLICATION_ID", "CAST_APP_ID_PLACEHOLDER");
			startArgs.putBoolean("com.google.android.gms.cast.EXTRA_CAST_RELAUNCH_APPLICATION", true);
			startArgs.putBoolean("com.google.android.gms.cast.EXTRA_DEBUG_LOGGING_ENABLED", true);
			startArgs.putBoolean("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
		}
		else
		{
			startArgs = null;
		}
		remoteSession.startSession(startArgs, new RemotePlaybackClient.SessionActionCallback()
		{
			@Override
			public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
			{
				Logger.debug(TAG, "START SESSION onResult sessionId=" + sessionId);
				synchronized (lock)
				{
					if (playWhenReady)
					{
						playCurrentItemRemote();
					}
				}
			}
		});
	}

	/**
	 * Pushes the current item's metadata to the session and refreshes the notification. Artwork
	 * goes into the metadata only when lockscreen artwork is supported and enabled or a wearable
	 * is present: a cached copy is attached now, otherwise worker message 5 loads it and main
	 * message 4 updates the metadata later.
	 */
	public final void updateCurrentItemMetadata()
	{
		Context context = getApplicationContext();
		synchronized (lock)
		{
			MediaMetadataCompat metadata = currentItem.item.getMetadata();
			if (mediaSession != null)
			{
				boolean hasArtwork = ArtworkCache.getInstance().hasArtwork(currentItem.item);
				// Without lockscreen artwork the metadata goes out without a bitmap, and the flag
				// records that one exists for SCREEN_ON.
				if (!wearable && (!InstallInfo.isLockscreenArtworkSupported(context) || !InstallInfo.isLockscreenArtworkEnabled(context)))
				{
					// artwork is loaded when the screen turns on
					lockscreenArtworkPending = hasArtwork;
				}
				else
				{
					lockscreenArtworkPending = false;
					if (hasArtwork)
					{
						ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance().getCachedForMedia(currentItem.item, 1);
						if (artwork != null)
						{
							Bitmap artworkBitmap = artwork.getBitmap();
							Bitmap bitmapCopy;
							try
							{
								// The copy belongs to the metadata, so the cached artwork can be
								// released right after.
								bitmapCopy = artworkBitmap.copy(artworkBitmap.getConfig(), false);
							}
							catch (Error err)
							{
								Logger.error(TAG, "bmp copy error", err);
								bitmapCopy = null;
							}
							if (bitmapCopy != null)
							{
								MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
								builder.putBitmap("android.media.metadata.ART", bitmapCopy);
								metadata = builder.build();
							}
							artwork.setActive(false);
						}
						else
						{
							workerHandler.removeMessages(5);
							Handler handler = workerHandler;
							handler.sendMessage(handler.obtainMessage(5, currentItem));
						}
					}
				}
			}
			updateMetadata(metadata);
			updateNotification();
		}
	}

	/**
	 * True when any control filter of the selected route lists the scheme; needs mediaRoute to be
	 * set.
	 */
	public final boolean supportsScheme(String scheme)
	{
		for (IntentFilter filter : (List<IntentFilter>) mediaRoute.getControlFilters())
		{
			if (filter.hasDataScheme(scheme))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Ties locks and audio focus to playState: wake and Wi-Fi locks are taken while preparing,
	 * buffering or playing and released in None, Ready, Paused, Stopped and Error; focus is
	 * abandoned in Stopped, Paused, Error and None or while a remote session exists, and requested
	 * when playing locally.
	 */
	public final void updateAudioFocus()
	{
		synchronized (lock)
		{
			if (playState == PlayState.Preparing || playState == PlayState.Buffering || playState == PlayState.Playing)
			{
				if (!wakeLock.isHeld())
				{
					wakeLock.acquire();
				}
				WifiManager.WifiLock currentWifiLock = this.wifiLock;
				if (currentWifiLock != null && !currentWifiLock.isHeld())
				{
					this.wifiLock.acquire();
				}
			}
			if (playState != PlayState.Playing)
			{
				PlayState state = playState;
				if (state == PlayState.Stopped || playState == PlayState.Paused || playState == PlayState.Error || playState == PlayState.None)
				{
					abandonAudioFocus();
				}
				// Remote playback does not use local focus, so any held focus is returned.
				if (audioFocusHeld && remoteSession != null)
				{
					abandonAudioFocus();
				}
				if (playState == PlayState.None || playState == PlayState.Ready || playState == PlayState.Paused || playState == PlayState.Stopped || playState == PlayState.Error)
				{
					WifiManager.WifiLock currentWifiLock = this.wifiLock;
					if (currentWifiLock != null && currentWifiLock.isHeld())
					{
						this.wifiLock.release();
					}
					if (wakeLock.isHeld())
					{
						wakeLock.release();
					}
				}
				return;
			}
			if (remoteSession == null)
			{
				requestAudioFocus();
			}
		}
	}

	public MediaItem getCurrentMediaItem()
	{
		MediaItem item;
		synchronized (lock)
		{
			item = currentItem != null ? currentItem.item : null;
		}
		return item;
	}

	public final boolean isPlayRequested()
	{
		return playWhenReady || playPending;
	}

	/**
	 * Position in milliseconds, taken in this order: resumePosition when set, the remote clock
	 * (frozen at pauseStartTime when paused, 0 before the first status), the local player, then 0.
	 */
	public final long computeCurrentPosition()
	{
		long t1 = System.currentTimeMillis();
		long position;
		synchronized (lock)
		{
			long lockTime = System.currentTimeMillis() - t1;
			if (lockTime > 5L)
			{
				Logger.debug(TAG, "getCurrentPosition lockTime=" + lockTime + "ms");
			}
			if (this.resumePosition != -1L)
			{
				position = this.resumePosition;
			}
			else if (remoteSession != null)
			{
				if (this.playStartTime != -1L)
				{
					long referenceTime;
					long startTime;
					if (this.pauseStartTime != -1L)
					{
						referenceTime = this.pauseStartTime;
						startTime = this.playStartTime;
					}
					else
					{
						referenceTime = System.currentTimeMillis();
						startTime = this.playStartTime;
					}
					position = referenceTime - startTime;
				}
				else
				{
					position = 0L;
				}
			}
			else
			{
				Player currentPlayer = player;
				if (currentPlayer != null)
				{
					position = currentPlayer.getCurrentPosition();
				}
				else
				{
					position = 0L;
				}
			}
		}
		return position;
	}

	/**
	 * Local player duration when known, otherwise the DURATION stored in the item metadata,
	 * otherwise 0.
	 */
	public final long getCurrentDuration()
	{
		synchronized (lock)
		{
			if (remoteSession == null)
			{
				Player currentPlayer = player;
				if (currentPlayer != null)
				{
					long duration = currentPlayer.getDuration();
					if (duration != C.TIME_UNSET)
					{
						return duration;
					}
				}
			}
			if (currentItem != null)
			{
				return currentItem.item.getMetadata().getLong("android.media.metadata.DURATION");
			}
			return 0L;
		}
	}

	/**
	 * Builds the session state from playState, position, allowed actions, custom actions and speed
	 * extras. Preparing and Buffering report the same state code, Stopped reports resumePosition
	 * or -1, and the speed is non-zero only while Playing.
	 */
	public final PlaybackStateCompat buildPlaybackState()
	{
		PlaybackStateCompat state;
		synchronized (lock)
		{
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			long position = computeCurrentPosition();
			boolean skipSilence = false;
			long unknownPosition = -1L;
			switch (playState)
			{
				case None:
					builder.setState(0, -1L, 0.0F);
					break;
				case Preparing:
					builder.setState(6, position, 0.0F);
					break;
				case Buffering:
					builder.setState(6, position, 0.0F);
					break;
				case Ready:
					builder.setState(1, position, 0.0F);
					break;
				case Paused:
					builder.setState(2, position, 0.0F);
					break;
				case Playing:
					builder.setState(3, position, playbackParameters.speed);
					break;
				case Stopped:
					builder.setState(1, resumePosition != -1L ? resumePosition : unknownPosition, 0.0F);
					break;
				case Error:
					builder.setState(7, -1L, 0.0F);
					break;
				default:
					throw new IllegalStateException("unhandled state: " + playState);
			}
			PlayQueue queue = this.playQueue;
			// Base action mask without a queue; a queue that can skip forward switches to a larger
			// mask, one that can skip back adds 0x10, and a positive duration adds 0x100.
			long actions = 2694L;
			if (queue != null)
			{
				if (this.playQueue.canSkipNext())
				{
					actions = 2726L;
				}
				if (this.playQueue.canSkipPrevious())
				{
					actions |= 0x10L;
				}
			}
			builder.setActions(currentItem != null && currentItem.item.getMetadata().getLong("android.media.metadata.DURATION") > 0L ? actions | 0x100L : actions);
			if (this.playQueue != null)
			{
				// Podcast items get Replay10 and Forward30 actions, which onCustomAction handles
				// through seekRelative.
				if (currentItem != null && currentItem.item instanceof NGPodcastStore.WebItem)
				{
					builder.addCustomAction("Replay10", "Replay 10s", com.valreVel.cloudPlayerPro.R.drawable.ic_replay_10_black_36dp);
					builder.addCustomAction("Forward30", "Forward 30s", com.valreVel.cloudPlayerPro.R.drawable.ic_forward_30_black_36dp);
				}
				Boolean isFavorite = getFavoriteState();
				if (isFavorite != null)
				{
					builder.addCustomAction("ToggleFavorite", "Favorite",
							isFavorite.booleanValue() ? com.valreVel.cloudPlayerPro.R.drawable.ic_favorite_white_36dp
									: com.valreVel.cloudPlayerPro.R.drawable.ic_favorite_border_white_36dp);
				}
				if (this.playQueue.canShuffle())
				{
					builder.addCustomAction("ToggleShuffle", "Shuffle",
							this.playQueue.isShuffleEnabled() ? com.valreVel.cloudPlayerPro.R.drawable.ic_shuffle_circle_white_36dp
									: com.valreVel.cloudPlayerPro.R.drawable.ic_shuffle_white_36dp);
				}
			}
			Bundle extras = new Bundle();
			extras.putFloat("Speed", playbackParameters.speed);
			ExoPlayer currentPlayer = player;
			extras.putBoolean("SkipSilence", currentPlayer != null && currentPlayer.getSkipSilenceEnabled() ? true : skipSilence);
			builder.setExtras(extras);
			state = builder.build();
		}
		return state;
	}

	/**
	 * Chooses the source for an item: MIME types in decodedMimeTypes and DTS audio go to
	 * HeaderMediaSource with the URI's header map; others get a progressive source, with http URIs
	 * through AuthorizedHttpSourceFactory and, when it exists, the streaming cache. The stored
	 * codec value indexes AudioCodec.values().
	 */
	public final MediaSource createMediaSource(Context context, MediaItem item, Pair uriInfo)
	{
		MediaMetadataCompat metadata = item.getMetadata();
		NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.Unknown;
		if (metadata.containsKey("android.media.metadata.CODEC_AUDIO"))
		{
			long codecIndex = metadata.getLong("android.media.metadata.CODEC_AUDIO");
			audioCodec = NGMediaStore.AudioCodec.values()[(int) codecIndex];
		}
		String mimeType = item.getMimeType();
		String title = metadata.getString("android.media.metadata.TITLE");
		String artist = metadata.getString("android.media.metadata.ARTIST");
		Logger.debug(TAG, String.format("title=[%s] artist=[%s] mimeType=%s audioCodec=%s", title == null ? "" : title,
				artist == null ? "" : artist, mimeType, audioCodec));
		if (!decodedMimeTypes.contains(mimeType) && audioCodec != NGMediaStore.AudioCodec.Dts)
		{
			// startsWith("http") also matches https.
			boolean isStreaming = ((Uri) uriInfo.first).getScheme().startsWith("http");
			DataSource.Factory dataSourceFactory;
			if (!isStreaming)
			{
				dataSourceFactory = upstreamDataSourceFactory;
			}
			else
			{
				dataSourceFactory = new AuthorizedHttpSourceFactory(this, item, uriInfo);
			}
			DataSource.Factory cachedFactory = isStreaming && streamingCache != null
					? new CacheDataSource.Factory().setCache(streamingCache).setUpstreamDataSourceFactory(dataSourceFactory) : dataSourceFactory;
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			// Lets the extractor seek in constant-bitrate files that have no seek index.
			extractorsFactory.setConstantBitrateSeekingEnabled(true);
			androidx.media3.common.MediaItem mediaItem = new androidx.media3.common.MediaItem.Builder().setUri((Uri) uriInfo.first).setMediaId(String.valueOf(item.getId())).build();
			return new ProgressiveMediaSource.Factory(cachedFactory, extractorsFactory).createMediaSource(mediaItem);
		}
		// formats the stock extractors cannot handle are decoded by the custom source
		return new HeaderMediaSource(context, androidx.media3.common.MediaItem.fromUri((Uri) uriInfo.first), (Map) uriInfo.second);
	}

	public PlayQueue getCurrentQueue()
	{
		synchronized (lock)
		{
			return playQueue;
		}
	}

	/**
	 * Queues worker message 9 for the current item; a count still pending is replaced, not added
	 * to.
	 */
	public final void incrementPlayCount()
	{
		synchronized (lock)
		{
			if (currentItem == null)
			{
				Logger.debug(TAG, "incrementCurrentItemPlayCount: current item is null");
			}
			else
			{
				workerHandler.removeMessages(9);
				Handler handler = workerHandler;
				handler.sendMessage(handler.obtainMessage(9, currentItem.item));
			}
		}
	}

	/**
	 * Favorite state as the notification and session show it: null without a current item or for
	 * rating styles other than 1 and 5; style 5 counts as favorite only at exactly 5 stars, style
	 * 1 by hasHeart.
	 */
	public final Boolean getFavoriteState()
	{
		synchronized (lock)
		{
			if (currentItem != null)
			{
				RatingCompat rating = currentItem.item.getMetadata().getRating("android.media.metadata.USER_RATING");
				if (rating == null)
				{
					return null;
				}
				int ratingStyle = rating.getRatingStyle();
				if (ratingStyle != 1)
				{
					if (ratingStyle != 5)
					{
						return null;
					}
					return rating.getStarRating() == 5.0F;
				}
				return rating.hasHeart();
			}
		}
		return null;
	}

	/**
	 * Reacts to the focus changes named in the logs: can-duck halves the volume if the duck
	 * setting is on, transient loss pauses and marks for resume if the focus setting is on, gain
	 * resumes or restores the volume, and full loss pauses and abandons focus.
	 */
	public final void handleAudioFocusChange(int focusChange)
	{
		synchronized (lock)
		{
			if (focusChange == -3)
			{
				Logger.debug(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				if (isPlayRequested())
				{
					if (SettingsUtils.isRespectAudioDucking(getApplicationContext()))
					{
						Player currentPlayer = player;
						if (currentPlayer != null)
						{
							currentPlayer.setVolume(0.5F);
							duckingAudioFocus = true;
						}
					}
					else
					{
						Logger.debug(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (respect off)");
					}
				}
			}
			else if (focusChange == -2)
			{
				Logger.debug(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				if (isPlayRequested())
				{
					if (SettingsUtils.isRespectAudioFocus(getApplicationContext()))
					{
						pausedByAudioFocusLoss = true;
						sessionCallback.onPause();
					}
					else
					{
						Logger.debug(TAG, "ignoring AUDIOFOCUS_LOSS_TRANSIENT (respect off)");
					}
				}
			}
			else if (focusChange == 1)
			{
				Logger.debug(TAG, "AUDIOFOCUS_GAIN mPausedByAudioFocusLoss=" + pausedByAudioFocusLoss + ", mDuckingAudioFocus=" + duckingAudioFocus);
				if (pausedByAudioFocusLoss)
				{
					pausedByAudioFocusLoss = false;
					sessionCallback.onPlay();
				}
				else if (duckingAudioFocus)
				{
					duckingAudioFocus = false;
					Player currentPlayer = player;
					if (currentPlayer != null)
					{
						currentPlayer.setVolume(1.0F);
					}
				}
			}
			else if (focusChange == -1)
			{
				Logger.debug(TAG, "AUDIOFOCUS_LOSS");
				// Cleared before abandonAudioFocus, which would otherwise return early and keep
				// focus.
				pausedByAudioFocusLoss = false;
				if (isPlayRequested())
				{
					sessionCallback.onPause();
				}
				abandonAudioFocus();
			}
		}
	}

	/**
	 * Cancels preloading and any queued item load, then worker message 3 reads the queue's current
	 * item and main message 1 runs setCurrentItem.
	 */
	public final void reloadCurrentItem()
	{
		mainHandler.removeMessages(10);
		workerHandler.removeMessages(19);
		workerHandler.removeMessages(3);
		workerHandler.sendEmptyMessage(3);
	}

	/**
	 * Schedules worker message 19 to load the next item for gapless playback. With 210,000 ms left
	 * the delay is 150,000 ms, so loading starts a minute before the end; with 45,000 ms left it
	 * starts at once; under 5,000 ms or with an unknown duration nothing is scheduled.
	 */
	public final void queueNextItemLoad()
	{
		if (!SettingsUtils.isGaplessPlayback(getApplicationContext()))
		{
			return;
		}
		synchronized (lock)
		{
			if (nextItem == null)
			{
				long duration = player.getDuration();
				if (duration == C.TIME_UNSET)
				{
					return;
				}
				long remaining = duration - player.getCurrentPosition();
				if (remaining < 5000L)
				{
					return;
				}
				long startDelay;
				if (remaining > 60000L)
				{
					// start loading a minute before the current item ends
					startDelay = remaining - 60000L;
				}
				else
				{
					startDelay = 0L;
				}
				Logger.debug(TAG, "loading nextItem in " + startDelay + "ms");
				workerHandler.removeMessages(19);
				workerHandler.sendEmptyMessageDelayed(19, startDelay);
				return;
			}
		}
	}

	/**
	 * Sends a music broadcast to the scrobbler app: metachanged when the current item differs from
	 * the last one announced; otherwise, coming from Playing, playstatechanged on Paused and
	 * playbackcomplete on Stopped or None; entering Playing sends playstatechanged.
	 * playbackcomplete is followed by the same intent sent again as playstatechanged.
	 */
	public final void notifyScrobbler(PlayState oldPlayState)
	{
		Context context = getApplicationContext();
		if (!SettingsUtils.isLastFmScrobbleEnabled(context))
		{
			return;
		}
		Intent intent;
		if (currentItem != null && !currentItem.item.getId().equals(lastNotifiedId))
		{
			intent = new Intent("com.android.music.metachanged");
			lastNotifiedId = currentItem.item.getId();
		}
		else if (oldPlayState == PlayState.Playing)
		{
			if (playState == PlayState.Paused)
			{
				intent = new Intent("com.android.music.playstatechanged");
			}
			else if (playState == PlayState.Stopped || playState == PlayState.None)
			{
				intent = new Intent("com.android.music.playbackcomplete");
				lastNotifiedId = null;
			}
			else
			{
				intent = null;
			}
		}
		else if (playState == PlayState.Playing)
		{
			intent = new Intent("com.android.music.playstatechanged");
		}
		else
		{
			intent = null;
		}
		if (intent != null)
		{
			if (scrobblerReceiver == null || !InstallInfo.isPackageInstalled(context, scrobblerReceiver.getPackageName()))
			{
				scrobblerReceiver = findScrobblerReceiver(context);
			}
			if (scrobblerReceiver != null)
			{
				Logger.debug(TAG, "Notify Last.fm: " + intent.getAction());
				if (currentItem != null)
				{
					MediaMetadataCompat metadata = currentItem.item.getMetadata();
					String title = metadata.getString("android.media.metadata.TITLE");
					String artist = metadata.getString("android.media.metadata.ARTIST");
					String album = metadata.getString("android.media.metadata.ALBUM");
					long durationMs = metadata.getLong("android.media.metadata.DURATION");
					intent.putExtra("artist", artist);
					intent.putExtra("album", album);
					intent.putExtra("track", title);
					intent.putExtra("duration", durationMs);
				}
				intent.putExtra("playing", playState == PlayState.Playing);
				intent.setComponent(scrobblerReceiver);
				sendBroadcast(intent);
				if ("com.android.music.playbackcomplete".equals(intent.getAction()))
				{
					intent.setAction("com.android.music.playstatechanged");
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Turns a browse media id into a queue: radio and podcast ids get their own queue types;
	 * folders, single songs and by-playlist, genre, album or artist ids become a list of media ids
	 * started at the requested one. Runs on the worker thread through message 15.
	 */
	public void playFromMediaId(String mediaId)
	{
		Context context = getApplicationContext();
		String[] parts = MediaIdParser.parseParts(mediaId);
		String id = MediaIdParser.parseId(mediaId);
		if (parts == null || parts.length == 0 || id == null)
		{
			Logger.warn(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
			return;
		}
		int index = 0;
		if ("__RADIO__".equals(parts[0]))
		{
			playQueueFrom(new RadioTimeHelper.RadioPlayQueue(id));
			return;
		}
		if ("__PODCASTS__".equals(parts[0]))
		{
			playQueueFrom(new ArrayPlayQueue(Arrays.asList(new Long[] { Long.valueOf(id) }), 0, NGPodcastStore.Domain.class));
			return;
		}
		ArrayList mediaIds = null;
		if ("__FOLDERS__".equals(parts[0]))
		{
			String[] whereArgs;
			String where;
			// Two parts select one folder; otherwise the items without a folder are used, ordered
			// by SortTitle.
			if (parts.length == 2)
			{
				whereArgs = new String[] { parts[1] };
				where = "FolderId=?";
			}
			else
			{
				where = "FolderId IS NULL";
				whereArgs = null;
			}
			mediaIds = QueryIds.query(context, NGMediaStore.Media.contentUri, "_id", where, whereArgs, "SortTitle COLLATE UNICODE");
		}
		else if ("__SONGS__".equals(parts[0]))
		{
			mediaIds = new ArrayList<>();
			mediaIds.add(Long.valueOf(id));
		}
		else
		{
			if (parts.length != 2)
			{
				Logger.warn(TAG, "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
				return;
			}
			if ("__BY_PLAYLIST__".equals(parts[0]))
			{
				mediaIds = MediaStoreHelper.getMediaIds(context, Long.valueOf(parts[1]), NGMediaStore.Collection2.contentUri);
			}
			else if ("__BY_GENRE__".equals(parts[0]))
			{
				mediaIds = MediaStoreHelper.getMediaIds(context, Long.valueOf(parts[1]), NGMediaStore.Genres.contentUri);
			}
			else if ("__BY_ALBUM__".equals(parts[0]))
			{
				mediaIds = MediaStoreHelper.getMediaIds(context, Long.valueOf(parts[1]), NGMediaStore.Albums.contentUri);
			}
			else if ("__BY_ARTIST__".equals(parts[0]))
			{
				mediaIds = MediaStoreHelper.getMediaIds(context, Long.valueOf(parts[1]), NGMediaStore.Artists.artistsUri);
			}
		}
		if (mediaIds != null && mediaIds.size() != 0)
		{
			// The list starts at the requested id, or at 0 when the id is not in the list.
			int position = mediaIds.indexOf(Long.valueOf(id));
			if (position == -1)
			{
				Logger.warn(TAG, "onPlayFromMediaIdAsync pos -1");
			}
			else
			{
				index = position;
			}
			playList(mediaIds, index);
			return;
		}
		Logger.warn(TAG, "onPlayFromMediaIdAsync no mediaIds");
	}

	/**
	 * Runs on the worker through message 16 or 20; an empty result only logs.
	 */
	public void playFromSearch(VoiceSearchParams searchRequest)
	{
		ArrayList mediaIds = MediaStoreHelper.searchMediaIds(getApplicationContext(), searchRequest);
		if (mediaIds != null && mediaIds.size() != 0)
		{
			playList(mediaIds, 0);
			return;
		}
		Logger.debug(TAG, "unable to find any media for search query");
	}

	/**
	 * Puts the service in Error and, when play was requested, the queue can skip forward and fewer
	 * than 10 skips happened in a row, restores playWhenReady and skips; the queue listener then
	 * reloads. The 11th consecutive failure stays in Error.
	 */
	public final void recoverFromError()
	{
		boolean requestPlay = isPlayRequested();
		setPlayState(PlayState.Error);
		if (requestPlay && playQueue.canSkipNext() && retryCount < 10)
		{
			// skip to the next item and keep playing
			playWhenReady = true;
			retryCount++;
			playQueue.skipNext();
		}
	}

	public final void playCurrentItemRemote()
	{
		playCurrentItemOnRemote(null);
	}

	/**
	 * Sends the current item to the remote route. Without session management or with a session, it
	 * needs a URI (else worker message 8 fetches one and main message 6 comes back), routes
	 * unsupported media or artwork schemes through mediaServer, and plays from resumePosition.
	 * With session management but no session, it starts one, and the session result calls back
	 * here.
	 */
	public final void playCurrentItemOnRemote(Pair uriInfo)
	{
		synchronized (lock)
		{
			Bundle headers = null;
			// Clears the remote clock and item id so positions and status updates of the previous
			// item are ignored.
			currentItemId = null;
			playStartTime = -1L;
			pauseStartTime = -1L;
			if (!remoteSession.isSessionManagementSupported() || remoteSession.hasSession())
			{
				if (uriInfo == null)
				{
					workerHandler.removeMessages(8);
					workerHandler.sendEmptyMessage(8);
					return;
				}
				Uri remoteUri = (Uri) uriInfo.first;
				boolean mediaSchemeSupported = supportsScheme(remoteUri.getScheme());
				Bundle metadataBundle = MetadataHelper.toBundle(currentItem.item.getMetadata());
				metadataBundle.putLong("Size", currentItem.item.getSize());
				String artworkUri = metadataBundle.getString("android.media.metadata.ARTWORK_URI");
				boolean artworkSchemeSupported = artworkUri == null ? true : supportsScheme(Uri.parse(artworkUri).getScheme());
				if (!mediaSchemeSupported || !artworkSchemeSupported)
				{
					// serve unsupported uris through the local media server
					InetAddress localAddress = getWifiAddress(getApplicationContext());
					if (localAddress == null)
					{
						Logger.warn(TAG, "no IP address");
						return;
					}
					if (mediaServer == null)
					{
						// Tries ports 8080 to 8095, moving on only when the port is taken; any
						// other start failure ends the search.
						int attempt = 0;
						while (attempt < 16)
						{
							int port = attempt + 8080;
							mediaServer = new MediaServer(port);
							try
							{
								mediaServer.start();
								break;
							}
							catch (BindException exc)
							{
								Logger.debug(TAG, "port " + port + " not available for media server");
								attempt++;
							}
							catch (Exception err)
							{
								Logger.exception(TAG, "error starting media server", err);
								break;
							}
						}
					}
					String base = String.format(Locale.US, "http://%s:%d/", localAddress.getHostAddress(),
							Integer.valueOf(mediaServer.getListeningPort()));
					if (!mediaSchemeSupported)
					{
						// Random tokens make the server answer only the paths handed out here;
						// each new play replaces them.
						String mediaToken = UUID.randomUUID().toString();
						mediaServer.mediaToken = mediaToken;
						remoteUri = Uri.parse(base + "media/" + mediaToken);
					}
					if (!artworkSchemeSupported)
					{
						String artworkToken = UUID.randomUUID().toString();
						mediaServer.artworkToken = artworkToken;
						metadataBundle.putString("android.media.metadata.ARTWORK_URI", base + "artwork/" + artworkToken);
					}
				}
				Logger.debug(TAG, "playCurrentItemOnRemotePlayer sessionId=" + remoteSession.getSessionId());
				Object requestHeaders = uriInfo.second;
				// Headers from the URI info are sent to the route as an HTTP headers bundle.
				if (requestHeaders != null && ((Map) requestHeaders).size() > 0)
				{
					headers = new Bundle();
					Bundle httpHeaders = new Bundle();
					for (String key : (Set<String>) ((Map) uriInfo.second).keySet())
					{
						String value = (String) ((Map) uriInfo.second).get(key);
						Logger.debug(TAG, "http header: " + key);
						httpHeaders.putString(key, value);
					}
					headers.putBundle("android.media.intent.extra.HTTP_HEADERS", httpHeaders);
				}
				long position = resumePosition != -1L ? resumePosition : 0L;
				String mimeType = currentItem.item.getMimeType();
				if (mimeType == null)
				{
					mimeType = "application/octet-stream";
				}
				if (playQueue instanceof RadioTimeHelper.RadioPlayQueue)
				{
					if (castSession)
					{
						String path = remoteUri.getPath();
						if (TextUtils.isEmpty(path) || "/".equals(path))
						{
							String url = remoteUri.toString();
							remoteUri = Uri.parse((!url.endsWith("/") ? url + "/" : url) + ";");
						}
						if ("audio/x-many".equals(mimeType))
						{
							mimeType = "audio/mpeg";
						}
					}
					position = 0L;
				}
				remoteSession.play(remoteUri, mimeType, metadataBundle, position, headers, new RemotePlaybackClient.ItemActionCallback()
				{
					@Override
					public void onError(String error, int code, Bundle data)
					{
						Logger.warn(TAG, "PLAY onError: code=" + code + ", error=" + error);
					}

					@Override
					public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
					{
						Logger.debug(TAG, "PLAY onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
						synchronized (lock)
						{
							// Status updates are matched against this id from now on.
							currentItemId = itemId;
							if (itemStatus.getPlaybackState() == 3)
							{
								setPlayState(PlayState.Buffering);
							}
						}
					}
				});
				return;
			}
			Logger.debug(TAG, "playCurrentItemOnRemotePlayer START SESSION");
			setPlayState(PlayState.Buffering);
			startRemoteSession();
		}
	}

	public final void releaseCurrentPlayer()
	{
		releasePlayer(true);
	}

	/**
	 * Cancels preloading, releases the player and drops its sources and next item; clearSpeed
	 * false keeps playbackParameters, used while a cloud item's remote URI is fetched.
	 */
	public final void releasePlayer(boolean clearSpeed)
	{
		mainHandler.removeMessages(10);
		workerHandler.removeMessages(19);
		Player previousPlayer = player;
		player = null;
		if (previousPlayer != null)
		{
			previousPlayer.release();
		}
		concatenatingSource = null;
		nextItem = null;
		if (clearSpeed)
		{
			playbackParameters = PlaybackParameters.DEFAULT;
		}
	}

	/**
	 * Ends a managed session, releases the client and clears the route state, then interrupts the
	 * keep-alive thread; with remoteSession null only the thread part runs.
	 */
	public final void stopRemoteSession()
	{
		if (remoteSession != null)
		{
			if (remoteSession.isSessionManagementSupported() && remoteSession.hasSession())
			{
				remoteSession.endSession(null, new RemotePlaybackClient.SessionActionCallback()
				{
					@Override
					public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
					{
						Logger.debug(TAG, "endSession onResult: sessionStatus=" + sessionStatus);
					}
				});
			}
			remoteSession.release();
			remoteSession = null;
			currentItemId = null;
			mediaRoute = null;
		}
		Thread thread = this.keepAliveThread;
		if (thread != null)
		{
			thread.interrupt();
			this.keepAliveThread = null;
		}
	}

	@Override
	public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
	{
		return playbackController.onGetRoot(clientPackageName, clientUid, rootHints);
	}

	/**
	 * Requests focus only when it is not held, with the listener on mainHandler; when granted,
	 * registers becomingNoisyReceiver and sets audioFocusHeld, keeping the two in step.
	 */
	public final void requestAudioFocus()
	{
		synchronized (lock)
		{
			if (!audioFocusHeld)
			{
				AudioFocusRequest request = audioFocusRequest = new AudioFocusRequest.Builder(1).setAudioAttributes(audioAttributes.getAudioAttributesV21().audioAttributes)
						.setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false)
						.setOnAudioFocusChangeListener(audioFocusListener, mainHandler).build();
				if (audioManager.requestAudioFocus(request) == 1)
				{
					Logger.debug(TAG, "ACQUIRED AUDIO FOCUS");
					IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
					registerReceiver(becomingNoisyReceiver, filter);
					audioFocusHeld = true;
				}
				else
				{
					Logger.debug(TAG, "requestAudioFocus failed");
				}
				return;
			}
		}
	}

	@Override
	public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		playbackController.onLoadChildren(getApplication(), parentId, result);
	}

	/**
	 * Queues worker message 10 to store the current position, replacing any pending save; skipped
	 * in Error.
	 */
	public final void saveItemPosition()
	{
		synchronized (lock)
		{
			if (currentItem == null)
			{
				Logger.debug(TAG, "saveCurrentItemPlayPosition: current item is null");
			}
			else if (playState != PlayState.Error)
			{
				Long playPosition = computeCurrentPosition();
				Pair saveArgs = new Pair<>(currentItem.item, playPosition);
				workerHandler.removeMessages(10);
				Handler handler = workerHandler;
				handler.sendMessage(handler.obtainMessage(10, saveArgs));
			}
		}
	}

	@Override
	public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Bundle options)
	{
		playbackController.loadChildrenWithOptions(parentId, options, result);
	}

	@Override
	public void onSearch(String query, Bundle extras, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		playbackController.onSearch(query, extras, result);
	}

	/**
	 * Debounced queue save: each call restarts a 2-second delay, so three changes within one
	 * second give one save 2 seconds after the last.
	 */
	public final void scheduleSaveDelayed()
	{
		workerHandler.removeMessages(2);
		workerHandler.sendEmptyMessageDelayed(2, 2000L);
	}

	/**
	 * Posts main message 7 with arg1 and arg2 set, so the queue starts playing and is saved; a
	 * queue still waiting in message 7 is replaced.
	 */
	public final void playQueueFrom(PlayQueue queue)
	{
		mainHandler.removeMessages(7);
		Message message = mainHandler.obtainMessage(7, queue);
		message.arg1 = 1;
		message.arg2 = 1;
		mainHandler.sendMessage(message);
	}

	public final void playList(ArrayList mediaIds, int index)
	{
		playQueueFrom(new ArrayPlayQueue(mediaIds, index, NGMediaStore.Domain.class));
	}

	/**
	 * Starts an item on the main thread. If it is the preloaded next item and the player holds two
	 * sources, it takes over without reloading. Otherwise it becomes current, may resume a
	 * bookmark, publishes metadata and then plays its URI, fetches a remote URI, or is skipped
	 * when data use is not allowed.
	 */
	public final void setCurrentItem(PlaybackItem playbackItem)
	{
		Context context = getApplicationContext();
		synchronized (lock)
		{
			if (player == null || nextItem == null || nextItem.item != playbackItem.item || concatenatingSource.getSize() <= 1)
			{
				this.currentItem = playbackItem;
				nextItem = null;
				// Bookmark resume needs a position over 5 s, bookmarking on, a duration above the
				// threshold in minutes (or a restored queue) and more than 5 s left. With a
				// 20-minute threshold (1,200,000 ms), a 90-minute item at 30 minutes resumes; a
				// 3-minute song resumes only after a restore.
				if (this.currentItem.playPosition > 5000L && SettingsUtils.isBookmarking(context))
				{
					long duration = this.currentItem.item.getDuration();
					if ((duration > SettingsUtils.getBookmarkThreshold(context) * 60000 || resumeFromSaved) && duration - this.currentItem.playPosition > 5000L)
					{
						resumePosition = this.currentItem.playPosition;
						Logger.debug(TAG, "restoring playPosition=" + this.currentItem.playPosition + ", duration=" + duration);
					}
				}
				resumeFromSaved = false;
				updateCurrentItemMetadata();
				Pair uriInfo = this.currentItem.item.getUri();
				// Local URIs play regardless; http URIs and items without a URI need data use to
				// be allowed.
				if (uriInfo != null && !((Uri) uriInfo.first).getScheme().startsWith("http") || SettingsUtils.isDataUseAllowed(context))
				{
					if (uriInfo != null)
					{
						startCurrentItem(uriInfo);
					}
					else
					{
						Logger.debug(TAG, "cloud item, need to get remote uri");
						// Releases the player but keeps the speed; worker message 13 resolves the
						// remote URI and main message 9 then calls startCurrentItem.
						releasePlayer(false);
						setPlayState(PlayState.Preparing);
						workerHandler.removeMessages(13);
						Handler handler = workerHandler;
						handler.sendMessage(handler.obtainMessage(13, this.currentItem));
					}
				}
				else
				{
					showToast(com.valreVel.cloudPlayerPro.R.string.data_use_skipped);
					releaseCurrentPlayer();
					recoverFromError();
				}
				return;
			}
			// the item is already preloaded as the next source
			resumePosition = 0L;
			advanceToNextItem();
		}
	}

	/**
	 * Starts currentItem from a resolved URI. Remote: a pending play becomes playWhenReady, and
	 * the item is sent only if play is wanted. Local: the player is created on first use or
	 * stopped otherwise, settings are applied, a new concatenating source is prepared, and
	 * playback seeks to resumePosition, or to 0 for a reused player.
	 */
	public final void startCurrentItem(Pair uriInfo)
	{
		Context context = getApplicationContext();
		synchronized (lock)
		{
			RemotePlaybackClient session = this.remoteSession;
			if (session != null)
			{
				if (playPending)
				{
					playWhenReady = true;
					playPending = false;
				}
				if (playWhenReady)
				{
					playCurrentItemOnRemote(uriInfo);
				}
			}
			else
			{
				MediaSource mediaSource = createMediaSource(context, currentItem.item, uriInfo);
				Player existingPlayer = player;
				boolean newPlayer = existingPlayer == null;
				if (newPlayer)
				{
					synchronized (soundProcessors)
					{
						soundProcessors.clear();
					}
					PlayerRenderersFactory renderersFactory = new PlayerRenderersFactory(context)
					{
						@Override
						public AudioSink buildAudioSink(Context sinkContext, boolean enableFloatOutput, boolean enablePlaybackParams)
						{
							// Each sink gets its own processor, tracked in soundProcessors for
							// later config changes; where the processor is unsupported the default
							// sink is used.
							if (!SuperSoundProcessor.isSupported())
							{
								return super.buildAudioSink(sinkContext, enableFloatOutput, enablePlaybackParams);
							}
							SuperSoundProcessor processor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(sinkContext));
							synchronized (soundProcessors)
							{
								soundProcessors.add(processor);
							}
							return new DefaultAudioSink.Builder(sinkContext).setEnableFloatOutput(enableFloatOutput).setEnableAudioTrackPlaybackParams(enablePlaybackParams).setAudioProcessors(new AudioProcessor[] { processor }).build();
						}
					};
					PlayerRenderersFactory.setDecoderFactory(config -> createDecoder(config));
					DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
					renderersFactory.setExtensionRendererMode(2);
					renderersFactory.setMediaCodecSelector(CodecSelector::getDecoderInfos);
					(player = new ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setAudioAttributes(audioAttributes, false).build()).addAnalyticsListener(new EventLogger());
					player.addListener(playerListener);
					player.setPlayWhenReady(playWhenReady);
					// The player repeats by itself only for repeat-one; other repeat modes are
					// handled by the queue.
					player.setRepeatMode(playQueue.getRepeatMode() != PlaybackStateCompat.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ONE);
				}
				else
				{
					existingPlayer.stop();
				}
				applyPlayerSettings();
				(concatenatingSource = new ConcatenatingMediaSource()).addMediaSource(mediaSource);
				player.prepare(concatenatingSource);
				// resumePosition is consumed by the seek; a reused player without one seeks to 0.
				if (resumePosition != -1L)
				{
					player.seekTo((int) resumePosition);
					resumePosition = -1L;
				}
				else if (!newPlayer)
				{
					player.seekTo(0L);
				}
			}
		}
	}

	/**
	 * Switches between local playback and a remote route. It acts only when leaving a remote route
	 * or entering a different remote one, keeping the position of a playing or paused item in
	 * resumePosition for the new target.
	 */
	public void setMediaRoute(MediaRouter.RouteInfo route)
	{
		synchronized (lock)
		{
			boolean isLocal;
			if (route != null && !route.isDefault() && supportsRemotePlayback(route))
			{
				isLocal = false;
			}
			else
			{
				isLocal = true;
			}
			// Local to local, or the same remote route again, passes through unchanged; remote to
			// default, or to a new remote route, proceeds.
			if ((this.mediaRoute != null || !isLocal) && (route == null || !route.equals(this.mediaRoute)))
			{
				Logger.debug(TAG, "setMediaRoute: " + route);
				if (playState == PlayState.Playing || playState == PlayState.Paused)
				{
					resumePosition = computeCurrentPosition();
				}
				stopRemoteSession();
				MediaRouter router = mediaRouter;
				Bundle eventParams = null;
				router.setMediaSessionCompat(isLocal ? null : mediaSession);
				// Back to local: the Wi-Fi lock and media server are dropped and the current item
				// reloads on a new local player.
				if (isLocal)
				{
					WifiManager.WifiLock currentWifiLock = this.wifiLock;
					if (currentWifiLock != null)
					{
						if (currentWifiLock.isHeld())
						{
							this.wifiLock.release();
						}
						this.wifiLock = null;
					}
					if (mediaServer != null)
					{
						mediaServer.stop();
						mediaServer = null;
					}
					if (playQueue != null)
					{
						reloadCurrentItem();
					}
					return;
				}
				// To remote: the local player goes, a client with the status callback is created,
				// and the provider's class name decides whether this is a cast session.
				releaseCurrentPlayer();
				this.mediaRoute = route;
				Context context = getApplicationContext();
				remoteSession = new RemotePlaybackClient(context, route);
				remoteSession.setStatusCallback(remoteStatusCallback);
				ComponentName providerName = route.getProvider().getComponentName();
				String className = providerName.getClassName();
				castSession = className.endsWith(".CastMediaRouteProviderService")
						|| className.endsWith(".CastMediaRoute2ProviderService_Persistent");
				if (castSession)
				{
					// Cast devices get the UDP keep-alive thread; the analytics event carries the
					// model when it is known.
					CastDevice device = CastDevice.getFromBundle(route.getExtras());
					if (device != null)
					{
						(keepAliveThread = new Thread(new KeepAliveRunnable(device.getInetAddress(), device.getServicePort()))).start();
						String model = device.getModelName();
						if (!TextUtils.isEmpty(model))
						{
							eventParams = new Bundle();
							eventParams.putString("model", model);
						}
						App.logEventWithParams(context, "dt_route_cast", eventParams);
					}
					else
					{
						Logger.warn(TAG, "null CastDevice");
					}
				}
				else if (providerName.equals(new ComponentName(context, PermissionStore.class)))
				{
					BaseBundle routeExtras = route.getExtras();
					if (routeExtras != null && routeExtras.containsKey("model"))
					{
						eventParams = new Bundle();
						eventParams.putString("model", routeExtras.getString("model"));
					}
					App.logEventWithParams(context, "dt_route_airplay", eventParams);
				}
				else if (providerName.equals(new ComponentName(context, DlnaRouteProvider.class)))
				{
					App.logEvent(context, "dt_route_dlna");
				}
				// Created non-reference-counted and acquired later by updateAudioFocus.
				if (this.wifiLock == null)
				{
					(this.wifiLock = ((WifiManager) context.getSystemService("wifi"))
							.createWifiLock(3, TAG)).setReferenceCounted(false);
				}
				// Plays at once when play is wanted; otherwise a managed session is started ahead
				// of time.
				if (playWhenReady)
				{
					if (currentItem != null)
					{
						playCurrentItemRemote();
					}
				}
				else if (remoteSession.isSessionManagementSupported())
				{
					startRemoteSession();
				}
				return;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Media-browser binds go to the base class; other binds get the local binder.
		if ("android.media.browse.MediaBrowserService".equals(intent.getAction()))
		{
			return super.onBind(intent);
		}
		return binder;
	}

	/**
	 * Sets up handlers, locks, routing, audio attributes, HTTP and cache, the media session and
	 * receivers, then asks the worker to restore the saved queue. mainHandler must be null on
	 * entry.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Context context = getApplicationContext();
		playbackController = new CloudPlayer(context);
		wearable = InstallInfo.isPackageInstalled(context, "com.google.android.wearable.app");
		if (mainHandler != null)
		{
			throw new IllegalStateException("onDestroy not called");
		}
		stopForeground(true);
		// MIME types that createMediaSource sends to HeaderMediaSource.
		decodedMimeTypes = new ArrayList<>(Arrays.asList(new String[] { "audio/x-many", "audio/x-ms-wma", "audio/dsd", "audio/wav",
				"audio/aiff", "audio/mod", "audio/x-wavpack" }));
		mainHandler = new Handler(mainCallback);
		(handlerThread = new HandlerThread(TAG)).start();
		workerHandler = new Handler(handlerThread.getLooper(), workerCallback);
		(wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(1, TAG)).setReferenceCounted(false);
		mediaRouter = MediaRouter.getInstance(context);
		PermissionStore.register(context);
		DlnaRouteProvider.initialize(context);
		if (InstallInfo.isPackageInstalled(context, "airplay.android"))
		{
			// select the AirPlay route when its app is installed
			Iterator iterator = mediaRouter.getRoutes().iterator();
			while (iterator.hasNext())
			{
				MediaRouter.RouteInfo entry = (MediaRouter.RouteInfo) iterator.next();
				if ("airplay.android".equals(entry.getProvider().getPackageName()))
				{
					mediaRouter.selectRoute(entry);
					break;
				}
			}
		}
		audioManager = (AudioManager) context.getSystemService("audio");
		audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		// 10-second timeouts; the connection pool keeps no idle connections, so each request opens
		// a new connection.
		builder.connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
		httpClient = builder.build();
		upstreamDataSourceFactory = new DefaultDataSource.Factory(context,
				new DefaultHttpDataSource.Factory().setUserAgent("Example Audio Client"));
		// The megabyte setting converted to bytes.
		cacheEvictor = new CacheEvictor(SettingsUtils.getStreamingCache(context) * 1048576);
		try
		{
			streamingCache = new SimpleCache(new File(FileUtils.getCacheDir(context), "media_cache"), cacheEvictor,
					new StandaloneDatabaseProvider(context));
		}
		catch (Exception err)
		{
			Logger.exception(TAG, "error creating cache", err);
		}
		ComponentName eventReceiver = new ComponentName(context, MediaButtonReceiver.class);
		Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
		mediaButtonIntent.setComponent(eventReceiver);
		PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 67108864);
		// The session token is published to media-browser clients; flags, rating type and extras
		// are set before the session is activated.
		setSessionToken((mediaSession = new MediaSessionCompat(context, TAG, eventReceiver, null)).getSessionToken());
		mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);
		mediaSession.setCallback(sessionCallback);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setRatingType(5);
		Bundle extras = new Bundle();
		MediaSessionExtras.putFlags(extras, false, true, true);
		PlaybackFlags.putFlags(extras, true, true);
		mediaSession.setExtras(extras);
		mediaSession.setActive(true);
		refreshPlaybackState();
		// Worker message 1 restores the saved queue.
		workerHandler.sendEmptyMessage(1);
		if (!receiversRegistered)
		{
			IntentFilter actionFilterLocal = new IntentFilter();
			actionFilterLocal.addAction("com.valreVel.action.UPDATE_REQUEST");
			actionFilterLocal.addAction("SuperSoundConfigChanged");
			actionFilterLocal.addAction("StreamingCacheSizeChanged");
			LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, actionFilterLocal);
			IntentFilter actionFilter = new IntentFilter();
			actionFilter.addAction("android.intent.action.SCREEN_ON");
			actionFilter.addAction("android.intent.action.SCREEN_OFF");
			actionFilter.addAction("android.intent.action.HEADSET_PLUG");
			registerReceiver(actionReceiver, actionFilter);
			receiversRegistered = true;
		}
	}

	/**
	 * Tears down receivers, the session, the queue listener, the player, the remote session, the
	 * server, focus, the cache (released on its own thread), the worker thread and the locks.
	 */
	@Override
	public void onDestroy()
	{
		Logger.debug(TAG, "onDestroy: " + this);
		Context context = getApplicationContext();
		if (receiversRegistered)
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
			unregisterReceiver(actionReceiver);
			receiversRegistered = false;
		}
		mediaRouter.setMediaSessionCompat(null);
		mediaSession.release();
		mediaSession = null;
		if (playQueue != null)
		{
			playQueue.setEventListener(null, null);
			playQueue = null;
		}
		releaseCurrentPlayer();
		stopRemoteSession();
		if (mediaServer != null)
		{
			mediaServer.stop();
			mediaServer = null;
		}
		// Cleared just before abandonAudioFocus so it does not return early.
		pausedByAudioFocusLoss = false;
		abandonAudioFocus();
		audioManager = null;
		mediaRouter = null;
		SimpleCache cache = streamingCache;
		streamingCache = null;
		if (cache != null)
		{
			// release the cache off the main thread
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						cache.release();
					}
					catch (Exception err)
					{
					}
				}
			}.start();
		}
		// quitSafely lets already-due messages finish; the handler fields are cleared afterwards,
		// so nothing may post to them after this point.
		handlerThread.quitSafely();
		handlerThread = null;
		workerHandler = null;
		mainHandler = null;
		WifiManager.WifiLock currentWifiLock = this.wifiLock;
		if (currentWifiLock != null)
		{
			if (currentWifiLock.isHeld())
			{
				this.wifiLock.release();
			}
			this.wifiLock = null;
		}
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
		wakeLock = null;
		lastStartId = -1;
		super.onDestroy();
	}

	/**
	 * For a start intent other than clear while not in the foreground, the service briefly enters
	 * the foreground: a built playback notification stays visible through stopForeground(false),
	 * otherwise a placeholder is shown and removed. The intent is then dispatched to
	 * actionReceiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Context context = getApplicationContext();
		if (!InstallInfo.isDebugBuild(context) && intent != null)
		{
			intent.getAction();
		}
		if ((intent == null || !"com.valreVel.player.clear".equals(intent.getAction()))
				&& !isServiceRunningForeground(context, getClass()))
		{
			synchronized (lock)
			{
				if (notificationBuilder != null && notification != null)
				{
					try
					{
						startForeground(NOTIFICATION_ID, notification, 2);
						stopForeground(false);
					}
					catch (IllegalStateException ex)
					{
						Logger.exception(TAG, "foreground error", ex);
					}
				}
				else
				{
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "playback");
					builder.setSmallIcon(NOTIFICATION_ICON).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCategory("transport").setOnlyAlertOnce(true).setShowWhen(false).setOngoing(true);
					try
					{
						startForeground(NOTIFICATION_ID, builder.build(), 2);
						stopForeground(true);
					}
					catch (IllegalStateException ex)
					{
						Logger.exception(TAG, "foreground error", ex);
					}
				}
			}
		}
		lastStartId = startId;
		actionReceiver.onReceive(context, intent);
		return 1;
	}

	/**
	 * Media-browser unbinds are ignored; other unbinds stop the service through lastStartId when
	 * nothing is playing or pending. Returning true asks for onRebind on later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		if ("android.media.browse.MediaBrowserService".equals(intent.getAction()))
		{
			return true;
		}
		if (!isPlayRequested())
		{
			stopSelf(lastStartId);
		}
		return true;
	}

	public final void updateMetadata(MediaMetadataCompat metadata)
	{
		updateMetadata(metadata, true);
	}

	/**
	 * NoSuchMethodError from setMetadata is logged and ignored. Widget updates go through worker
	 * message 12; the lockscreen-artwork path passes false.
	 */
	public final void updateMetadata(MediaMetadataCompat metadata, boolean updateWidgets)
	{
		synchronized (lock)
		{
			try
			{
				mediaSession.setMetadata(metadata);
			}
			catch (NoSuchMethodError err)
			{
				Logger.exception(TAG, "error calling setMetadata", err);
			}
		}
		if (updateWidgets)
		{
			BaseWidgetProvider.WidgetState widgetState = new BaseWidgetProvider.WidgetState(metadata);
			Handler handler = workerHandler;
			handler.sendMessage(handler.obtainMessage(12, widgetState));
		}
	}

	public final void refreshPlaybackState()
	{
		synchronized (lock)
		{
			updatePlaybackState(buildPlaybackState());
		}
	}

	/**
	 * Sets the session state, then sends state, repeat mode and shuffle to the widgets on the
	 * worker.
	 */
	public final void updatePlaybackState(PlaybackStateCompat state)
	{
		Integer repeatMode;
		Boolean shuffle;
		synchronized (lock)
		{
			mediaSession.setPlaybackState(state);
			if (playQueue != null)
			{
				repeatMode = playQueue.getRepeatMode();
				shuffle = playQueue.isShuffleEnabled();
			}
			else
			{
				repeatMode = null;
				shuffle = null;
			}
		}
		BaseWidgetProvider.WidgetState widgetState = new BaseWidgetProvider.WidgetState(state, repeatMode, shuffle);
		Handler handler = workerHandler;
		handler.sendMessage(handler.obtainMessage(12, widgetState));
	}

	/**
	 * Installs the next item's source at index 1, removing any earlier preloaded sources first;
	 * the same item twice only logs.
	 */
	public final void prepareNextItem(PlaybackItem playbackItem, Pair uriInfo)
	{
		Context context = getApplicationContext();
		synchronized (lock)
		{
			if (this.nextItem == null || this.nextItem.item != playbackItem.item)
			{
				this.nextItem = playbackItem;
				MediaSource mediaSource = createMediaSource(context, this.nextItem.item, uriInfo);
				while (concatenatingSource.getSize() > 1)
				{
					concatenatingSource.removeMediaSource(1);
				}
				concatenatingSource.addMediaSource(mediaSource);
				return;
			}
			Logger.warn(TAG, "setNextItem: already set");
		}
	}

	/**
	 * Makes the preloaded item current: the finished item's position is saved, leading sources are
	 * removed until one remains, and metadata, state and scrobbler are updated. The scrobbler sees
	 * a new item id and sends metachanged.
	 */
	public final void advanceToNextItem()
	{
		synchronized (lock)
		{
			saveItemPosition();
			currentItem = nextItem;
			nextItem = null;
			while (concatenatingSource.getSize() > 1)
			{
				concatenatingSource.removeMediaSource(0);
			}
			updateCurrentItemMetadata();
			refreshPlaybackState();
			notifyScrobbler(playState);
		}
	}

	/**
	 * Replaces the queue. Saves the position if playing, detaches the old queue, attaches the new
	 * one, may carry over repeat and shuffle, releases the player and tells clients. A new queue
	 * reloads the current item; null stops a remote session, clears metadata and sets None.
	 */
	public final void applyPlayQueue(PlayQueue newPlayQueue, Boolean newPlayWhenReady, boolean callSave)
	{
		long t1 = System.currentTimeMillis();
		synchronized (lock)
		{
			long lockTime = System.currentTimeMillis() - t1;
			if (lockTime > 5L)
			{
				Logger.debug(TAG, "setPlayQueue lockTime=" + lockTime + "ms");
			}
			long t2 = System.currentTimeMillis();
			if (playState == PlayState.Playing)
			{
				saveItemPosition();
			}
			PlayQueue oldPlayQueue = this.playQueue;
			if (oldPlayQueue != null)
			{
				oldPlayQueue.setEventListener(null, null);
			}
			this.playQueue = newPlayQueue;
			if (this.playQueue != null)
			{
				this.playQueue.setContext(getApplicationContext());
				this.playQueue.setEventListener(mainHandler, queueListener);
				if (oldPlayQueue != null)
				{
					// carry over the repeat and shuffle settings of the previous queue
					if (this.playQueue.canRepeat() && oldPlayQueue.canRepeat() && !oldPlayQueue.isRepeatModeUnset() && this.playQueue.isRepeatModeUnset())
					{
						// Repeat is carried over only when both queues allow it, the old one has a
						// mode set and the new one has none; shuffle also needs the
						// remember-shuffle setting.
						this.playQueue.setRepeatMode(oldPlayQueue.getRepeatMode());
					}
					if (SettingsUtils.isRememberShuffle(getApplicationContext()) && this.playQueue.canShuffle() && oldPlayQueue.canShuffle() && this.playQueue.isShuffleUnset())
					{
						this.playQueue.setShuffleEnabled(oldPlayQueue.isShuffleEnabled());
					}
				}
			}
			releaseCurrentPlayer();
			mediaSession.sendSessionEvent("PlayQueueChanged", null);
			if (callSave)
			{
				scheduleSaveDelayed();
			}
			if (this.playQueue != null)
			{
				// null keeps playWhenReady as it was.
				if (newPlayWhenReady != null)
				{
					playWhenReady = newPlayWhenReady;
				}
				reloadCurrentItem();
			}
			else
			{
				if (remoteSession != null && remoteSession.hasSession())
				{
					remoteSession.stop(null, new RemotePlaybackClient.SessionActionCallback()
					{
						@Override
						public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
						{
							Logger.debug(TAG, "stop onResult: sessionStatus=" + sessionStatus);
						}
					});
				}
				updateMetadata(null);
				setPlayState(PlayState.None);
			}
			long elapsed = System.currentTimeMillis() - t2;
			if (elapsed > 5L)
			{
				Logger.debug(TAG, "setPlayQueue took " + elapsed + "ms");
			}
		}
	}

	public void setPlayQueue(PlayQueue queue, boolean newPlayWhenReady)
	{
		applyPlayQueue(queue, newPlayWhenReady, true);
	}

	public final void setPlayState(PlayState newState)
	{
		changePlayState(newState, false);
	}

	/**
	 * Central state change. Unless the state is unchanged and not forced, it clears play flags for
	 * None, Stopped and Error (and the items for None), updates focus and locks, publishes the
	 * session state, rebuilds the notification when the play request flips or on None, notifies
	 * the scrobbler when not forced, resets retryCount on Playing and saves positions on Paused or
	 * Stopped.
	 */
	public final void changePlayState(PlayState newState, boolean force)
	{
		long t1 = System.currentTimeMillis();
		synchronized (lock)
		{
			long lockTime = System.currentTimeMillis() - t1;
			if (lockTime > 5L)
			{
				Logger.debug(TAG, "setPlayState lockTime=" + lockTime + "ms");
			}
			long t2 = System.currentTimeMillis();
			if (playState == newState && !force)
			{
				Logger.debug(TAG, "PlayState already set to: " + playState);
			}
			else
			{
				PlayState oldState = playState;
				playState = newState;
				Logger.debug(TAG, "PlayState changed " + oldState + " -> " + playState);
				boolean isNone = playState == PlayState.None;
				if (isNone || playState == PlayState.Stopped || playState == PlayState.Error)
				{
					playWhenReady = false;
					playPending = false;
					if (isNone)
					{
						lockscreenArtworkPending = false;
						nextItem = null;
						currentItem = null;
					}
				}
				long t3 = System.currentTimeMillis();
				updateAudioFocus();
				Logger.debug(TAG, "setPlayState updateAudioFocus took " + (System.currentTimeMillis() - t3) + "ms");
				t2 = System.currentTimeMillis();
				updatePlaybackState(buildPlaybackState());
				Logger.debug(TAG, "setPlayState PS took " + (System.currentTimeMillis() - t2) + "ms");
				boolean playRequested = isPlayRequested();
				if (wasPlayRequested != playRequested || isNone)
				{
					// Losing the play request without reaching None leaves the foreground but
					// keeps the notification.
					if (wasPlayRequested && !playRequested && !isNone)
					{
						stopForeground(false);
					}
					wasPlayRequested = playRequested;
					updateNotification();
				}
				if (!force)
				{
					notifyScrobbler(oldState);
				}
				if (playState != PlayState.Paused && playState != PlayState.Stopped)
				{
					if (playState == PlayState.Playing)
					{
						retryCount = 0;
					}
				}
				else
				{
					saveItemPosition();
					scheduleSaveDelayed();
				}
			}
			long elapsed = System.currentTimeMillis() - t2;
			if (elapsed > 5L)
			{
				Logger.debug(TAG, "setPlayState took " + elapsed + "ms");
			}
		}
	}

	/**
	 * Returns true, and clears forceNotificationRebuild, when the notification should be removed:
	 * forced, in Error, or neither requested nor Paused. Paused without a request keeps it; Ready
	 * without a request removes it.
	 */
	public final boolean consumeNotificationRebuild()
	{
		synchronized (lock)
		{
			if (forceNotificationRebuild || playState == PlayState.Error || !isPlayRequested() && playState != PlayState.Paused)
			{
				forceNotificationRebuild = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Binder returned to in-process clients; getService gives the service itself.
	 */
	public class LocalBinder extends Binder
	{
		public AudioPlayerService getService()
		{
			return AudioPlayerService.this;
		}
	}

	/**
	 * Session callback that actionReceiver, onCommand and focus handling also call directly;
	 * lastMediaButtonTime holds the time of the last headset button press for double-press
	 * detection.
	 */
	public class MediaSessionCallback extends MediaSessionCompat.Callback
	{
		public long lastMediaButtonTime = 0L;

		/**
		 * Previous in Ready, Paused or Playing restarts the item when more than 5 s in and
		 * otherwise moves back; a local restart while paused sets playPending so it plays once
		 * ready.
		 */
		@Override
		public void onSkipToPrevious()
		{
			Logger.debug(TAG, "onSkipToPrevious");
			synchronized (lock)
			{
				if (playQueue != null)
				{
					if (!playQueue.canSkipPrevious())
					{
						return;
					}
					if (playState != PlayState.Ready && playState != PlayState.Paused && playState != PlayState.Playing)
					{
						playQueue.skipPrevious();
					}
					else if (computeCurrentPosition() > 5000L)
					{
						// restart the current item instead of going back
						if (remoteSession != null)
						{
							onSeekTo(0L);
						}
						else
						{
							if (!playWhenReady)
							{
								playPending = true;
							}
							player.seekTo(0L);
						}
					}
					else
					{
						playQueue.skipPrevious();
					}
					return;
				}
			}
		}

		@Override
		public void onSkipToQueueItem(long id)
		{
			Logger.debug(TAG, "onSkipToQueueItem: " + id);
		}

		@Override
		public void onStop()
		{
			Logger.debug(TAG, "onStop: pausing...");
			onPause();
		}

		public void togglePlayPause()
		{
			if (isPlayRequested())
			{
				onPause();
			}
			else
			{
				onPlay();
			}
		}

		/**
		 * Seeks by an offset: 8,000 with Replay10 gives -2,000, clamped to 0; a target beyond the
		 * duration is ignored.
		 */
		public final void seekRelative(long offset)
		{
			synchronized (lock)
			{
				long position = computeCurrentPosition() + offset;
				if (position < 0L)
				{
					position = 0L;
				}
				else if (position > getCurrentDuration())
				{
					return;
				}
				onSeekTo(position);
			}
		}

		/**
		 * Flips the favorite through onSetRating: style 1 toggles the heart, style 5 goes from
		 * exactly 5 stars to unrated and otherwise to 5 stars; other styles and a missing rating
		 * only log.
		 */
		public void toggleFavorite(ResultReceiver receiver)
		{
			synchronized (lock)
			{
				if (currentItem != null)
				{
					RatingCompat rating = currentItem.item.getMetadata().getRating("android.media.metadata.USER_RATING");
					if (rating == null)
					{
						Logger.debug(TAG, "onToggleFavorite: null rating");
						return;
					}
					int ratingStyle = rating.getRatingStyle();
					if (ratingStyle != 1)
					{
						if (ratingStyle != 5)
						{
							Logger.debug(TAG, "onToggleFavorite: unsupported rating=" + rating);
						}
						else
						{
							onSetRating(rating.isRated() && rating.getStarRating() == 5.0F ? RatingCompat.newUnratedRating(5) : RatingCompat.newStarRating(5, 5.0F));
						}
					}
					else
					{
						onSetRating(RatingCompat.newHeartRating(!rating.hasHeart()));
					}
					return;
				}
				Logger.debug(TAG, "onToggleFavorite: current item is null");
			}
		}

		/**
		 * Cycles the repeat mode: 0 to 2, 1 to 0, 2 or 3 to 1; other values pass through
		 * unchanged. The result goes back to the receiver under repeat_mode.
		 */
		public void cycleRepeatMode(ResultReceiver receiver)
		{
			synchronized (lock)
			{
				if (playQueue != null && playQueue.canRepeat())
				{
					int repeatMode = playQueue.getRepeatMode();
					if (repeatMode != 0)
					{
						if (repeatMode != 1)
						{
							if (repeatMode != 2 && repeatMode != 3)
							{
								Logger.debug(TAG, "unhandled repeat mode: " + repeatMode);
							}
							else
							{
								repeatMode = 1;
							}
						}
						else
						{
							repeatMode = 0;
						}
					}
					else
					{
						repeatMode = 2;
					}
					onSetRepeatMode(repeatMode);
					if (receiver != null)
					{
						Bundle data = new Bundle();
						data.putInt("repeat_mode", repeatMode);
						receiver.send(0, data);
					}
				}
			}
		}

		/**
		 * Flips shuffle through onSetShuffleMode with 1 for on and 0 for off, and returns the new
		 * flag to the receiver.
		 */
		public void toggleShuffle(ResultReceiver receiver)
		{
			synchronized (lock)
			{
				if (playQueue != null && playQueue.canShuffle())
				{
					int shuffleEnabled = playQueue.isShuffleEnabled() ? 1 : 0;
					int newShuffleMode = shuffleEnabled ^ 1;
					onSetShuffleMode(shuffleEnabled ^ 1);
					if (receiver != null)
					{
						Bundle data = new Bundle();
						data.putBoolean("flag", newShuffleMode != 0);
						receiver.send(0, data);
					}
				}
			}
		}

		/**
		 * Flips the stored skip-silence setting and applies it; does nothing without a player.
		 */
		public void toggleSkipSilence(ResultReceiver receiver)
		{
			Context context = getApplicationContext();
			synchronized (lock)
			{
				if (player != null)
				{
					boolean skipSilence = !SettingsUtils.isSkipSilence(context);
					SettingsUtils.setSkipSilence(context, skipSilence);
					player.setSkipSilenceEnabled(skipSilence);
					if (receiver != null)
					{
						Bundle data = new Bundle();
						data.putBoolean("SkipSilence", skipSilence);
						receiver.send(0, data);
					}
					return;
				}
			}
		}

		/**
		 * Seeks the remote item; without currentItemId nothing is sent and resumePosition stays as
		 * onSeekTo set it. The result re-anchors the clock; an error clears resumePosition so the
		 * old clock shows again.
		 */
		public final void seekRemote(long position)
		{
			synchronized (lock)
			{
				if (currentItemId != null)
				{
					remoteSession.seek(currentItemId, position, null, new RemotePlaybackClient.ItemActionCallback()
					{
						@Override
						public void onError(String error, int code, Bundle data)
						{
							Logger.warn(TAG, "SEEK onError: code=" + code + ", error=" + error);
							synchronized (lock)
							{
								resumePosition = -1L;
								refreshPlaybackState();
							}
						}

						@Override
						public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus)
						{
							Logger.debug(TAG, "SEEK onResult itemId=" + itemId + ", itemStatus=" + itemStatus);
							synchronized (lock)
							{
								long now = System.currentTimeMillis();
								playStartTime = now - itemStatus.getContentPosition();
								// State 1 is the one the status callback treats as Playing, so the
								// clock keeps running; any other state freezes it at now.
								if (itemStatus.getPlaybackState() == 1)
								{
									pauseStartTime = -1L;
								}
								else
								{
									pauseStartTime = now;
								}
								resumePosition = -1L;
							}
						}
					});
					return;
				}
			}
		}

		/**
		 * Custom commands from controllers; results go back through the receiver where a command
		 * produces one.
		 */
		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver receiver)
		{
			Context context = getApplicationContext();
			Logger.debug(TAG, "onCommand: " + command);
			if ("GetBinder".equals(command))
			{
				if (receiver != null)
				{
					Bundle data = new Bundle();
					BundleCompat.putBinder(data, "Binder", binder);
					receiver.send(0, data);
				}
			}
			else if ("ToggleShuffle".equals(command))
			{
				toggleShuffle(receiver);
			}
			else if ("ToggleRepeat".equals(command))
			{
				cycleRepeatMode(receiver);
			}
			else if ("ToggleFavorite".equals(command))
			{
				toggleFavorite(receiver);
			}
			else if ("ToggleSkipSilence".equals(command))
			{
				toggleSkipSilence(receiver);
			}
			else if ("Replay10".equals(command))
			{
				seekRelative(-10000L);
			}
			else if ("Forward30".equals(command))
			{
				seekRelative(30000L);
			}
			else if ("SetSpeed".equals(command))
			{
				// Speeds from 0.5 to 2.0 are applied at once; persisting is delayed 2 s through
				// worker message 18, so a quick run of changes stores only the last.
				float speed = extras.getFloat("Speed", 1.0F);
				if (speed < 0.5F || speed > 2.0F)
				{
					Logger.debug(TAG, "onCommand(SetSpeed): " + speed + " not supported");
					return;
				}
				synchronized (lock)
				{
					if (player == null)
					{
						return;
					}
					if (currentItem.speed == speed)
					{
						return;
					}
					currentItem.speed = speed;
					applyPlayerSettings();
					workerHandler.removeMessages(18);
					workerHandler.sendMessageDelayed(workerHandler.obtainMessage(18, new Pair(currentItem.item, Float.valueOf(speed))), 2000L);
				}
			}
			else if ("SetSleepTimer".equals(command))
			{
				// Sets an alarm the given minutes ahead in elapsed-realtime time, posts an ongoing
				// notification whose tap cancels the timer, and returns the formatted end time; 30
				// minutes gives a 1,800,000 ms delay.
				int minutes = extras.getInt("Minutes");
				if (minutes <= 0)
				{
					Logger.warn(TAG, "onCommand(SetSleepTimer): invalid minutes=" + minutes);
					return;
				}
				Calendar start = Calendar.getInstance();
				long delay = minutes * 60000;
				long triggerAt = SystemClock.elapsedRealtime() + delay;
				((AlarmManager) context.getSystemService("alarm"))
						.setExact(3, triggerAt,
								PendingIntent.getService(context, 0,
										new Intent(context, AudioPlayerService.class)
												.setAction("com.valreVel.player.sleep_timer_expired"), 67108864));
				Calendar end = Calendar.getInstance();
				long endTime = start.getTimeInMillis() + delay;
				end.setTimeInMillis(endTime);
				// include the date when the timer ends on another day
				int dateFlag = start.get(5) != end.get(5) ? 16 : 0;
				// Formats the end time, with the date flag added when the end falls on another
				// day.
				String timeStr = DateUtils.formatDateTime(context, endTime, dateFlag | 1);
				PendingIntent cancelPendingIntent = PendingIntent.getService(context, 0,
						new Intent(context, AudioPlayerService.class)
								.setAction("com.valreVel.player.cancel_sleep_timer"), 67108864);
				NotificationManager manager = (NotificationManager) context.getSystemService("notification");
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "playback");
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(com.valreVel.cloudPlayerPro.R.drawable.notify_sleep_timer)
						.setContentTitle(context.getString(com.valreVel.cloudPlayerPro.R.string.sleep_timer_set, timeStr))
						.setContentText(context.getString(com.valreVel.cloudPlayerPro.R.string.cancel_sleep_timer))
						.setSubText(context.getString(com.valreVel.cloudPlayerPro.R.string.sleep_timer)).setContentIntent(cancelPendingIntent)
						.setAutoCancel(true).setShowWhen(false).setOngoing(true);
				manager.notify(SLEEP_TIMER_NOTIFICATION_ID, builder.build());
				if (receiver != null)
				{
					Bundle data = new Bundle();
					data.putString("TimeStr", timeStr);
					receiver.send(0, data);
				}
			}
		}

		/**
		 * Session custom actions, matching those buildPlaybackState adds; the vendor AVRCP action
		 * is only logged.
		 */
		@Override
		public void onCustomAction(String action, Bundle extras)
		{
			Logger.debug(TAG, "onCustomAction: " + action);
			if ("Replay10".equals(action))
			{
				seekRelative(-10000L);
			}
			else if ("Forward30".equals(action))
			{
				seekRelative(30000L);
			}
			else if ("ToggleShuffle".equals(action))
			{
				toggleShuffle(null);
			}
			else if ("ToggleFavorite".equals(action))
			{
				toggleFavorite(null);
			}
			else if ("com.samsung.android.bt.AVRCP".equals(action) && extras != null)
			{
				if (extras.containsKey("repeat"))
				{
					Logger.debug(TAG, "Samsung repeat=" + extras.getInt("repeat"));
				}
				if (extras.containsKey("shuffle"))
				{
					Logger.debug(TAG, "Samsung shuffle=" + extras.getInt("shuffle"));
				}
			}
		}

		@Override
		public void onFastForward()
		{
			Logger.debug(TAG, "onFastForward: NOT IMPLEMENTED");
		}

		/**
		 * Handles only key-down events. Keys 79 and 85 toggle play/pause, or skip to next when
		 * pressed again within 500 ms; other keys get the default handling.
		 */
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getParcelableExtra("android.intent.extra.KEY_EVENT");
			if (keyEvent == null)
			{
				Logger.warn(TAG, "onMediaButtonEvent: no key event...");
				return false;
			}
			Logger.debug(TAG, "onMediaButtonEvent: " + keyEvent);
			int keyCode = keyEvent.getKeyCode();
			if (keyEvent.getAction() != 0)
			{
				return false;
			}
			if (keyCode != 79 && keyCode != 85)
			{
				return super.onMediaButtonEvent(mediaButtonEvent);
			}
			// a double press of the headset button skips to the next item
			if (lastMediaButtonTime != 0L && System.currentTimeMillis() - lastMediaButtonTime < 500L)
			{
				onSkipToNext();
			}
			else
			{
				togglePlayPause();
			}
			lastMediaButtonTime = System.currentTimeMillis();
			return true;
		}

		/**
		 * Pauses in None, Preparing, Buffering, Ready or Playing. Remote with a loaded item sends
		 * pause; remote without one, or no player, only clears playWhenReady; local turns the
		 * player off and saves the position.
		 */
		@Override
		public void onPause()
		{
			Logger.debug(TAG, "onPause");
			synchronized (lock)
			{
				PlayState state = playState;
				if (state == PlayState.None || state == PlayState.Preparing || state == PlayState.Buffering || state == PlayState.Ready || state == PlayState.Playing)
				{
					if (remoteSession != null)
					{
						if (currentItemId != null)
						{
							remoteSession.pause(null, new RemotePlaybackClient.SessionActionCallback()
							{
								@Override
								public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
								{
									Logger.debug(TAG, "PAUSE onResult: sessionStatus=" + sessionStatus);
								}
							});
						}
						else
						{
							playWhenReady = false;
						}
					}
					else if (player == null)
					{
						playWhenReady = false;
					}
					else
					{
						player.setPlayWhenReady(false);
						// A pause while buffering ends in Ready, not Paused, so the position is saved here.
						saveItemPosition();
					}
				}
			}
		}

		/**
		 * None, Preparing, Buffering, Ready and Paused resume through a remote resume, sending the
		 * item, or the player's play flag, and ask the worker for a default play when there is no
		 * queue. Playing does nothing; Stopped restarts from resumePosition or 0; Error reloads
		 * the item with a pending play.
		 */
		@Override
		public void onPlay()
		{
			Logger.debug(TAG, "onPlay mPlayState=" + playState);
			synchronized (lock)
			{
				PlayState state = playState;
				if (state != PlayState.None && state != PlayState.Preparing && state != PlayState.Buffering && state != PlayState.Ready && state != PlayState.Paused)
				{
					if (state != PlayState.Stopped)
					{
						if (state == PlayState.Error)
						{
							playPending = true;
							reloadCurrentItem();
						}
					}
					else if (remoteSession != null)
					{
						playWhenReady = true;
						playCurrentItemRemote();
					}
					else if (player == null)
					{
						playWhenReady = true;
					}
					else
					{
						long position = resumePosition != -1L ? resumePosition : 0L;
						player.seekTo((int) position);
						resumePosition = -1L;
					}
				}
				else
				{
					if (remoteSession != null)
					{
						if (currentItemId != null)
						{
							Logger.debug(TAG, "mRemotePlayer resume");
							remoteSession.resume(null, new RemotePlaybackClient.SessionActionCallback()
							{
								@Override
								public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus)
								{
									Logger.debug(TAG, "RESUME onResult: sessionStatus=" + sessionStatus);
								}
							});
						}
						else
						{
							playWhenReady = true;
							if (currentItem != null)
							{
								playCurrentItemRemote();
							}
						}
					}
					else if (player == null)
					{
						playWhenReady = true;
					}
					else
					{
						player.setPlayWhenReady(true);
					}
					if (playQueue == null)
					{
						workerHandler.sendEmptyMessage(20);
					}
				}
			}
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras)
		{
			Logger.debug(TAG, "onPlayFromMediaId: " + mediaId + ", extras=" + extras);
			workerHandler.sendMessage(workerHandler.obtainMessage(15, mediaId));
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras)
		{
			VoiceSearchParams searchRequest = new VoiceSearchParams(query, extras);
			Logger.debug(TAG, "onPlayFromSearch: " + searchRequest);
			workerHandler.sendMessage(workerHandler.obtainMessage(16, searchRequest));
		}

		@Override
		public void onRewind()
		{
			Logger.debug(TAG, "onRewind: NOT IMPLEMENTED");
		}

		/**
		 * resumePosition is set first so the published state already shows the target. The local
		 * player clears it after seeking, a remote seek clears it in its callback, and in Stopped
		 * it stays for onPlay.
		 */
		@Override
		public void onSeekTo(long position)
		{
			Logger.debug(TAG, "onSeekTo: " + position);
			synchronized (lock)
			{
				resumePosition = position;
				refreshPlaybackState();
				if (playState != PlayState.Stopped)
				{
					if (remoteSession != null)
					{
						seekRemote(position);
					}
					else if (player != null)
					{
						player.seekTo((int) position);
						resumePosition = -1L;
					}
				}
			}
		}

		@Override
		public void onSetRating(RatingCompat rating)
		{
			Logger.debug(TAG, "onSetRating: " + rating);
			synchronized (lock)
			{
				if (currentItem == null)
				{
					Logger.debug(TAG, "onSetRating: current item is null");
				}
				else
				{
					Pair ratingArgs = new Pair<>(currentItem, rating);
					workerHandler.removeMessages(11);
					workerHandler.sendMessage(workerHandler.obtainMessage(11, ratingArgs));
				}
			}
		}

		/**
		 * Mode 3 is stored as 2; the player itself repeats only for mode 1.
		 */
		@Override
		public void onSetRepeatMode(int repeatMode)
		{
			Logger.debug(TAG, "onSetRepeatMode: " + repeatMode);
			if (playQueue != null && playQueue.canRepeat())
			{
				if (repeatMode == 3)
				{
					repeatMode = 2;
				}
				playQueue.setRepeatMode(repeatMode);
				mediaSession.setRepeatMode(repeatMode);
				if (player != null)
				{
					player.setRepeatMode(repeatMode != 1 ? 0 : 1);
				}
				BaseWidgetProvider.WidgetState widgetState = new BaseWidgetProvider.WidgetState(Integer.valueOf(repeatMode));
				workerHandler.sendMessage(workerHandler.obtainMessage(12, widgetState));
			}
		}

		/**
		 * Modes 1 and 2 enable shuffle; any other value disables it.
		 */
		@Override
		public void onSetShuffleMode(int shuffleMode)
		{
			Logger.debug(TAG, "onSetShuffleMode: " + shuffleMode);
			if (playQueue != null && playQueue.canShuffle())
			{
				int shuffle = 1;
				if (shuffleMode != 1 && shuffleMode != 2)
				{
					shuffle = 0;
				}
				playQueue.setShuffleEnabled(shuffle != 0);
				mediaSession.setShuffleMode(shuffle);
				refreshPlaybackState();
				BaseWidgetProvider.WidgetState widgetState = new BaseWidgetProvider.WidgetState(Boolean.valueOf(shuffle != 0));
				workerHandler.sendMessage(workerHandler.obtainMessage(12, widgetState));
			}
		}

		/**
		 * Skips forward when the queue allows it; the queue listener then reloads.
		 */
		@Override
		public void onSkipToNext()
		{
			Logger.debug(TAG, "onSkipToNext");
			synchronized (lock)
			{
				if (playQueue != null)
				{
					if (!playQueue.canSkipNext())
					{
						return;
					}
					playQueue.skipNext();
					return;
				}
			}
		}
	}

	/**
	 * Play states shared by local and remote playback; buildPlaybackState maps each one to a
	 * session state and throws for any it does not handle.
	 */
	public enum PlayState
	{
		None,
		Preparing,
		Buffering,
		Ready,
		Paused,
		Playing,
		Stopped,
		Error
	}

	/**
	 * HTTP server for remote routes that cannot fetch the item's URI or artwork themselves:
	 * /media/<token> streams the current item from a file or through an HTTP proxy,
	 * /artwork/<token> serves a local artwork file, and anything else gets 404.
	 */
	public class MediaServer extends NanoHTTPD
	{
		private volatile String mediaToken = null;
		private volatile String artworkToken = null;

		public MediaServer(int port)
		{
			super(port);
		}

		/**
		 * A token that has not been issued is null and matches nothing.
		 */
		private boolean matchesToken(String uri, String prefix, String token)
		{
			return uri != null && token != null && uri.equals(prefix + token);
		}

		@Override
		public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session)
		{
			Map headers = session.getHeaders();
			String uri = session.getUri();
			if (matchesToken(uri, "/media/", mediaToken))
			{
				MediaItem item;
				synchronized (lock)
				{
					// The current item is read at request time, so a request after a track change
					// gets the new item.
					item = currentItem.item;
				}
				Pair uriInfo = item.getUri();
				if (uriInfo == null)
				{
					uriInfo = item.getRemoteUri();
				}
				String mime = item.getMimeType();
				if (uriInfo != null)
				{
					if (mime == null)
					{
						mime = "application/octet-stream";
					}
					String scheme = ((Uri) uriInfo.first).getScheme();
					if ("file".equals(scheme))
					{
						return serveFile(headers, new File(((Uri) uriInfo.first).getPath()), mime);
					}
					if (scheme.startsWith("http"))
					{
						return proxyRemote(headers, uriInfo, mime);
					}
				}
			}
			else if (matchesToken(uri, "/artwork/", artworkToken))
			{
				MediaMetadataCompat metadata;
				synchronized (lock)
				{
					metadata = currentItem.item.getMetadata();
				}
				String artUri = metadata.getString("android.media.metadata.ART_URI");
				if (TextUtils.isEmpty(artUri))
				{
					artUri = metadata.getString("android.media.metadata.ALBUM_ART_URI");
				}
				if (!TextUtils.isEmpty(artUri))
				{
					String prefix = NGMediaStore.fileUriPrefix;
					String filePath;
					if (artUri.startsWith(prefix))
					{
						filePath = artUri.substring(prefix.length());
					}
					else if (artUri.startsWith("file://"))
					{
						filePath = artUri.substring(7);
					}
					else
					{
						filePath = null;
					}
					if (filePath != null)
					{
						return serveFile(headers, new File(filePath), "image/jpeg");
					}
				}
			}
			return notFoundResponse();
		}

		/**
		 * Adds DLNA streaming headers, picking a client family 1 to 4 from substrings of the
		 * server, user-agent, client-info and friendly-name headers, or 0 when none match.
		 */
		public final void addDlnaHeaders(NanoHTTPD.Response response, Map headers, String mime)
		{
			String server = (String) headers.get("server");
			String userAgent = (String) headers.get("user-agent");
			String clientInfo = (String) headers.get("x-av-client-info");
			String friendlyName = (String) headers.get("friendlyname.dlna.org");
			int familyType = userAgent != null && (userAgent.indexOf("XBox") != -1 || userAgent.indexOf("Xenon") != -1)
					|| server != null && server.indexOf("Xbox") != -1 ? 1
					: friendlyName != null && friendlyName.indexOf("XBOX-ONE") != -1 ? 2
					: userAgent != null && userAgent.indexOf("Sonos") != -1 ? 3
					: userAgent != null && userAgent.indexOf("PLAYSTATION 3") != -1 || clientInfo != null && clientInfo.indexOf("PLAYSTATION 3") != -1
					? 4 : 0;
			response.addHeader("transferMode.dlna.org", "Streaming");
			response.addHeader("contentFeatures.dlna.org", DlnaRouteProvider.getContentFeatures(familyType, mime));
		}

		/**
		 * The length comes from available(), which serveFile and proxyRemote override to report
		 * the content length.
		 */
		public final NanoHTTPD.Response streamResponse(NanoHTTPD.Response.Status status, String mime, InputStream data)
		{
			NanoHTTPD.Response response = newFixedLengthResponse(status, mime, data, availableBytes(data));
			response.addHeader("Accept-Ranges", "bytes");
			return response;
		}

		/** The length the stream reports, or -1 (sent chunked) when it can't tell. */
		private long availableBytes(InputStream data)
		{
			try
			{
				return data.available();
			}
			catch (IOException err)
			{
				return -1L;
			}
		}

		public final NanoHTTPD.Response textResponse(NanoHTTPD.Response.Status status, String mime, String text)
		{
			NanoHTTPD.Response response = newFixedLengthResponse(status, mime, text);
			response.addHeader("Accept-Ranges", "bytes");
			return response;
		}

		public final NanoHTTPD.Response forbiddenResponse(String message)
		{
			return textResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + message);
		}

		public final NanoHTTPD.Response notFoundResponse()
		{
			return textResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
		}

		/**
		 * Serves a file with range and ETag support. "bytes=100-199" on 1,000 bytes gives 206 with
		 * 100 bytes and Content-Range bytes 100-199/1000; "bytes=100-" runs to 999; a start at or
		 * past the end gives 416; "bytes=-500" has its separator at 0, so it starts at 0.
		 */
		public final NanoHTTPD.Response serveFile(Map headers, File file, String mime)
		{
			NanoHTTPD.Response response;
			try
			{
				// ETag from path, modification time and length, so a change to any of these yields
				// a new tag.
				String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length())
						.hashCode());
				String range = (String) headers.get("range");
				long endAt = -1L;
				long startFrom = 0L;
				if (range != null && range.startsWith("bytes="))
				{
					range = range.substring(6);
					int minus = range.indexOf(45);
					if (minus > 0)
					{
						try
						{
							startFrom = Long.parseLong(range.substring(0, minus));
							try
							{
								endAt = Long.parseLong(range.substring(minus + 1));
							}
							catch (NumberFormatException nfe)
							{
								// open-ended range
							}
						}
						catch (NumberFormatException nfe)
						{
							startFrom = 0L;
						}
					}
				}
				long fileLength = file.length();
				if (range != null && startFrom >= 0L)
				{
					if (startFrom >= fileLength)
					{
						response = textResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
						response.addHeader("Content-Range", "bytes 0-0/" + fileLength);
						response.addHeader("ETag", etag);
					}
					else
					{
						if (endAt < 0L || endAt >= fileLength)
						{
							endAt = fileLength - 1L;
						}
						long newLength = endAt - startFrom + 1L;
						if (newLength < 0L)
						{
							newLength = 0L;
						}
						long dataLength = newLength;
						// available() reports the range length, so the fixed-length response sends
						// exactly that many bytes from the skipped position.
						FileInputStream stream = new FileInputStream(file)
						{
							@Override
							public int available()
							{
								return (int) dataLength;
							}
						};
						stream.skip(startFrom);
						response = streamResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime, stream);
						response.addHeader("Content-Length", "" + newLength);
						response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLength);
						response.addHeader("ETag", etag);
						addDlnaHeaders(response, headers, mime);
					}
				}
				else if (etag.equals(headers.get("if-none-match")))
				{
					// A matching If-None-Match without a range answers 304 with no body.
					response = textResponse(NanoHTTPD.Response.Status.NOT_MODIFIED, mime, "");
				}
				else
				{
					response = streamResponse(NanoHTTPD.Response.Status.OK, mime, new FileInputStream(file));
					response.addHeader("Content-Length", "" + fileLength);
					response.addHeader("ETag", etag);
					addDlnaHeaders(response, headers, mime);
				}
			}
			catch (IOException ioe)
			{
				response = forbiddenResponse("Reading file failed.");
			}
			return response;
		}

		/**
		 * Proxies the item's http URL: only the client's Range and If-None-Match headers are
		 * forwarded, plus the URI's own headers; status, message, length and body are copied, and
		 * of the response headers only Content-Length, Content-Type, Content-Range and ETag.
		 */
		public final NanoHTTPD.Response proxyRemote(Map requestHeaders, Pair uriInfo, String mime)
		{
			HttpURLConnection connection = null;
			try
			{
				final HttpURLConnection h = (HttpURLConnection) new URL(((Uri) uriInfo.first).toString()).openConnection();
				connection = h;
				for (String header : (Set<String>) requestHeaders.keySet())
				{
					if (!header.equalsIgnoreCase("Range") && !header.equalsIgnoreCase("If-None-Match"))
					{
						continue;
					}
					h.setRequestProperty(header, (String) requestHeaders.get(header));
				}
				Object extraHeaders = uriInfo.second;
				if (extraHeaders != null)
				{
					for (String header : (Set<String>) ((Map) extraHeaders).keySet())
					{
						h.setRequestProperty(header, (String) ((Map) uriInfo.second).get(header));
					}
				}
				h.setConnectTimeout(8000);
				h.setReadTimeout(8000);
				h.setRequestMethod("GET");
				h.setDoInput(true);
				h.connect();
				int status = h.getResponseCode();
				String responseMessage = h.getResponseMessage();
				NanoHTTPD.Response.IStatus responseStatus = new NanoHTTPD.Response.IStatus()
				{
					@Override
					public String getDescription()
					{
						return responseMessage;
					}

					@Override
					public int getRequestStatus()
					{
						return status;
					}
				};
				// A response without Content-Length gives -1 and is sent chunked.
				int contentLength = h.getContentLength();
				// Non-2xx responses forward the error body.
				InputStream input = status / 100 == 2 ? h.getInputStream() : h.getErrorStream();
				FilterInputStream sizedInput = new FilterInputStream(input)
				{
					@Override
					public int available()
					{
						return contentLength;
					}
				};
				NanoHTTPD.Response response = new NanoHTTPD.Response(responseStatus, mime, sizedInput, contentLength)
				{
					@Override
					public void send(OutputStream outputStream)
					{
						try
						{
							// The upstream stream and connection are closed once the body is sent
							// or sending fails.
							super.send(outputStream);
						}
						finally
						{
							CursorUtils.closeQuietly(input);
							h.disconnect();
						}
					}
				};
				for (Map.Entry<String, List<String>> entry : h.getHeaderFields().entrySet())
				{
					String name = entry.getKey();
					if (TextUtils.isEmpty(name) || !name.equalsIgnoreCase("Content-Length")
							&& !name.equalsIgnoreCase("Content-Type") && !name.equalsIgnoreCase("Content-Range")
							&& !name.equalsIgnoreCase("ETag"))
					{
						continue;
					}
					response.addHeader(name, entry.getValue().get(0));
				}
				return response;
			}
			catch (Exception err)
			{
				Logger.exception(TAG, "serveUri error", err);
				if (connection != null)
				{
					connection.disconnect();
				}
				return notFoundResponse();
			}
		}
	}

	/**
	 * Snapshot of a queue item with its speed and saved position, read on the worker thread;
	 * messages compare PlaybackItem instances by identity.
	 */
	public static class PlaybackItem
	{
		public MediaItem item;
		public float speed;
		public long playPosition;
	}

	/**
	 * Sends a KEEP-ALIVE UDP datagram to the cast device every 8 seconds until interrupted; a port
	 * below 1 becomes 8009.
	 */
	public static class KeepAliveRunnable implements Runnable
	{
		public InetAddress address;
		public int port;

		public KeepAliveRunnable(InetAddress remoteAddress, int remotePort)
		{
			address = remoteAddress;
			port = remotePort;
			if (remotePort < 1)
			{
				port = 8009;
			}
		}

		@Override
		public void run()
		{
			DatagramSocket socket;
			InetSocketAddress socketAddress;
			try
			{
				socket = new DatagramSocket();
				socketAddress = new InetSocketAddress(address, port);
			}
			catch (Exception err)
			{
				Logger.exception(TAG, "socket error", err);
				return;
			}
			byte[] messageBytes = "KEEP-ALIVE".getBytes();
			DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length);
			packet.setSocketAddress(socketAddress);
			Thread thread = Thread.currentThread();
			while (!thread.isInterrupted())
			{
				try
				{
					socket.send(packet);
				}
				catch (Exception err)
				{
					Logger.exception(TAG, "send error", err);
				}
				try
				{
					Thread.sleep(8000L);
				}
				catch (InterruptedException err)
				{
					// Thread.sleep clears the interrupt flag when it throws, so it is set again
					// for the loop test to see.
					thread.interrupt();
				}
			}
			socket.close();
		}
	}
}
