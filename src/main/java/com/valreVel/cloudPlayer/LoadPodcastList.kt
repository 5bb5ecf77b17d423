/*
 * Reads subscribed podcasts from a content provider, sorted by title without regard to case. For
 * each one it builds a pair of its id and a string array holding the title and an episode-count
 * line. Any exception is logged and the items gathered up to that point are returned, so a failure
 * gives a partial or empty list instead of an error.
 */
package com.valreVel.cloudPlayer

import com.valreVel.cloudPlayerPro.R
import com.valreVel.providers.NGPodcastStore
import unnamed.CursorUtils
import unnamed.Logger
import java.util.ArrayList

class LoadPodcastList(private val cloudPlayer: CloudPlayer) {
    suspend fun runSuspend(): Any {
        val items = ArrayList<Pair<Long, Array<String>>>()

        try {
            val projection = arrayOf("_id", "FullTitle", "EpisodeCount", "UnlistenedCount", "ArtworkPath")
            val cursor = cloudPlayer.context.contentResolver.query(NGPodcastStore.Podcasts.getSubscribedUri(), projection, null, null, "FullTitle COLLATE NOCASE")

            // A null cursor leaves the list empty.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val title = cursor.getString(1)

                        // Columns are read by their place in the projection. Index 2 is the
                        // episode count and index 3 is the unlistened count.
                        val numUnheard = cursor.getInt(2)
                        val numUnplayed = cursor.getInt(3)

                        val hasUnheardArtwork = cursor.getInt(4)
                        val ctx = cloudPlayer.context
                        val r = ctx.getResources()

                        // getQuantityString picks the plural form that matches the count and also
                        // fills the count into the text.
                        var episodeStr = r.getQuantityString(R.plurals.Nepisodes, numUnheard, numUnheard)
                        // The unlistened part is added in parentheses only when the count is above
                        // zero. A count of 0 leaves just the episode text.
                        if (numUnplayed > 0) {
                            val c = numUnplayed
                            val sn = r.getQuantityString(R.plurals.Nunlistened, c, c)
                            episodeStr = String.format("%s (%s)", episodeStr, sn)
                        }
                        items.add(Pair(id, arrayOf(title, episodeStr)))
                    }
                } finally {
                    // Closing the cursor in finally releases it even when reading a row throws.
                    CursorUtils.closeQuietly(cursor)
                }
            }
        } catch (e: Exception) {
            Logger.error("AudioPlayerHelper", "error getting podcast list", e)
        }

        return items
    }
}
