/*
 * Handles the reply to the "GetBinder" command that MediaSessionConnection sends once its browser
 * connects. When the reply bundle holds a binder under the key "Binder", it stores the
 * AudioPlayerService on the connection. It then fills the playback-state and metadata LiveData
 * from the current controller, and only then posts true to the connected state.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.BundleCompat;
import androidx.lifecycle.MutableLiveData;

public final class BinderReceiver extends ResultReceiver {
    public final MediaSessionConnection connection;

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A null bundle or a missing binder changes nothing, so the connected state keeps its last
        // value.
        if(resultData != null) {
            IBinder binder = BundleCompat.getBinder(resultData, "Binder");
            if(binder != null) {
                // The cast assumes the binder is the service's LocalBinder. Any other binder type
                // throws here.
                MediaSessionConnection.setService(this.connection, ((AudioPlayerService.LocalBinder)binder).getService());
                MutableLiveData<PlaybackStateCompat> playbackState = this.connection.getPlaybackState();
                MediaControllerCompat controller = this.connection.getController();
                playbackState.postValue(controller != null ? controller.getPlaybackState() : null);
                MutableLiveData<MediaMetadataCompat> metadata = this.connection.getMetadata();
                MediaControllerCompat metadataController = this.connection.getController();
                metadata.postValue(metadataController != null ? metadataController.getMetadata() : null);
                this.connection.getConnectedState().postValue(true);
            }
        }

    }

    public BinderReceiver(MediaSessionConnection connection, Handler handler) {
        super(handler);
        this.connection = connection;
    }
}
