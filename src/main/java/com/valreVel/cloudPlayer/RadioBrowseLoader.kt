/*
 * Turns one radio directory page into media browser items. runSuspend fetches the entries for
 * browseUrl through RadioTimeHelper on the IO dispatcher. It then keeps only non-header entries
 * that are audio or carry a URL: audio entries become playable items and link entries become
 * browsable ones. Any fetch failure is logged and answered with an empty list.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.TextUtils
import android.util.Base64
import com.valreVel.helpers.RadioTimeHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import unnamed.Logger
import unnamed.MediaIds
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.Dispatchers

class RadioBrowseLoader(private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
                        private val cloudPlayer: CloudPlayer,
                        private val browseUrl: String?
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Exceptions from browseStations are caught here, leaving list null, which the branch
        // below turns into an empty result.
        val list = withContext(Dispatchers.IO) {
            var list: Collection<RadioTimeHelper.BrowseItem>? = null
            try {
                list = RadioTimeHelper.browseStations(cloudPlayer.context, browseUrl)
            } catch (e: Exception) {
                Logger.error("AudioPlayerHelper", "error getting radio list", e)
            }
            list
        }

        val mediaItems = if (list != null) {
            val items: MutableList<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>()
            for (item in list) {
                if (!item.isHeader && (item.isAudio() || item.URL != null)) {
                    // Audio entries are keyed by guide_id; link entries carry their URL inside the
                    // id as UTF-8 bytes encoded in URL-safe Base64. Both kinds of id are under
                    // "__RADIO__".
                    val mediaId: String?
                    if (item.isAudio()) {
                        mediaId = MediaIds.compose(item.guide_id, "__RADIO__")
                    } else {
                        mediaId = MediaIds.build(
                            "__RADIO__", Base64.encodeToString(
                                item.URL.toByteArray(Charsets.UTF_8),
                                Base64.URL_SAFE
                            )
                        )
                    }
                    val descBuilder = MediaDescriptionCompat.Builder()
                        .setMediaId(mediaId).setTitle(item.text)
                    val subtext = item.subtext
                    // Subtitle and icon are set only when the entry has non-empty text for them.
                    if (!TextUtils.isEmpty(subtext)) descBuilder.setSubtitle(subtext)
                    if (!TextUtils.isEmpty(item.image)) descBuilder.setIconUri(Uri.parse(item.image))
                    items.add(
                        MediaBrowserCompat.MediaItem(
                            descBuilder.build(),
                            if (item.isAudio()) MediaBrowserCompat.MediaItem.FLAG_PLAYABLE else MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                        )
                    )
                }
            }
            items
        } else {
            emptyList()
        }
        result.sendResult(mediaItems)
    }
}
