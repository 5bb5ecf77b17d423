/*
 * Answers a media browser request for podcasts. It loads the subscribed list on the IO dispatcher,
 * turns each entry into a browsable item and sends the whole list through the given result.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.media.MediaBrowserServiceCompat
import unnamed.MediaIds

class LoadPodcastBrowse(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, private val cloudPlayer: CloudPlayer) {
    suspend fun runSuspend() {
        val entries = withContext(Dispatchers.IO) {
            LoadPodcastList(cloudPlayer).runSuspend()
        } as List<Pair<Long, Array<String>>>

        result.sendResult(entries.map { entry ->
            val metadata = MediaDescriptionCompat.Builder()
                .setMediaId(MediaIds.create("__PODCASTS__", entry.first.toString()))
                .setTitle(entry.second.first())
                .setSubtitle(entry.second.last())
                .build()
            MediaBrowserCompat.MediaItem(metadata, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        })
    }
}
