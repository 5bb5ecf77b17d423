package unnamed

import android.content.Context
import android.text.format.DateUtils
import com.valreVel.cloudPlayerPro.R

/**
 * A row of the playlists list. Negative ids are the built-in smart playlists. stats are loaded
 * lazily by the list and cached here; they take no part in equality.
 */
data class PlaylistItem(
    override val id: Long,
    val info: Info,
    val artworkKey: String?
) : SelectableItem {
    var stats: Stats? = null
    /** Whether every song of the playlist is available offline; null when not known. */
    var downloaded: Boolean? = null

    data class Info(val name: String?, val smartMix: Boolean?)

    /** Song count and total duration in milliseconds of a playlist. */
    data class Stats(val songCount: Int, val duration: Long) {
        /** For example "12 songs, 47:05". */
        fun format(context: Context): String {
            val songs = context.resources.getQuantityString(R.plurals.Nsongs, songCount, songCount)
            return if (duration > 0) "$songs, ${DateUtils.formatElapsedTime(duration / 1000)}" else songs
        }
    }
}
