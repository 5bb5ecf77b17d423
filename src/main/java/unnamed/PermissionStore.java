/*
 * Publishes network audio receivers found by multicast DNS as media routes, and plays media to a
 * selected route by decoding it locally and streaming the PCM to the receiver. Discovery runs on a
 * private handler thread through messages 1, 2 and 3, using both the platform NSD manager and a
 * ZeroConfBrowser. Found services go into serviceInfos under random ids, and updateDescriptor
 * turns each entry into a route. A route's session starts with connect(), which may be followed by
 * pairWithPin() or authenticate(). Each of these runs on one single-thread executor, and
 * watchConnection then hands the connected client from clients to the route's controller. Each
 * AirTunesRouteController owns an ExoPlayer whose only audio renderer writes through
 * AirTunesAudioSink into a RaopClient, so playback position and end-of-stream come from what that
 * client has taken and buffered.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;
import androidx.media3.common.audio.ToInt16PcmAudioProcessor;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.media.ManyMediaCodec;
import com.valreVel.media.MediaItemSource;
import com.valreVel.media.RTSPClient;
import com.valreVel.media.RtspStreamClient;
import com.valreVel.media.SuperSoundProcessor;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public final class PermissionStore extends ProviderBase implements Handler.Callback {

    /**
     * One filter for the remote-playback category with the play, seek, status, pause, resume and
     * stop actions, the http, https, file and content schemes, and any audio MIME type; every
     * published route shares it.
     */
    public static final ArrayList routeFilters;

    /**
     * Cached pairing identity. getCredentials() fills it on first use and then keeps returning the
     * same object.
     */
    public RTSPClient.Credentials pairingCredentials = null;

    public Handler handler = null;

    /**
     * Dedicated thread for the discovery messages in handleMessage(), so binding sockets and NSD
     * calls stay off the caller's thread.
     */
    public HandlerThread handlerThread = null;

    /**
     * Null while NSD discovery is off. Message 3 fills it and starts discovery when it is null,
     * and message 1 stops discovery and sets it back to null.
     */
    public NsdManager nsdManager = null;

    public boolean jmdnsRegistered = false;

    /**
     * Null until the first message 2 creates it, and set back to null by message 1.
     * onDiscoveryRequestChanged uses that null to tell a first start from a later request.
     */
    public ZeroConfBrowser jmdns = null;

    /**
     * Route id to service record. Keys are random UUID strings made in onServiceFound, and
     * updateDescriptor publishes them as the route ids, so getServiceInfo and the controllers are
     * looked up by the same key.
     */
    public HashMap serviceInfos = new HashMap();

    /**
     * Route id to an RTSP client that has connected but has not yet been handed to a controller.
     * Reads and writes lock on the map itself, because the executor thread and the main thread
     * both touch it.
     */
    public HashMap clients = new HashMap();

    /**
     * Route id to the live controller. onCreateRouteController adds entries, and releaseResources
     * or clearStaleRoutes removes them.
     */
    public HashMap controllers = new HashMap();

    /**
     * One thread runs every network step (connect, pairing, authentication, keep-alive,
     * disconnect), so they run in the order they were submitted.
     */
    public ListeningExecutorService executor = null;

    /**
     * Starts the handler thread before the Handler is built on its looper, because a Handler needs
     * a looper that already exists.
     */
    public PermissionStore(Context context) {
        super(context);
        handlerThread = new HandlerThread("AirTunesProvider");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    public static void register(Context context) {
        ProviderBase.start(context, PermissionStore.class);
    }

    /**
     * Turns the checked MalformedMimeTypeException into an unchecked one, so the static
     * initializer can call it.
     */
    public static void addMimeType(IntentFilter intentFilter, String mimeType) {
        try {
            intentFilter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        intentFilter.addAction("android.media.intent.action.PLAY");
        intentFilter.addAction("android.media.intent.action.SEEK");
        intentFilter.addAction("android.media.intent.action.GET_STATUS");
        intentFilter.addAction("android.media.intent.action.PAUSE");
        intentFilter.addAction("android.media.intent.action.RESUME");
        intentFilter.addAction("android.media.intent.action.STOP");
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        intentFilter.addDataScheme("file");
        intentFilter.addDataScheme("content");
        addMimeType(intentFilter, "audio/*");
        routeFilters = new ArrayList();
        routeFilters.add(intentFilter);
    }

    /**
     * Controls one route. Commands from the router drive an ExoPlayer, player state changes start
     * or stop the RaopClient, and volume is kept on a 0 to 20 scale that the client stores as 0 to
     * 100.
     */
    public final class AirTunesRouteController extends BaseRouteController {
        /**
         * Created lazily in play() when the device supports it, and passed to the audio sink as an
         * extra processor. The config receiver is registered only while this is non-null.
         */
        public SuperSoundProcessor superSoundProcessor = null;
        public RaopClient raopClient = null;
        public ExoPlayer player = null;
        public String routeId = null;
        /**
         * Applies a new sound config as soon as the "SuperSoundConfigChanged" local broadcast
         * arrives, without rebuilding the player. It does nothing when no processor exists.
         */
        public BroadcastReceiver configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if ("SuperSoundConfigChanged".equals(action) && AirTunesRouteController.this.superSoundProcessor != null) {
                    AirTunesRouteController.this.superSoundProcessor.setConfig(SettingsUtils.getSuperSoundConfig(context));
                }
            }
        };
        /**
         * Posted 2100 ms after playback ends, so the receiver can play out its buffer before the
         * playback thread stops. play() and releaseResources() remove it.
         */
        public Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                AirTunesRouteController.this.raopClient.stopPlaybackThread(false);
            }
        };
        /**
         * Turns ExoPlayer state into RaopClient commands and republishes route status after each
         * change.
         */
        public final Player.Listener playerListener = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.errorWithCause("AirTunesProvider", "onPlayerError", error);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                handlePlaybackState(AirTunesRouteController.this.player.getPlayWhenReady(), playbackState);
            }

            // The legacy combined callback is sent to the same handler as onPlaybackStateChanged,
            // so one change can reach handlePlaybackState through both.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                handlePlaybackState(playWhenReady, AirTunesRouteController.this.player.getPlaybackState());
            }

            // Only READY (3) and ENDED (4) do work: READY starts or stops the receiver stream to
            // match playWhenReady, and ENDED schedules stopRunnable. IDLE and BUFFERING only
            // publish status.
            public void handlePlaybackState(boolean playWhenReady, int playbackState) {
                Logger.debug("AirTunesProvider", "onPlaybackStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + AirTunesRouteController.this.getStateName(playbackState));
                if (playbackState != 3) {
                    if (playbackState == 4) {
                        PermissionStore.this.getHandler().postDelayed(stopRunnable, 2100L);
                    }
                } else if (playWhenReady) {
                    AirTunesRouteController.this.raopClient.startPlayback();
                } else {
                    AirTunesRouteController.this.raopClient.stopPlayback();
                }
                AirTunesRouteController.this.publishStatus();
            }
        };

        /**
         * Each controller gets its own RaopClient that shares the provider's single executor.
         */
        public AirTunesRouteController(Context context, String routeId) {
            super(context, routeId);
            this.routeId = routeId;
            raopClient = new RaopClient(context, executor);
        }

        @Override
        public void onUnselect() {
            releaseResources();
        }

        @Override
        public void onRelease() {
            releaseResources();
        }

        /**
         * Called on unselect and on release. It drops the controller and any client still waiting
         * in clients, so a later connect for the same route starts fresh.
         */
        public final void releaseResources() {
            controllers.remove(this.routeId);

            final RtspStreamClient client;
            synchronized (clients) {
                client = (RtspStreamClient) clients.remove(routeId);
            }
            // The disconnect goes to the executor so it runs after any connect or pairing step
            // already queued for this route.
            if (client != null && client.isConnected2()) {
                executor.submit(() -> {
                    client.disconnect();
                    return null;
                });
            }

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            // Unregisters the receiver only when a processor exists, which matches play(), where
            // it is registered only when the processor is created.
            if (superSoundProcessor != null) {
                LocalBroadcastManager.getInstance(PermissionStore.this.getContext()).unregisterReceiver(configReceiver);
                superSoundProcessor.reset();
                superSoundProcessor = null;
            }
            if (raopClient != null) {
                // Removes a pending stopRunnable first, so it cannot run after raopClient has been
                // set to null.
                PermissionStore.this.getHandler().removeCallbacks(stopRunnable);
                raopClient.stop();
                this.raopClient = null;
            }
        }

        /**
         * Hands a connected client to the RaopClient for this route. On success the descriptor is
         * rebuilt on the main-thread executor so the route's volume reflects the new session, and
         * failures are only logged.
         */
        public void addSession(RtspStreamClient client) {
            ListenableFuture<Void> f = raopClient.addSession(this.routeId, client);
            Futures.addCallback(f, new FutureCallback<Void>() {
                @Override
                public void onFailure(Throwable error) {
                    Logger.errorWithCause("AirTunesProvider", "add routeId=" + routeId + " failure", error);
                }

                @Override
                public void onSuccess(Void unused) {
                    Logger.debug("AirTunesProvider", "add routeId=" + routeId + " success");
                    PermissionStore.this.updateDescriptor();
                }
            }, TaskExecutors.MAIN_THREAD);
        }

        @Override
        public boolean seek(PlaybackSession sessionInfo, long timeMillis) {
            // Reports failure to the router instead of seeking when the current item is not
            // seekable, for example a live stream.
            if (!player.isCurrentMediaItemSeekable()) {
                return false;
            }
            player.seekTo(timeMillis);
            return true;
        }

        @Override
        public void resume() {
            player.setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            player.setPlayWhenReady(false);
        }

        /**
         * Starts a new media item on this route. The first call builds the player, and later calls
         * stop the existing player and reuse it with the new source.
         */
        @Override
        public void play(PlaybackSession sessionInfo) {
            Context context = PermissionStore.this.getContext();
            // A pending stop from the previous item's end would otherwise halt the stream that is
            // about to start.
            PermissionStore.this.getHandler().removeCallbacks(stopRunnable);

            MediaItemSource source = new MediaItemSource(context, UriUtils.parse(sessionInfo.getUri()), sessionInfo.getContentType());

            Bundle metadata = sessionInfo.getMetadata();
            // Metadata goes to the receiver before preparing, so it describes the item that is
            // about to stream.
            raopClient.setMetadata(metadata);

            long startPositionMs = sessionInfo.getStartPosition();
            if (player == null) {
                // The processor is created once per controller, and after a release it is created
                // again on the next play().
                if (superSoundProcessor == null && SuperSoundProcessor.isSupported()) {
                    superSoundProcessor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("SuperSoundConfigChanged");
                    LocalBroadcastManager.getInstance(context).registerReceiver(configReceiver, intentFilter);
                }
                // Replaces the default audio renderers with a single AirTunesAudioRenderer whose
                // sink writes into raopClient instead of an AudioTrack.
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
                    @Override
                    public void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener audioRendererEventListener, ArrayList out) {
                        out.add(new AirTunesAudioRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback, eventHandler, audioRendererEventListener, audioSink));
                    }

                    @Override
                    public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                        return new AirTunesAudioSink(raopClient, superSoundProcessor);
                    }

                    @Override
                    public MediaCodecAdapter.Factory getCodecAdapterFactory() {
                        // Every codec outputs at 44100 Hz, which is the only sample rate
                        // AirTunesAudioSink.configure accepts.
                        return new ManyMediaCodec.Factory(44100);
                    }
                };
                renderersFactory.setMediaCodecSelector(CodecSelector::getDecoderInfos);
                player = new ExoPlayer.Builder(context, renderersFactory).setTrackSelector(new DefaultTrackSelector(context)).build();
                player.addListener(playerListener);
                // Set only when the player is built. Later play() calls keep whatever
                // playWhenReady was last set, so a paused route stays paused for the next item.
                player.setPlayWhenReady(true);
            } else {
                // Stopping clears the old source before the new one is set, which keeps the
                // renderer from mixing the two streams.
                player.stop();
            }
            // A negative start position, such as -1 when none was given, falls back to the
            // source's default position.
            if (startPositionMs >= 0) {
                player.setMediaSource(source, startPositionMs);
            } else {
                player.setMediaSource(source);
            }
            player.prepare();
        }

        /**
         * Clamps the router level to 0 to 20 and stores it at five times that. For example, 7
         * sends 35, 25 is clamped to 20 and sends 100, and -3 sends 0.
         */
        @Override
        public void onSetVolume(int volume) {
            RaopClient raopClient2 = this.raopClient;
            int i = 20;
            if (volume < 0) {
                i = 0;
            } else if (volume <= 20) {
                i = volume;
            }
            raopClient2.setVolume(i * 5);
            PermissionStore.this.updateDescriptor();
        }

        @Override
        public void onUpdateVolume(int delta) {
            // Relative change from the current level. At level 18, a delta of +5 asks for 23,
            // which onSetVolume clamps to 20.
            onSetVolume(getVolumeLevel() + delta);
        }

        @Override
        public void stop() {
        }

        /**
         * BUFFERING maps to 3, READY to 1 when getPlayWhenReady() is true and 2 otherwise, ENDED to 4, and IDLE
         * to 7 when getPlayerError() is non-null and 0 otherwise.
         */
        @Override
        public void getStatus(PlaybackSession sessionInfo) {
            int playbackState = player.getPlaybackState();
            if (playbackState != 1) {
                if (playbackState == 2) {
                    sessionInfo.setPlaybackState(3);
                } else if (playbackState == 3) {
                    sessionInfo.setPlaybackState(!player.getPlayWhenReady() ? 2 : 1);
                } else if (playbackState != 4) {
                    Logger.debug("AirTunesProvider", "getStatus unhandled playbackState=" + getStateName(player.getPlaybackState()));
                } else {
                    sessionInfo.setPlaybackState(4);
                }
            } else {
                sessionInfo.setPlaybackState(player.getPlayerError() != null ? 7 : 0);
            }
            // Position is set for every state, including IDLE and the unhandled ones.
            sessionInfo.setPosition(player.getCurrentPosition());
        }

        /**
         * Names ExoPlayer's state constants 1 to 4 for log lines. Any other value gives "UNKNOWN".
         */
        public final String getStateName(int playbackState) {
            if (playbackState != 1) {
                return playbackState != 2 ? playbackState != 3 ? playbackState != 4 ? "UNKNOWN" : "ENDED" : "READY" : "BUFFERING";
            }
            return "IDLE";
        }

        /**
         * Inverse of onSetVolume's scaling, using integer division. A stored 35 reads back as 7,
         * and a stored 37 would also read as 7.
         */
        public int getVolumeLevel() {
            return raopClient.getVolume(this.routeId) / 5;
        }
    }

    /**
     * Serves both NSD discoveries, one instance for "_raop._tcp." and one for "_amzn-wplay._tcp.".
     * Found services go to the shared resolve queue.
     */
    public class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
        // Set when discovery was stopped for a refresh; discovery restarts once it has stopped.
        public boolean restartPending;

        public NsdDiscoveryListener() {
            this.restartPending = false;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onStartDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onStopDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            PermissionStore.this.resolveService(nsdServiceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Second half of the restart handshake in message 3. After the stop completes, message
            // 3 is sent again, sees restartPending set, and starts discovery.
            if (this.restartPending) {
                handler.sendEmptyMessage(3);
            }
        }
    }

    public NsdDiscoveryListener discoveryListener = new NsdDiscoveryListener();

    /**
     * Set to null once a matching device of this type has been resolved, which turns off both its
     * restart in message 3 and its stop in message 1.
     */
    public NsdDiscoveryListener amznDiscoveryListener = new NsdDiscoveryListener();
    /**
     * NsdServiceInfo records waiting to be resolved, in the order they were found. The list also
     * serves as the lock for pendingResolver.
     */
    public ArrayList pendingServices = new ArrayList();
    /**
     * Non-null while a resolve is in flight, so only one resolve is outstanding at a time. The
     * other found services wait in pendingServices.
     */
    public NsdResolveListener pendingResolver;

    /**
     * Handles one resolve. Each outcome, success or failure, calls resolveNext so the queue keeps
     * moving.
     */
    public class NsdResolveListener implements NsdManager.ResolveListener {

        public NsdResolveListener() {
        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onResolveFailed type=" + nsdServiceInfo.getServiceType() + " errorCode=" + errorCode);
            PermissionStore.this.resolveNext();
        }

        @Override
        public void onServiceResolved(final NsdServiceInfo nsdServiceInfo) {
            final ZeroConfBrowser.ServiceInfo wrap = new ZeroConfBrowser.ServiceInfo(nsdServiceInfo);
            if (wrap.isSameType("_amzn-wplay._tcp.")) {
                String propertyString = wrap.getPropertyString("t");
                // Matches when the "t" property is missing or equals "7" or "8". The listener is
                // taken and set to null under that check, so onDeviceFound runs at most once per
                // discovery session.
                if (propertyString == null || "7".equals(propertyString) || "8".equals(propertyString)) {
                    final NsdDiscoveryListener nsdDiscoveryListener = amznDiscoveryListener;
                    amznDiscoveryListener = null;
                    if (nsdDiscoveryListener != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                WplayHelper.onDeviceFound(getContext());
                            }
                        });
                        try {
                            // Stopping this discovery after the first match means no further
                            // services of this type get resolved.
                            nsdManager.stopServiceDiscovery(nsdDiscoveryListener);
                        } catch (Exception e) {
                            Logger.errorWithCause("AirTunesProvider", "NSD stop error", e);
                        }
                    }
                }
            } else if (wrap.isSameType("_raop._tcp.")) {
                // Posted to getHandler() so serviceInfos and the descriptor are changed on that
                // handler's thread rather than on the NSD callback thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PermissionStore.this.onServiceFound("NSD", wrap);
                    }
                });
            }
            PermissionStore.this.resolveNext();
        }
    }

    /**
     * Clears the busy marker and resolves the oldest queued service, if one is waiting. When the
     * queue is empty, the next found service is resolved at once.
     */
    public final void resolveNext() {
        final NsdServiceInfo remove;
        synchronized (pendingServices) {
            pendingResolver = null;
            if (pendingServices.size() == 0) {
                return;
            }
            remove = (NsdServiceInfo) pendingServices.remove(0);
        }
        resolveService(remove);
    }

    /**
     * Resolves now when no resolve is running, and otherwise queues the service. For example, with
     * three services found in a burst, the first resolves at once and the other two follow one by
     * one from resolveNext.
     */
    public final void resolveService(NsdServiceInfo nsdServiceInfo) {
        NsdResolveListener resolveListener;
        synchronized (pendingServices) {
            if (pendingResolver != null) {
                pendingServices.add(nsdServiceInfo);
                return;
            }
            resolveListener = new NsdResolveListener();
            pendingResolver = resolveListener;
        }
        try {
            nsdManager.resolveService(nsdServiceInfo, resolveListener);
        } catch (Exception e) {
            Logger.errorWithCause("AirTunesProvider", "NSD resolve error for type=" + nsdServiceInfo.getServiceType(), e);
            // A resolve that throws synchronously would never call back, so the queue is advanced
            // here instead.
            resolveNext();
        }
    }

    /**
     * Receives results from the ZeroConfBrowser bound in message 2 and posts them to getHandler(),
     * as the NSD path does.
     */
    public ZeroConfBrowser.ServiceListener jmdnsListener = new ZeroConfBrowser.ServiceListener() {
        @Override
        public void onServiceFound(final ZeroConfBrowser.ServiceInfo serviceInfo) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PermissionStore.this.onServiceFound("ZEROCONF", serviceInfo);
                }
            });
        }
    };

    /**
     * Merges a service from any of the three discovery sources. A record that equals a known one
     * updates it in place, and a new record gets a fresh UUID key, which becomes its route id.
     */
    public void onServiceFound(String type, ZeroConfBrowser.ServiceInfo serviceInfo) {
        Logger.debug("AirTunesProvider", type + " onServiceFound: " + serviceInfo);
        ZeroConfBrowser.ServiceInfo serviceInfo2 = null;
        Iterator it = serviceInfos.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ZeroConfBrowser.ServiceInfo serviceInfo3 = (ZeroConfBrowser.ServiceInfo) it.next();
            // Compares with equals() over every stored record, so the same receiver reported by
            // NSD and by ZeroConf produces one route when the two records compare equal.
            if (serviceInfo3.equals(serviceInfo)) {
                serviceInfo2 = serviceInfo3;
                break;
            }
        }
        if (serviceInfo2 == null) {
            serviceInfos.put(UUID.randomUUID().toString(), serviceInfo);
        } else {
            serviceInfo2.update(serviceInfo);
        }
        updateDescriptor();
    }

    /**
     * JmDNS listener used through JmdnsManager. serviceAdded asks for full info, and
     * serviceResolved feeds onServiceFound once the info has addresses.
     */
    public ServiceListener jmdnsServiceListener = new ServiceListener() {
        @Override
        public void serviceResolved(final ServiceEvent serviceEvent) {
            final ZeroConfBrowser.ServiceInfo fromServiceEvent = ZeroConfBrowser.ServiceInfo.fromServiceEvent(serviceEvent);
            Inet4Address[] f = serviceEvent.getInfo().getInet4Addresses();
            // Records without an IPv4 address are dropped, since connect() needs an address to
            // reach.
            if (f == null || f.length == 0) {
                Logger.debug("AirTunesProvider", "JmDNS ignoring onServiceResolved: " + fromServiceEvent);
                return;
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PermissionStore.this.onServiceFound("JmDNS", fromServiceEvent);
                }
            });
        }

        @Override
        public void serviceAdded(ServiceEvent serviceEvent) {
            JmdnsManager.getInstance(getContext()).requestServiceInfo(serviceEvent);
        }

        @Override
        public void serviceRemoved(ServiceEvent serviceEvent) {
        }
    };

    /**
     * Keeps the text after the last ':' of route.getId(). For example, "x:ab12" gives "ab12", while "ab12"
     * and "x:" are returned whole.
     */
    public static String routeId(MediaRouter.RouteInfo route) {
        String id = route.getId();
        int lastIndexOf = id.lastIndexOf(':');
        return (lastIndexOf == -1 || id.length() <= lastIndexOf + 1) ? id : id.substring(lastIndexOf + 1);
    }

    /**
     * Rebuilds the whole provider descriptor from serviceInfos, so a route missing from the map
     * disappears from the router on the next call.
     */
    private void updateDescriptor() {
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (String routeId : (Set<String>) serviceInfos.keySet()) {
            AirTunesRouteController controller = (AirTunesRouteController) controllers.get(routeId);
            ZeroConfBrowser.ServiceInfo serviceInfo = (ZeroConfBrowser.ServiceInfo) serviceInfos.get(routeId);
            // Routes without a controller show level 10, the middle of the 0 to 20 range set by
            // setVolumeMax.
            int volume = controller != null ? controller.getVolumeLevel() : 10;
            String propertyString = serviceInfo.getPropertyString("am");
            int destinationType = 0;
            Bundle bundle = null;
            if (!TextUtils.isEmpty(propertyString)) {
                // The "am" model property sets the device type: 1 for the two listed model
                // prefixes and 2 otherwise. Any non-empty model is also put in the extras under
                // "model".
                if (propertyString.startsWith("AppleTV") || propertyString.startsWith("Kodi")) {
                    destinationType = 1;
                }
                bundle = new Bundle();
                bundle.putString("model", propertyString);
            }
            // The route name comes from the service record, and the volume maximum of 20 matches
            // the clamp in onSetVolume.
            builder.addRoute(new MediaRouteDescriptor.Builder(routeId, serviceInfo.name).setDescription("AirPlay").setDeviceType(destinationType != 0 ? 1 : 2).setConnectionState(2).addControlFilters(routeFilters).setPlaybackStream(3).setPlaybackType(1).setVolumeHandling(1).setVolumeMax(20).setVolume(volume).setExtras(bundle).build());
        }
        setDescriptor(builder.build());
    }

    /**
     * After the task succeeds, moves the route's client out of clients and into the controller.
     * Failures are left to whoever holds the returned future.
     */
    public final void watchConnection(ListenableFuture<Void> taskFuture, final String routeId) {
        // Looked up before the task completes, so this throws IllegalStateException right away
        // when no controller exists for the route.
        final AirTunesRouteController controller = getController(routeId);
        Futures.addCallback(taskFuture, new FutureCallback<Void>() {
            @Override
            public void onFailure(Throwable error) {
            }

            @Override
            public void onSuccess(Void v) {
                RtspStreamClient client;
                synchronized (clients) {
                    // After removal, getClient for this route throws until connect() runs again.
                    client = (RtspStreamClient) clients.remove(routeId);
                }
                controller.addSession(client);
            }
        }, TaskExecutors.MAIN_THREAD);
    }

    // Drops the known routes when the selected route belongs to another provider.
    public final void clearStaleRoutes() {
        if (!providerMetadata.equals(MediaRouter.getInstance(getContext()).getSelectedRoute().getProvider().getComponentName())) {
            controllers.clear();
            if (serviceInfos.size() > 0) {
                serviceInfos.clear();
                updateDescriptor();
            }
        }
    }

    /**
     * Opens an RTSP connection to the route's receiver on the executor and stores it in clients.
     * Routes that cannot pair are handed to the controller at once, while pairable routes wait for
     * pairWithPin() or authenticate() to do that.
     */
    public ListenableFuture<Void> connect(MediaRouter.RouteInfo route) {
        final String routeId = routeId(route);
        // Resolved on the calling thread, so an unknown route throws IllegalStateException before
        // any task is queued.
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
        final InetAddress localAddress = ConnectivityUtils.getLocalAddress(getContext());
        ListenableFuture<Void> f = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                RTSPClient client = new RtspStreamClient(serviceInfo, localAddress);
                // 10000 is passed through to RTSPClient.connect, and an IOException from it fails
                // the returned future.
                client.connect(10000);
                RtspStreamClient previous;
                synchronized (clients) {
                    previous = (RtspStreamClient) clients.put(routeId, client);
                }
                // A second connect to the same route replaces the stored client, and the older one
                // is disconnected. A failed disconnect is only logged, so the new client stays in
                // use.
                if (previous != null && previous != client && previous.isConnected2()) {
                    try {
                        previous.disconnect();
                    } catch (Exception e) {
                        Logger.errorWithCause("AirTunesProvider", "disconnect error for routeId=" + routeId, e);
                    }
                }
                return null;
            }
        });
        if (!isPairable(route)) {
            watchConnection(f, routeId);
        }
        return f;
    }

    /**
     * True only when the "am" model starts with the first listed prefix and the "vs" property is
     * present and compares at or above the fixed version string. A missing "vs" gives false.
     */
    public boolean isPairable(MediaRouter.RouteInfo route) {
        ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId(route));
        String propertyString = serviceInfo.getPropertyString("am");
        if (!TextUtils.isEmpty(propertyString) && propertyString.startsWith("AppleTV")) {
            String propertyString2 = serviceInfo.getPropertyString("vs");
            return !TextUtils.isEmpty(propertyString2) && VersionUtils.Version.compare(propertyString2, "320.20") >= 0;
        }
        return false;
    }

    /**
     * Requires a pairable route. The route counts as paired when its "pk" key is in the stored
     * set, and in mode 3 also needs a stored password.
     */
    public boolean isPaired(MediaRouter.RouteInfo route) {
        if (!isPairable(route)) {
            throw new IllegalStateException("route not pairable AppleTV");
        }
        String pairingKey = getPairingKey(routeId(route));
        if (pairingKey == null) {
            return false;
        }
        Set m = SettingsStore.getStringSet(getContext(), "PairedAirPlayDevices", null);
        if (m != null && m.contains(pairingKey)) {
            return getPairingMode(route) != 3 || getStoredPassword(routeId(route)) != null;
        }
        return false;
    }

    /**
     * Returns 3 when "pw" is "true" or when bit 128 of "sf" is set, 2 when bit 8 of "sf" is set,
     * and 1 otherwise. Throws IllegalStateException for routes that are not pairable.
     */
    public int getPairingMode(MediaRouter.RouteInfo route) {
        if (isPairable(route)) {
            String propertyString = getServiceInfo(routeId(route)).getPropertyString("pw");
            if (propertyString != null && propertyString.equalsIgnoreCase("true")) {
                return 3;
            }
            String propertyString2 = getServiceInfo(routeId(route)).getPropertyString("sf");
            if (!TextUtils.isEmpty(propertyString2)) {
                // Integer.decode accepts decimal, "0x" hexadecimal and leading-zero octal. For
                // example, "0x88" gives 136, which has bit 128 set, so the mode is 3. A malformed
                // value throws NumberFormatException.
                int intValue = Integer.decode(propertyString2).intValue();
                if ((intValue & 128) != 0) {
                    return 3;
                }
                if ((intValue & 8) != 0) {
                    return 2;
                }
            }
            return 1;
        }
        throw new IllegalStateException("route not pairable AppleTV");
    }

    /**
     * Loads the credentials from the "AirPlayPairInfo" setting, or generates them and saves them
     * on first use, so every pairing uses the same identity.
     */
    public RTSPClient.Credentials getCredentials() {
        if (pairingCredentials == null) {
            Context context = getContext();
            String l = SettingsStore.getString(context, "AirPlayPairInfo", null);
            if (!TextUtils.isEmpty(l)) {
                pairingCredentials = RTSPClient.Credentials.fromString(l);
            } else {
                pairingCredentials = RTSPClient.Credentials.generate();
                SettingsStore.putString(context, "AirPlayPairInfo", pairingCredentials.toString());
            }
        }
        return pairingCredentials;
    }

    /**
     * Runs the SRP handshake with the PIN, then authenticates with the resulting key, and records
     * the result according to the pairing mode. The client must already be in clients, that is,
     * connect() must have completed.
     */
    public ListenableFuture<Void> pairWithPin(MediaRouter.RouteInfo route, final String pin) {
        String routeId = routeId(route);
        final int pairingMode = getPairingMode(route);
        // Taken synchronously, so it throws IllegalStateException when connect() has not finished
        // or the client has already been handed over.
        final RtspStreamClient client = getClient(routeId);
        ListenableFuture<Void> f = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RTSPClient.Credentials credentials = getCredentials();
                byte[] performSrpHandshake = client.performSrpHandshake(credentials, pin);
                client.authenticateWithKeys(credentials, performSrpHandshake);
                String bytesToHex = RTSPClient.bytesToHex(performSrpHandshake);
                // Mode 1 only records the key, mode 2 uses the PIN as the username without storing
                // anything, and mode 3 records the key, stores the PIN as a password and sets it
                // as the username.
                if (pairingMode != 2) {
                    addPairedDevice(bytesToHex);
                } else {
                    client.setUsername(pin);
                }
                if (pairingMode == 3) {
                    storePairingPassword(bytesToHex, pin);
                    client.setUsername(pin);
                }
                return null;
            }
        });
        watchConnection(f, routeId);
        return f;
    }

    /**
     * Sends one keep-alive on the executor, queued behind any pending connect or pairing step. It
     * throws synchronously when the route has no waiting client.
     */
    public ListenableFuture<Void> keepAlive(MediaRouter.RouteInfo route) {
        final RtspStreamClient client = getClient(routeId(route));
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                client.sendKeepAlive();
                return null;
            }
        });
    }

    /**
     * Re-authenticates a paired route with its stored key and, in mode 3, its stored password,
     * then hands the client to the controller.
     */
    public ListenableFuture<Void> authenticate(MediaRouter.RouteInfo route) {
        String routeId = routeId(route);
        final int pairingMode = getPairingMode(route);
        final RtspStreamClient client = getClient(routeId);
        // Converts the advertised "pk" hex key to bytes on the caller's thread. It is the same hex
        // string that pairing stored in the paired set.
        final byte[] hexToBytes = RTSPClient.hexToBytes(getPairingKey(routeId));
        final String storedPassword = pairingMode == 3 ? getStoredPassword(routeId(route)) : null;
        ListenableFuture<Void> f = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    client.authenticateWithKeys(PermissionStore.this.getCredentials(), hexToBytes);
                    if (storedPassword != null) {
                        client.setUsername(storedPassword);
                    }
                    return null;
                } catch (Exception e) {
                    // An AuthRequiredException means the receiver no longer accepts this key. The
                    // key is removed from the paired set, so isPaired reports false and the caller
                    // has to pair again. The exception is still rethrown.
                    if (e instanceof RTSPClient.AuthRequiredException) {
                        removePairedDevice(RTSPClient.bytesToHex(hexToBytes));
                    }
                    throw e;
                }
            }
        });
        watchConnection(f, routeId);
        return f;
    }

    /**
     * Settings key for a route's stored password: the fixed prefix followed by the pairing key.
     */
    public final String passwordKey(String pairingKey) {
        return String.format("AirPlay-pw-%s", pairingKey);
    }

    public final String getStoredPassword(String routeId) {
        String pairingKey = getPairingKey(routeId);
        if (pairingKey == null) {
            return null;
        }
        return SettingsStore.getString(getContext(), passwordKey(pairingKey), null);
    }

    public final void storePairingPassword(String pairingKey, String password) {
        SettingsStore.putString(getContext(), passwordKey(pairingKey), password);
    }

    /**
     * Adds the key to the stored set, writing only when the key is new.
     */
    public final void addPairedDevice(String pairingKey) {
        Context context = getContext();
        // A fresh HashSet is the default when nothing is stored yet, so the first pairing creates
        // the set.
        Set m = SettingsStore.getStringSet(context, "PairedAirPlayDevices", new HashSet());
        if (m.contains(pairingKey)) {
            return;
        }
        m.add(pairingKey);
        SettingsStore.putStringSet(context, "PairedAirPlayDevices", m);
    }

    public final void removePairedDevice(String pairingKey) {
        Context context = getContext();
        Set m = SettingsStore.getStringSet(context, "PairedAirPlayDevices", null);
        if (m != null && m.contains(pairingKey)) {
            m.remove(pairingKey);
            SettingsStore.putStringSet(context, "PairedAirPlayDevices", m);
        }
    }

    /**
     * The route's "pk" property, with an empty value treated as absent so callers only have to
     * check for null.
     */
    public final String getPairingKey(String routeId) {
        String propertyString = getServiceInfo(routeId).getPropertyString("pk");
        return TextUtils.isEmpty(propertyString) ? null : propertyString;
    }

    /**
     * Throws instead of returning null, so every pairing and connect step fails fast for a route
     * that is no longer in serviceInfos, for example after clearStaleRoutes.
     */
    public final ZeroConfBrowser.ServiceInfo getServiceInfo(String routeId) {
        ZeroConfBrowser.ServiceInfo serviceInfo = (ZeroConfBrowser.ServiceInfo) serviceInfos.get(routeId);
        if (serviceInfo != null) {
            return serviceInfo;
        }
        throw new IllegalStateException("no serviceInfo for routeId=" + routeId);
    }

    public final RtspStreamClient getClient(String routeId) {
        RtspStreamClient rtspStreamClient;
        synchronized (clients) {
            rtspStreamClient = (RtspStreamClient) clients.get(routeId);
            if (rtspStreamClient == null) {
                throw new IllegalStateException("no client for routeId=" + routeId);
            }
        }
        return rtspStreamClient;
    }

    public final AirTunesRouteController getController(String routeId) {
        AirTunesRouteController airTunesRouteController = (AirTunesRouteController) controllers.get(routeId);
        if (airTunesRouteController != null) {
            return airTunesRouteController;
        }
        throw new IllegalStateException("no controller for routeId=" + routeId);
    }

    /**
     * Runs on the discovery thread. Message 1 tears down all discovery. Message 2 sets up or
     * rebinds ZeroConf and queues message 3 for one second later. Message 3 starts NSD discovery
     * or restarts it.
     */
    @Override
    public boolean handleMessage(Message message) {
        Context context = getContext();
        int what = message.what;
        if (what != 1) {
            if (what != 2) {
                if (what != 3) {
                    return false;
                }
                try {
                    // With NSD running, each message 3 stops discovery and sets restartPending,
                    // and onDiscoveryStopped then sends message 3 again, which starts discovery.
                    // Together the two messages make one restart.
                    NsdManager nsdManager = this.nsdManager;
                    if (nsdManager != null) {
                        NsdDiscoveryListener listener = discoveryListener;
                        if (listener.restartPending) {
                            listener.restartPending = false;
                            nsdManager.discoverServices("_raop._tcp.", 1, listener);
                        } else {
                            listener.restartPending = true;
                            nsdManager.stopServiceDiscovery(listener);
                        }
                    } else if (nsdManager == null) {
                        // First start, when no manager is held: it fetches the NSD service and
                        // starts both discoveries. The second one is skipped when its listener was
                        // cleared by an earlier match.
                        NsdManager systemService = (NsdManager) getContext().getSystemService("servicediscovery");
                        this.nsdManager = systemService;
                        if (systemService != null) {
                            systemService.discoverServices("_raop._tcp.", 1, discoveryListener);
                            NsdDiscoveryListener amznListener = amznDiscoveryListener;
                            if (amznListener != null) {
                                this.nsdManager.discoverServices("_amzn-wplay._tcp.", 1, amznListener);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.errorWithCause("AirTunesProvider", "NSD refresh error", e);
                }
            } else {
                InetAddress address = ConnectivityUtils.getLocalAddress(context);
                if (jmdns == null) {
                    // The browser is built and given its listener once. Later message 2 calls only
                    // rebind it or restart its queries.
                    jmdns = new ZeroConfBrowser();
                    // A test machine points the mDNS queries at a stand-in responder (host:port).
                    String queryTarget = SettingsStore.getString(context, "MdnsQueryAddress", null);
                    // "MdnsQueryAddress" is split at the last ':' into host and port. A value with
                    // no colon makes lastIndexOf return -1, so substring throws.
                    if (!TextUtils.isEmpty(queryTarget)) {
                        int colon = queryTarget.lastIndexOf(':');
                        jmdns.multicastAddress = new java.net.InetSocketAddress(queryTarget.substring(0, colon),
                                Integer.parseInt(queryTarget.substring(colon + 1)));
                    }
                    jmdns.addListeners(new String[]{"_raop._tcp.local."}, jmdnsListener);
                }
                // Rebinds when the local address has changed (a null address passes through to
                // bind), and otherwise restarts the queries on the existing binding.
                if (!jmdns.isBoundTo(address)) {
                    jmdns.bind(address);
                } else if (address != null) {
                    jmdns.startQueryThread();
                }
                // NSD is started or restarted one second after ZeroConf.
                handler.sendEmptyMessageDelayed(3, 1000L);
            }
        } else {
            // Teardown: it unbinds and drops the browser, stops both NSD discoveries while logging
            // any failure, and empties the resolve queue.
            ZeroConfBrowser discovery = jmdns;
            if (discovery != null) {
                discovery.removeAllListeners();
                jmdns.bind(null);
                jmdns = null;
            }
            NsdManager nsdManager = this.nsdManager;
            if (nsdManager != null) {
                try {
                    nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (Exception e) {
                    Logger.errorWithCause("AirTunesProvider", "NSD stop error", e);
                }
                NsdDiscoveryListener amznListener = amznDiscoveryListener;
                if (amznListener != null) {
                    try {
                        this.nsdManager.stopServiceDiscovery(amznListener);
                    } catch (Exception e) {
                        Logger.errorWithCause("AirTunesProvider", "nsd stop error", e);
                    }
                }
                // Pending NSD records are dropped with the manager. A resolve callback that is
                // already running can still call resolveNext, which then finds the list empty.
                synchronized (pendingServices) {
                    pendingServices.clear();
                }
                this.nsdManager = null;
            }
            if (jmdnsRegistered) {
                JmdnsManager.getInstance(context).removeServiceListener("_raop._tcp.local.", jmdnsServiceListener);
                jmdnsRegistered = false;
            }
            // Posted to getHandler() so routes are cleared on the same thread that adds them in
            // onServiceFound.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PermissionStore.this.clearStaleRoutes();
                }
            });
        }
        return true;
    }

    /**
     * Reuses an existing controller for the id, so a repeated call does not replace the
     * controller, or the player and client it holds.
     */
    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        AirTunesRouteController controller = (AirTunesRouteController) controllers.get(routeId);
        if (controller == null) {
            controller = new AirTunesRouteController(getContext(), routeId);
            controllers.put(routeId, controller);
        }
        return controller;
    }

    /**
     * Clears every queued or delayed discovery message first, so only the outcome of the latest
     * request runs.
     */
    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        handler.removeCallbacksAndMessages(null);
        if (request == null) {
            handler.sendEmptyMessage(1);
            return;
        }
        // On a first start (no browser yet), routes left from another provider's selection are
        // dropped before discovery begins.
        if (jmdns == null) {
            clearStaleRoutes();
        }
        // The first start always sends 2. Later requests send it again only when request.isActiveScan() is true.
        if (jmdns == null || request.isActiveScan()) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * ExoPlayer audio sink that does not write to an AudioTrack. It takes 16-bit 44100 Hz PCM,
     * runs it through the processors, hands the output to RaopClient.feedAudio, and works out the
     * playback position from how much the client has accepted. ExoPlayer calls it on one thread.
     * handleBuffer returns false until a buffer is fully taken, and the same buffer must then be
     * passed again.
     */
    public static class AirTunesAudioSink implements AudioSink {
        public final RaopClient raopClient;
        /**
         * Input bytes accepted since the last flush. Divided by the input frame size, it gives the
         * frame count used for the discontinuity check.
         */
        public long bytesWritten;
        public boolean drained;
        public boolean skipSilence;
        public boolean started;
        public ByteBuffer inputBuffer;
        public ByteBuffer writingBuffer;
        public SinkConfiguration pendingConfig;
        public SinkConfiguration currentConfig;
        public long startMediaTimeUs;
        public boolean startPending;
        public long streamOffsetUs;
        public boolean offsetPending;
        /**
         * Despite its name, it adds up the bytes that feedAudio accepted. getWrittenDurationUs
         * divides by the output frame size to get frames.
         */
        public long framesWritten;
        public final TrimmingAudioProcessor skipProcessor;
        public final AudioProcessorChain pipeline;
        public final ImmutableList<AudioProcessor> audioProcessors;
        public AudioProcessingPipeline audioProcessorChain;
        public AudioSink.Listener audioSinkListener;
        /**
         * Position checkpoints, each mapping a media time to an output duration. getOutputPosition
         * pops a checkpoint once the written output has reached its output time.
         */
        public final ArrayDeque pendingPositions;
        public PlaybackParameters playbackParameters;
        public MediaPositionParameters currentPosition;
        public MediaPositionParameters pendingPosition;
        public boolean discontinuityPending;
        public long lastFrameCount;
        public Handler delayHandler;
        /**
         * Time dropped by silence skipping that has not yet been reported to the listener.
         */
        public long accumulatedDelayUs;
        public long positionBase;
        public AudioAttributes audioAttributes = AudioAttributes.DEFAULT;

        /**
         * The fixed processors, 16-bit conversion then trimming, run before the chain's own
         * processors, which hold the optional sound processor when one is given.
         */
        public AirTunesAudioSink(RaopClient raopClient, AudioProcessor soundProcessor) {
            this.raopClient = raopClient;
            this.skipProcessor = new TrimmingAudioProcessor();
            // Trimming sits after the 16-bit conversion, so its frame counts are in 16-bit frames.
            this.audioProcessors = ImmutableList.<AudioProcessor>of(new ToInt16PcmAudioProcessor(),
                    skipProcessor);
            AudioProcessor[] audioProcessors = soundProcessor != null ? new AudioProcessor[]{soundProcessor} : new AudioProcessor[0];
            this.pipeline = new DefaultAudioSink.DefaultAudioProcessorChain(audioProcessors);
            PlaybackParameters defaultParameters = PlaybackParameters.DEFAULT;
            this.currentPosition = new MediaPositionParameters(defaultParameters, 0, 0);
            this.playbackParameters = defaultParameters;
            this.skipSilence = false;
            this.pendingPositions = new ArrayDeque();
        }

        @Override
        public boolean supportsFormat(Format format) { return getFormatSupport(format) != 0; }
        @Override
        public void enableTunnelingV21() { }
        /**
         * When started, this resets position and queue state, and asks the receiver to restart
         * unless the stream had already ended. Any pending config takes effect here, because the
         * chain has just been flushed.
         */
        @Override
        public void flush() {
            if (started) {
                boolean c = isEnded();
                resetState();
                // isEnded() is read before resetState() clears drained. For example, a seek during
                // playback restarts the receiver, while a flush after a full drain does not.
                if (!c) {
                    Logger.info("AirTunesProvider", "FLUSHING HELPER");
                    raopClient.restartPlayback();
                }
                if (pendingConfig != null) {
                    currentConfig = pendingConfig;
                    pendingConfig = null;
                }
                started = false;
            }
            lastFrameCount = 0L;
            accumulatedDelayUs = 0L;
            if (delayHandler != null) {
                ((Handler) Preconditions.checkNotNull(delayHandler)).removeCallbacksAndMessages(null);
            }
        }

        /**
         * Flushes first, then resets each fixed processor and the active chain, so the next
         * configure starts from clean processor state.
         */
        @Override
        public void reset() {
            flush();
            Iterator iterator = audioProcessors.iterator();
            while (iterator.hasNext()) {
                ((AudioProcessor) iterator.next()).reset();
            }
            AudioProcessingPipeline chain = audioProcessorChain;
            if (chain != null) {
                chain.reset();
            }
        }

        @Override
        public boolean isEnded() {
            // Counts as finished when never started, or when playToEndOfStream() has drained the chain and
            // raopClient reports no pending data.
            return !started || (drained && !hasPendingData());
        }

        /**
         * Takes one decoded buffer. Pending config changes, checkpoints and discontinuities are
         * applied only after the chain has drained, so audio written under the old settings gets
         * the old timing.
         */
        @Override
        public boolean handleBuffer(ByteBuffer byteBuffer, long timeUs, int i) {
            // A partly consumed buffer must come back as the same object, since inputBuffer still
            // points at it.
            Preconditions.checkArgument(this.inputBuffer == null || byteBuffer == this.inputBuffer);
            // A config queued while playing waits until the chain has drained. Returning false
            // makes the renderer retry the same buffer later.
            if (pendingConfig != null) {
                if (!drainInput()) {
                    return false;
                }
                currentConfig = pendingConfig;
                pendingConfig = null;
                appendConfig(timeUs);
            }
            if (!started) {
                started = true;
                startPending = true;
            }
            if (startPending) {
                // The first buffer fixes the media time that the written-frame count is measured
                // from. A negative first time, such as an encoder-delay timestamp, is clamped to
                // 0.
                startMediaTimeUs = Math.max(0L, timeUs);
                discontinuityPending = false;
                startPending = false;
                appendConfig(timeUs);
            }
            if (this.inputBuffer == null) {
                Preconditions.checkArgument(byteBuffer.order() == ByteOrder.LITTLE_ENDIAN);
                // An empty buffer counts as consumed without changing any state.
                if (!byteBuffer.hasRemaining()) {
                    return true;
                }
                if (pendingPosition != null) {
                    if (!drainInput()) {
                        return false;
                    }
                    appendConfig(timeUs);
                    pendingPosition = null;
                }
                // Expected time of this buffer: the start time plus the duration of the input
                // frames so far, less the frames the trimmer dropped. For example, 352800 bytes of
                // 4-byte frames gives 88200 frames, which is two seconds after the start at 44100
                // Hz.
                long expectedTimeUs = startMediaTimeUs + currentConfig.inputFramesToDurationUs(getBytesDurationUs() - skipProcessor.getTrimmedFrameCount());
                // Jumps larger than 200000 us are reported. For example, an expected 2.0 s against
                // an actual 2.5 s is reported, while 2.15 s is not.
                if (!discontinuityPending && Math.abs(expectedTimeUs - timeUs) > 200000L) {
                    AudioSink.Listener bVar = audioSinkListener;
                    if (bVar != null) {
                        bVar.onAudioSinkError(new AudioSink.UnexpectedDiscontinuityException(timeUs, expectedTimeUs));
                    }
                    discontinuityPending = true;
                }
                // Also reached after handleDiscontinuity() forces a discontinuity; in that case the shift is applied
                // without a report.
                if (discontinuityPending) {
                    if (!drainInput()) {
                        return false;
                    }
                    // Shifts the start time so the expected time matches the actual time. In the
                    // 2.5 s example the start moves forward by 500000 us, and a new checkpoint is
                    // added.
                    long timeUsDelta = timeUs - expectedTimeUs;
                    startMediaTimeUs += timeUsDelta;
                    discontinuityPending = false;
                    appendConfig(timeUs);
                    AudioSink.Listener bVar2 = audioSinkListener;
                    if (bVar2 != null && timeUsDelta != 0L) {
                        bVar2.onPositionDiscontinuity();
                    }
                }
                // Counted once per new buffer, when it is accepted as inputBuffer, not on each
                // retry.
                bytesWritten += byteBuffer.remaining();
                inputBuffer = byteBuffer;
            }
            writeAvailable(timeUs);
            // The receiver did not take everything, so the buffer stays pending and the renderer
            // passes it again.
            if (inputBuffer.hasRemaining()) {
                return false;
            }
            inputBuffer = null;
            return true;
        }

        /**
         * Forgets all written data and checkpoints, and puts the active chain back to the current
         * config's chain, flushed.
         */
        private void resetState() {
            bytesWritten = 0L;
            positionBase = 0L;
            framesWritten = 0L;
            currentPosition = new MediaPositionParameters(playbackParameters, 0L, 0L);
            startMediaTimeUs = 0L;
            pendingPosition = null;
            pendingPositions.clear();
            inputBuffer = null;
            writingBuffer = null;
            drained = false;
            skipProcessor.resetTrimmedFrameCount();
            flushChain();
        }

        /**
         * Pushes everything still in the pipeline out to the receiver. It returns true only when
         * nothing is left, either no leftover output when the chain is pass-through, or the chain
         * has ended and writingBuffer is empty.
         */
        private boolean drainInput() {
            boolean allow = true;
            // A pass-through chain holds no audio, so only a partly written buffer can be left
            // over.
            if (!audioProcessorChain.isOperational()) {
                ByteBuffer outputBuffer = writingBuffer;
                if (outputBuffer == null) {
                    return true;
                }
                writeBuffer(outputBuffer, Long.MIN_VALUE);
                return writingBuffer == null;
            }
            // End of stream is queued on each call. The caller retries until the chain reports
            // ended and all its output has been written.
            audioProcessorChain.queueEndOfStream();
            writeAvailable(Long.MIN_VALUE);
            if (!audioProcessorChain.isEnded()) {
                return false;
            }
            ByteBuffer byteBuffer = writingBuffer;
            if (byteBuffer != null && byteBuffer.hasRemaining()) {
                allow = false;
            }
            return allow;
        }

        /**
         * Returns a frame count, not microseconds, as its caller uses it.
         */
        private long getBytesDurationUs() {
            return bytesWritten / currentConfig.inputPcmFrameSize;
        }

        private void setPlaybackParametersInternal(PlaybackParameters playbackParameters) {
            // Both times are unset. While started, the entry waits in pendingPosition
            // until a later drainInput() call has drained the chain and queued it.
            MediaPositionParameters currentPositionInfo = new MediaPositionParameters(playbackParameters, C.TIME_UNSET, C.TIME_UNSET);
            if(started) {
                pendingPosition = currentPositionInfo;
            } else {
                currentPosition = currentPositionInfo;
            }
        }

        /**
         * Media position of the audio handed to the receiver, adjusted by checkpoints, speed and
         * skipped silence.
         */
        @Override
        public long getCurrentPositionUs(boolean sourceEnded) {
            if (started && !startPending) {
                return accumulatePosition(getOutputPosition(currentConfig.framesToDurationUs(getWrittenDurationUs())));
            }
            // Long.MIN_VALUE tells ExoPlayer the position is not set yet, which is the case before
            // the first buffer or while a restart is pending.
            return Long.MIN_VALUE;
        }

        /**
         * Rounds up, so a trailing partial frame counts as a whole frame. For example, 17641 bytes
         * of 4-byte frames gives 4411.
         */
        private long getWrittenDurationUs() {
            return Util.ceilDivide(framesWritten, (long) currentConfig.outputPcmFrameSize);
        }

        /**
         * Converts output duration to media time using the checkpoint in effect. Checkpoints whose
         * output time has been reached are applied first, in order.
         */
        private long getOutputPosition(long sourcePositionUs) {
            while (!pendingPositions.isEmpty() && sourcePositionUs >= ((MediaPositionParameters) pendingPositions.getFirst()).audioTrackPositionUs) {
                currentPosition = (MediaPositionParameters) pendingPositions.remove();
            }
            MediaPositionParameters currentPositionInfo = currentPosition;
            long playoutDurationSinceLastConfigUs = sourcePositionUs - currentPositionInfo.audioTrackPositionUs;
            // At default speed, media time advances one to one with output. For example, a
            // checkpoint at media 3 s and output 1 s maps output 1.5 s to media 3.5 s.
            if (currentPositionInfo.playbackParameters.equals(PlaybackParameters.DEFAULT)) {
                return currentPosition.mediaTimeUs + playoutDurationSinceLastConfigUs;
            }
            if (pendingPositions.isEmpty()) {
                return currentPosition.mediaTimeUs + pipeline.getMediaDuration(playoutDurationSinceLastConfigUs);
            }
            MediaPositionParameters nextPositionInfo = (MediaPositionParameters) pendingPositions.getFirst();
            // With another checkpoint ahead, it works backward from that checkpoint's media time
            // at the current speed, so the position lines up exactly when the checkpoint takes
            // effect.
            return nextPositionInfo.mediaTimeUs - Util.getMediaDurationForPlayoutDuration(nextPositionInfo.audioTrackPositionUs - sourcePositionUs, currentPosition.playbackParameters.speed);
        }

        @Override
        public void pause() {

        }

        /**
         * Adds the duration of output frames removed by silence skipping, so skipped silence still
         * moves the position forward. New skips also feed the delayed report.
         */
        private long accumulatePosition(long outputPositionUs) {
            long processedFrameCount = pipeline.getSkippedOutputFrameCount();
            long processedDurationUs = currentConfig.framesToDurationUs(processedFrameCount);
            long result = outputPositionUs + processedDurationUs;
            if (processedFrameCount > lastFrameCount) {
                // There was a change in the processed frame count.
                long delayUs = currentConfig.framesToDurationUs(processedFrameCount - lastFrameCount);
                lastFrameCount = processedFrameCount;
                scheduleDelayCheck(delayUs);
            }
            return result;
        }

        /**
         * Adds to the unreported total and restarts a 100 ms timer on the calling thread's looper,
         * so a series of quick skips is checked once, after it ends.
         */
        private void scheduleDelayCheck(long additionalDelayUs) {
            accumulatedDelayUs += additionalDelayUs;
            if (delayHandler == null) {
                delayHandler = new Handler(Looper.myLooper());
            }
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler.postDelayed(this::checkDelay, 100);
        }

        /**
         * Reports only once the skipped total reaches 300000 us, then starts a new total. For
         * example, skips of 0.2 s and 0.15 s add up to one report, while a single 0.2 s skip waits
         * for more.
         */
        private void checkDelay() {
            if (accumulatedDelayUs >= 300000) {
                audioSinkListener.onSilenceSkipped();
                accumulatedDelayUs = 0;
            }
        }

        @Override
        public PlaybackParameters getPlaybackParameters() {
            return playbackParameters;
        }

        /**
         * Stores speed and pitch clamped to 0.1 to 8. For example, a speed of 10 becomes 8.
         */
        @Override
        public void setPlaybackParameters(PlaybackParameters playbackParameters) {
            this.playbackParameters = new PlaybackParameters(Util.constrainValue(playbackParameters.speed, 0.1f, 8f),
                    Util.constrainValue(playbackParameters.pitch, 0.1f, 8f));
            setPlaybackParametersInternal(playbackParameters);
        }

        @Override
        public void setVolume(float volume) {

        }

        @Override
        public void play() {

        }

        /**
         * Drains the remaining audio into the receiver. It can be called repeatedly until
         * drainInput succeeds, and after that isEnded waits only on the receiver's buffer.
         */
        @Override
        public void playToEndOfStream() {
            if (!drained && started && drainInput()) {
                drained = true;
            }
        }

        /**
         * The receiver's own buffer counts as pending, so the end of the stream is reported only
         * after the client has sent what it holds.
         */
        @Override
        public boolean hasPendingData() {
            return raopClient.hasBufferedAudio();
        }

        /**
         * The change takes effect at the next checkpoint, where appendConfig passes it to the
         * chain.
         */
        @Override
        public void setSkipSilenceEnabled(boolean skipSilence) {
            this.skipSilence = skipSilence;
            setPlaybackParametersInternal(playbackParameters);
        }

        @Override
        public void setAudioSessionId(int session) {

        }

        @Override
        public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {

        }

        @Override
        public void setListener(AudioSink.Listener listener) {
            audioSinkListener = listener;
        }

        /**
         * Makes the next handleBuffer take the discontinuity path, as described there.
         */
        @Override
        public void handleDiscontinuity() {
            discontinuityPending = true;
        }

        @Override
        public void disableTunneling() {

        }

        @Override
        public void setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }

        @Override
        public AudioAttributes getAudioAttributes() {
            return audioAttributes;
        }

        @Override
        public boolean getSkipSilenceEnabled() {
            return skipSilence;
        }

        /**
         * Accepts only 16-bit PCM at 44100 Hz; play() builds its codec factory with 44100 as well.
         * While started, the new config waits in pendingConfig until drainInput() drains the chain or
         * flush() runs.
         */
        @Override
        public void configure(Format inputFormat, int specifiedBufferSize,
                              int[] outputChannels) throws AudioSink.ConfigurationException {
            // Guava checkArgument throws IllegalArgumentException for any other encoding or rate,
            // not ConfigurationException.
            Preconditions.checkArgument(inputFormat.pcmEncoding == 2);
            Preconditions.checkArgument(inputFormat.sampleRate == 44100);

            int inputFrameSize = Util.getPcmFrameSize(inputFormat.pcmEncoding, inputFormat.channelCount);
            SinkConfiguration configuration;
            // The chain order is the fixed processors first, then the processors of the chain
            // built in the constructor.
            ImmutableList.Builder<AudioProcessor> b1 = new ImmutableList.Builder<AudioProcessor>();
            b1.addAll(audioProcessors);
            b1.add(pipeline.getAudioProcessors());
            AudioProcessingPipeline newAudioProcessorChain = new AudioProcessingPipeline(b1.build());
            // When equals() matches, the existing chain object is kept, so unchanged settings do
            // not swap in a new, unconfigured chain.
            if (newAudioProcessorChain.equals(audioProcessorChain)) {
                newAudioProcessorChain = audioProcessorChain;
            }

            // Encoder delay and padding from the format tell the trimmer how many frames to drop
            // at the start and end of the stream.
            skipProcessor.setTrimFrameCount(inputFormat.encoderDelay, inputFormat.encoderPadding);

            AudioProcessor.AudioFormat inputAudioFormat = new AudioProcessor.AudioFormat(inputFormat);
            AudioProcessor.AudioFormat outputFormat;
            try {
                outputFormat = newAudioProcessorChain.configure(inputAudioFormat);
            } catch (AudioProcessor.UnhandledAudioFormatException e) {
                throw new AudioSink.ConfigurationException(e, inputFormat);
            }

            int outputEncoding = outputFormat.encoding;
            int outputSampleRate = outputFormat.sampleRate;
            int outputChannelConfig = Util.getAudioTrackChannelConfig(outputFormat.channelCount);
            int outputFrameSize = Util.getPcmFrameSize(outputEncoding, outputFormat.channelCount);

            configuration = new SinkConfiguration(
                    inputFormat,
                    inputFrameSize,
                    0,
                    outputFrameSize,
                    outputSampleRate,
                    outputChannelConfig,
                    outputEncoding,
                    0,
                    newAudioProcessorChain,
                    false,
                    false,
                    false);

            // While playing, the new config waits until handleBuffer has drained the old chain or
            // flush() runs.
            if (started) {
                pendingConfig = configuration;
            } else {
                currentConfig = configuration;
            }
        }

        @Override
        public int getFormatSupport(Format format) {
            // Supports only "audio/raw". Returns 2 for 16-bit PCM, 1 for other linear PCM encodings,
            // and 0 otherwise. supportsFormat() treats any non-zero result as supported.
            if ("audio/raw".equals(format.sampleMimeType)) {
                if (!Util.isEncodingLinearPcm(format.pcmEncoding)) {
                    Logger.debug("AirTunesProvider", "Invalid PCM encoding: " + format.pcmEncoding);
                    return 0;
                }
                return format.pcmEncoding == 2 ? 2 : 1;
            }
            return 0;
        }

        /**
         * Gives the receiver the position relative to the current stream's offset. For example, an
         * offset of 1000000000000 and a reset to 1000005000000 gives 5000000. The flag is false
         * only on the first reset after a stream change.
         */
        public final void resetPosition(long positionUs, boolean z) {
            raopClient.updatePosition(positionUs - streamOffsetUs, !offsetPending);
            offsetPending = false;
        }

        /**
         * Keeps the renderer offset for resetPosition, and marks that the next reset is the first
         * one for this stream.
         */
        public final void onStreamChanged(Format[] formats, long offsetUs, long shift, MediaSource.MediaPeriodId mediaPeriodId) {
            streamOffsetUs = shift;
            offsetPending = true;
        }

        /**
         * Adds a checkpoint that maps this presentation time, clamped to 0 or more, to the output
         * duration written so far, after the chain has applied its speed and silence settings. It
         * then resets the active chain to the current config.
         */
        private void appendConfig(long presentationTimeUs) {
            playbackParameters = pipeline.applyPlaybackParameters(playbackParameters);
            skipSilence = pipeline.applySkipSilenceEnabled(skipSilence);
            pendingPositions.add(
                    new MediaPositionParameters(
                            playbackParameters,
                            Math.max(0, presentationTimeUs),
                            currentConfig.framesToDurationUs(getWrittenDurationUs())));
            flushChain();
            if (audioSinkListener != null) {
                audioSinkListener.onSkipSilenceEnabledChanged(skipSilence);
            }
        }

        /**
         * Makes the current config's chain the active one and flushes it, so no audio from before
         * the change leaks through.
         */
        private void flushChain() {
            audioProcessorChain = currentConfig.audioProcessingPipeline;
            audioProcessorChain.flush();
        }

        /**
         * Moves data from inputBuffer through the chain to the receiver until the receiver refuses
         * more or the input runs out.
         */
        private void writeAvailable(long avSyncPresentationTimeUs) {
            if (!audioProcessorChain.isOperational()) {
                writeBuffer(
                        inputBuffer != null ? inputBuffer : AudioProcessor.EMPTY_BUFFER, avSyncPresentationTimeUs);
                return;
            }
            // Output is written before more input is queued, so no output builds up inside the
            // chain. A partial write stops the loop, leaving the rest for the next call.
            while (!audioProcessorChain.isEnded()) {
                for (ByteBuffer b1 = audioProcessorChain.getOutput(); b1.hasRemaining(); b1 = audioProcessorChain.getOutput()) {
                    writeBuffer(b1, avSyncPresentationTimeUs);
                    if (b1.hasRemaining()) {
                        return;
                    }
                }
                if (inputBuffer == null || !inputBuffer.hasRemaining()) {
                    return;
                }
                audioProcessorChain.queueInput(inputBuffer);
            }
        }

        /**
         * Passes as much of the buffer as the receiver takes. What is left stays in writingBuffer,
         * and the next call must pass the same buffer.
         */
        private void writeBuffer(ByteBuffer buffer, long avSyncPresentationTimeUs) {
            if (!buffer.hasRemaining()) {
                return;
            }
            if (writingBuffer != null) {
                Preconditions.checkArgument(writingBuffer == buffer);
            } else {
                writingBuffer = buffer;
            }
            int remaining = buffer.remaining();
            int bytesWritten = raopClient.feedAudio(buffer);
            framesWritten += bytesWritten;
            // Cleared only when the whole buffer is taken. A partial write keeps it, so drainInput
            // keeps retrying.
            if (bytesWritten == remaining) {
                writingBuffer = null;
            }
        }
    }

    /**
     * Codec-based audio renderer that also passes position resets and stream offsets to
     * AirTunesAudioSink, so the receiver's position follows seeks and period changes.
     */
    public static class AirTunesAudioRenderer extends MediaCodecAudioRenderer {
        // The sink handed to the library renderer, whose own field for it is private.
        public final AudioSink airTunesSink;


        public AirTunesAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
                                     MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
                                     AudioRendererEventListener eventListener, AudioSink audioSink) {
            super(context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback,
                    eventHandler, eventListener, audioSink);
            this.airTunesSink = audioSink;
        }

        // Raw PCM goes through the (raw) codec as well: the 44100 codec factory gives the sink its one rate.
        @Override
        protected boolean shouldUseBypass(Format format) {
            return false;
        }

        /**
         * The sink is told first, so the receiver's position is updated before the base renderer
         * flushes the sink.
         */
        @Override
        public void onPositionReset(long positionUs, boolean z) throws ExoPlaybackException {
            (((PermissionStore.AirTunesAudioSink)airTunesSink)).resetPosition(positionUs, z);
            super.onPositionReset(positionUs, z);
        }

        /**
         * The sink gets the new offset before the base renderer handles the stream change, so the
         * next position reset uses it.
         */
        @Override
        public void onStreamChanged(Format[] formats, long offsetUs, long shift, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
            (((PermissionStore.AirTunesAudioSink)airTunesSink)).onStreamChanged(formats, offsetUs, shift, mediaPeriodId);
            super.onStreamChanged(formats, offsetUs, shift, mediaPeriodId);
        }
    }
}
