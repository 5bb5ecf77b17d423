/*
 * Answers a media browser request by asking the shared CloudPlayer.CloudLoader to refresh accounts
 * with the player's context, then sends the returned list as the result, on the caller's
 * dispatcher.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.CoroutineScope

class CloudAccountRefresher(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
                            private val cloudPlayer: CloudPlayer
) {

    private val cloudLoader = CloudPlayer.CloudLoader
    suspend fun runSuspend(scope: CoroutineScope) {
        result.sendResult(cloudLoader.refreshAccounts(cloudPlayer.context))
    }
}
