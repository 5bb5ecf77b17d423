/*
 * Keeps one process-wide link to AudioPlayerService through a MediaBrowserCompat. The browser
 * connects as soon as the instance is built. The connection callback then creates a
 * MediaControllerCompat and asks the service for its local binder, which BinderReceiver stores.
 * ControllerCallback forwards playback-state and metadata changes into LiveData fields that UI
 * code observes. On suspension or session loss the controller and service are cleared. The
 * connection is rebuilt either at once or on the next Companion.getInstance call, depending on
 * whether the connected state has observers.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

import androidx.lifecycle.MutableLiveData;

import unnamed.Logger;

public final class MediaSessionConnection {
    /**
     * The only path that creates the shared instance. It locks on this object.
     */
    public static final Companion Companion = new Companion();
    public final MediaBrowserCompat browser;
    public final BrowserConnectionCallback callback;
    /**
     * Null until onConnected runs, and reset to null when the connection is suspended.
     */
    public MediaControllerCompat controller;
    /**
     * Filled in by BinderReceiver after the binder reply arrives, and cleared on suspension.
     */
    public AudioPlayerService service;
    public final MutableLiveData<PlaybackStateCompat> playbackState;
    public final MutableLiveData<MediaMetadataCompat> metadata;
    /**
     * Despite its name, it is set to true only when a suspension happens with no observers.
     * Companion.getInstance clears it and reconnects, so true means a reconnect is still owed.
     */
    public volatile boolean connected;
    /**
     * Starts false. Only BinderReceiver posts true, after the service is known, and failure or
     * suspension posts false.
     */
    public final MutableLiveData<Boolean> connectedState;
    /**
     * Volatile so readers outside the Companion lock see a fully published instance.
     */
    public static volatile MediaSessionConnection instance;

    public static final MediaBrowserCompat getBrowser(MediaSessionConnection connection) {
       return connection.browser;
    }

    public final MutableLiveData<MediaMetadataCompat> getMetadata() {
        return this.metadata;
    }

    public static final MediaSessionConnection getInstance() {
       return instance;
    }

    public static final BrowserConnectionCallback getCallback(MediaSessionConnection connection) {
       return connection.callback;
    }

    public static final boolean isConnected(MediaSessionConnection connection) {
       return connection.connected;
    }

    public static final void setInstance(MediaSessionConnection instance) {
       MediaSessionConnection.instance = instance;
    }

    public final MediaControllerCompat getController() {
        return this.controller;
    }

    public static final void setController(MediaSessionConnection connection, MediaControllerCompat controller) {
       connection.controller = controller;
    }

    public final AudioPlayerService getService() {
        return this.service;
    }

    public static final void setService(MediaSessionConnection connection, AudioPlayerService service) {
       connection.service = service;
    }

    public static final void setConnected(MediaSessionConnection connection, boolean connected) {
       connection.connected = connected;
    }

    public final MutableLiveData<PlaybackStateCompat> getPlaybackState() {
        return this.playbackState;
    }

    /**
     * Returns null before the first connect and after a suspension, so callers must check before
     * sending commands.
     */
    public final MediaControllerCompat.TransportControls getTransportControls() {
        return this.controller != null?this.controller.getTransportControls():null;
    }

   /**
    * Callers outside this class are expected to go through Companion.getInstance, which passes the
    * application context so the browser does not hold an activity.
    */
   public MediaSessionConnection(Context context) {
        this.playbackState = new MutableLiveData<>();
        this.metadata = new MutableLiveData<>();
        this.connectedState = new MutableLiveData<>();
        this.connectedState.postValue(false);
        this.callback = new BrowserConnectionCallback(context);
        // The callback must exist before the browser, because the browser takes it at
        // construction. connect() then starts the asynchronous bind that leads to onConnected.
        MediaBrowserCompat mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, AudioPlayerService.class), this.callback, null);
        mediaBrowser.connect();
        this.browser = mediaBrowser;
    }

    public final MutableLiveData<Boolean> getConnectedState() {
        return this.connectedState;
    }

    public static final class Companion {
        /**
         * On the first call it builds the instance. On later calls it reconnects only if a
         * suspension deferred the reconnect. It clears the flag first so the reconnect happens
         * once. Example: a suspend with no observers sets the flag to true, and the next call here
         * resets it to false and runs disconnect then connect.
         */
        public final MediaSessionConnection getInstance(Context context) {
            MediaSessionConnection connection;
            synchronized (this) {
                if(MediaSessionConnection.getInstance() == null) {
                    Context applicationContext = context.getApplicationContext();
                    MediaSessionConnection.setInstance(new MediaSessionConnection(applicationContext));
                } else {
                    MediaSessionConnection existing = MediaSessionConnection.getInstance();
                    // a reconnect was deferred when the connection got suspended
                    if(MediaSessionConnection.isConnected(existing)) {
                        MediaSessionConnection.setConnected(MediaSessionConnection.getInstance(), false);
                        MediaSessionConnection.getBrowser(MediaSessionConnection.getInstance()).disconnect();
                        MediaSessionConnection.getBrowser(MediaSessionConnection.getInstance()).connect();
                    }
                }

                connection = MediaSessionConnection.getInstance();
            }

            return connection;
        }

        public Companion() {
        }
    }

    /**
     * Drives the connect, bind and reconnect cycle for the owning connection.
     */
    public final class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        public final Context context;

        @Override
        public void onConnected() {
            MediaSessionConnection connection = MediaSessionConnection.this;
            // The controller is built from the browser's session token, so this only works after
            // the browser reports it is connected.
            MediaControllerCompat mediaController = new MediaControllerCompat(this.context, MediaSessionConnection.getBrowser(MediaSessionConnection.this).getSessionToken());
            mediaController.registerCallback(MediaSessionConnection.this.new ControllerCallback());
            MediaSessionConnection.setController(connection, mediaController);
            MediaControllerCompat currentController = MediaSessionConnection.this.getController();
            if(currentController != null) {
                // The handler binds to the calling thread's looper, and BinderReceiver results are
                // delivered on it.
                Handler handler = new Handler();
                // ask the service for its local binder
                currentController.sendCommand("GetBinder", null, new BinderReceiver(MediaSessionConnection.this, handler));
            }
        }

        @Override
        public void onConnectionFailed() {
            Logger.log("MediaSessionConnection", "onConnectionFailed");
            // Only the state is reset here. No retry is attempted.
            MediaSessionConnection.this.getConnectedState().postValue(false);
        }

        @Override
        public void onConnectionSuspended() {
            Logger.log("MediaSessionConnection", "onConnectionSuspended");
            // Clearing these makes getTransportControls and getService return null until the next
            // successful bind.
            MediaSessionConnection.setController(MediaSessionConnection.this, null);
            MediaSessionConnection.setService(MediaSessionConnection.this, null);
            MediaSessionConnection.this.getConnectedState().postValue(false);
            // With observers present, the browser is disconnected and reconnected at once, so the
            // UI gets a fresh controller without another getInstance call.
            if(MediaSessionConnection.this.getConnectedState().hasObservers()) {
                MediaSessionConnection.getBrowser(MediaSessionConnection.this).disconnect();
                MediaSessionConnection.getBrowser(MediaSessionConnection.this).connect();
            } else {
                // reconnect on the next getInstance() call
                MediaSessionConnection.setConnected(MediaSessionConnection.this, true);
            }
        }

        public BrowserConnectionCallback(Context context) {
            super();
            this.context = context;
        }
    }

    public final class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onSessionDestroyed() {
            Logger.log("MediaSessionConnection", "onSessionDestroyed");
            // A destroyed session is handled the same way as a suspended connection.
            MediaSessionConnection.getCallback(MediaSessionConnection.this).onConnectionSuspended();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // postValue is used because these callbacks may arrive off the main thread. Only the
            // latest value is delivered if several are posted before the main thread runs.
            MediaSessionConnection.this.getPlaybackState().postValue(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaSessionConnection.this.getMetadata().postValue(metadata);
        }

        @Override
        public void onQueueChanged(List queue) {
        }
    }
}
