/*
 * Looks up artists in the media database and turns each row into a browser media item. The query
 * uses the downloaded-only setting, the saved artist sort and the optional text filter. Each item
 * gets medium-sized artwork, with the default artist image as a fallback.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.ArtistViewModel
import com.valreVel.db.MediaDatabase
import unnamed.ArtistDao
import unnamed.QueryArgs

class ArtistSearchTask(private val mContext: Context, private val mQuery: String?) {

    suspend fun runSuspend(): List<MediaBrowserCompat.MediaItem> {
        val db = MediaDatabase.getDatabase(mContext)
        val artistDao = db.artistDao

        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.sortOrder = ArtistViewModel.buildSortOrder(CloudPlayer.savedSort("Artists"))
        args.query = mQuery
        artistDao.getArtists(ArtistDao.buildQuery(args)).let { cursor ->
            val maxArtworkSize = ArtworkUtils.getMediumArtworkSize(mContext)
            val defaultArtworkUri = CloudPlayer.resourceUri(mContext, R.drawable.default_artist_artwork)
            // A non-null query gives each item the "Artists" label. With a null query the label is
            // null.
            return cursor.map { CloudPlayer.artistItem(mContext, it, defaultArtworkUri, maxArtworkSize, if (mQuery != null) "Artists" else null) }
        }
    }
}
