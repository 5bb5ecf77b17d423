/*
 * Answers a media browser request with the sync accounts that the shared CloudPlayer.CloudLoader
 * loads for the player's context, sending that list unchanged and without switching dispatcher.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.CoroutineScope

class CloudAccountSyncLoader(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
                             private val cloudPlayer: CloudPlayer
) {

    private val cloudLoader = CloudPlayer.CloudLoader
    suspend fun runSuspend(scope: CoroutineScope) {
        result.sendResult(cloudLoader.loadSyncAccounts(cloudPlayer.context))
    }
}
