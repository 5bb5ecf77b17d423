/*
 * Lists the episodes of one podcast for a media browser request. runSuspend reads the podcast id
 * from hierarchy[1] and queries the podcast store's episodes on the IO dispatcher, newest first.
 * Each row becomes a playable MediaItem whose subtitle joins date, duration and size with " · ".
 * Downloaded episodes carry a download-status extra. Errors are logged rather than thrown, so a
 * failure ends in a list that may be empty or partial.
 */
package com.valreVel.cloudPlayer

import android.database.Cursor
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.format.DateUtils
import com.valreVel.cloudPlayerPro.R
import com.valreVel.providers.NGPodcastStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import unnamed.CursorUtils
import unnamed.FormatUtils
import unnamed.Logger
import unnamed.MediaIds
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.Dispatchers

class PodcastEpisodeLoader(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
                           private val cloudPlayer: CloudPlayer,
                           private val hierarchy: Array<String?>
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        val mediaItems = withContext(Dispatchers.IO) {
            val items: MutableList<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>()
            var c: Cursor? = null
            // A non-numeric or null hierarchy[1] throws inside this try, so it is logged like a
            // failed query and an empty list is sent.
            try {
                c = cloudPlayer.context.getContentResolver().query(
                    NGPodcastStore.Episodes.getPodcastEpisodesUri(
                        hierarchy[1]!!.toLong()
                    ),
                    arrayOf<String?>(
                        "_id",
                        "FullTitle",
                        "PublicationDate",
                        "Duration",
                        "Size",
                        "Location"
                    ),
                    null,
                    null,
                    "PublicationDate DESC"
                )
            } catch (e: Exception) {
                Logger.error("AudioPlayerHelper", "error getting podcast episode list", e)
            }
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // Column indexes follow the projection order above: 0 id, 1 title, 2
                        // publication date, 3 duration, 4 size, 5 location.
                        val id = c.getLong(0)
                        val title = c.getString(1)
                        var subtitle = ""
                        val pubDate = c.getLong(2)
                        // A publication date of 0 is treated as unknown and leaves the subtitle
                        // without a date part.
                        if (pubDate != 0L) {
                            subtitle += (DateUtils.formatDateTime(
                                cloudPlayer.context,
                                pubDate,
                                DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE
                            ))
                        }
                        val duration = c.getLong(3)
                        if (duration > 0) {
                            // The separator is added only after an earlier part, so a subtitle
                            // never starts with " · " or repeats it.
                            if (subtitle.isNotEmpty() && !subtitle.endsWith(" · ", false)) {
                                subtitle += " · "
                            }
                            // Duration is in milliseconds: under an hour it shows whole minutes,
                            // e.g. 2,700,000 ms gives 45; otherwise the seconds go to
                            // formatElapsedTime, e.g. 5,400,000 ms gives 1:30:00.
                            subtitle += if (duration < 60 * 60 * 1000) cloudPlayer.context.getString(
                                R.string.min, duration / (60 * 1000)
                            ) else DateUtils.formatElapsedTime(
                                duration / 1000
                            )
                        }
                        val length = c.getLong(4)
                        val strSize = FormatUtils.formatSize(length)
                        // When formatSize returns null, no size part is added.
                        if (strSize != null) {
                            if (subtitle.isNotEmpty() && !subtitle.endsWith(" · ", false)) {
                                subtitle += " · "
                            }
                            subtitle += (strSize)
                        }
                        val location = c.getString(5)
                        val descBuilder = MediaDescriptionCompat.Builder()
                            .setMediaId(MediaIds.compose(id.toString(), hierarchy[0], hierarchy[1]))
                            .setTitle(title)
                            .setSubtitle(subtitle)
                        // A non-null location marks the episode as downloaded through the
                        // description extras; other episodes carry no extras.
                        if (location != null) {
                            val bundle = Bundle()
                            bundle.putLong(
                                MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS,
                                MediaDescriptionCompat.STATUS_DOWNLOADED.toLong()
                            )
                            descBuilder.setExtras(bundle)
                        }
                        items.add(MediaBrowserCompat.MediaItem(descBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                    }
                } catch (e: Exception) {
                    // A failure partway through the cursor keeps the items built so far, and the
                    // finally block still closes the cursor.
                    Logger.error(
                        "AudioPlayerHelper",
                        "error getting podcast episode list",
                        e
                    )
                } finally {
                    CursorUtils.closeSafely(c)
                }
            }
            items
        }
        // Sent after withContext returns, so the result is delivered back on the caller's
        // dispatcher.
        result.sendResult(mediaItems)
    }
}
