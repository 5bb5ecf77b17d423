package com.valreVel.cloudPlayer

import android.content.Context
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs

class SongSearchTask(private val mContext: Context, private val mQuery: String?) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(mContext)
        val mediaDao = db.ratingsDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        // Unlike the album and artist searches, no sort order is set here.
        args.query = mQuery
        val query = MediaDao.buildMediaQuery(args)
        mediaDao.listMatchingMedia(query).let { cursor ->
            val maxArtworkSize = ArtworkUtils.getMediumArtworkSize(mContext)
            val defaultArtworkUri = CloudPlayer.artworkUri(mContext, R.drawable.default_album_artwork_2x)
            // Every song gets the fixed "__SONGS__" hierarchy; the "Songs" tag is added only when
            // the query is non-null.
            return cursor.map { CloudPlayer.songItem(it, arrayOf("__SONGS__"), defaultArtworkUri, maxArtworkSize, if (mQuery != null) "Songs" else null) }
        }
    }
}
