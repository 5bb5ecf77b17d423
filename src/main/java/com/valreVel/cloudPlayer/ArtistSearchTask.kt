package com.valreVel.cloudPlayer

import android.content.Context
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.ArtistFilter
import com.valreVel.db.MediaDatabase
import unnamed.ArtistDao
import unnamed.QueryArgs

class ArtistSearchTask(private val mContext: Context, private val mQuery: String?) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(mContext)
        val artistDao = db.albumDao

        val args = QueryArgs()
        // The downloaded-only setting is read on every run, so changing it affects the next
        // search.
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.sortOrder = ArtistFilter.orderBy(App.filters().forTable("Artists"))
        args.query = mQuery
        artistDao.queryByArgs(ArtistDao.buildQuery(args)).let { cursor ->
            val maxArtworkSize = ArtworkUtils.getMediumArtworkSize(mContext)
            val defaultArtworkUri = CloudPlayer.artworkUri(mContext, R.drawable.default_artist_artwork)
            // Items are tagged "Artists" only when a search string was given; plain browsing with
            // a null query passes null.
            return cursor.map { CloudPlayer.artistItem(mContext, it, defaultArtworkUri, maxArtworkSize, if (mQuery != null) "Artists" else null) }
        }
    }
}
