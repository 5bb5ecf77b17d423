/*
 * Answers a media browser request with the account list: runSuspend asks the shared
 * CloudPlayer.CloudLoader for accounts using the player's context and sends them unchanged,
 * without switching dispatcher.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.CoroutineScope

class CloudAccountLoader(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
                         private val cloudPlayer: CloudPlayer
) {

    private val cloudLoader = CloudPlayer.CloudLoader
    suspend fun runSuspend(scope: CoroutineScope) {
        result.sendResult(cloudLoader.loadAccounts(cloudPlayer.context))
    }
}
