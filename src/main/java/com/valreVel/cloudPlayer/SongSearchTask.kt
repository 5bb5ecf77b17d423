/*
 * Searches songs in the media database using the optional text filter and the downloaded-only
 * setting. Each song is turned into a browser media item with medium-sized artwork, with the
 * default album image as a fallback.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs
import unnamed.SongItem

class SongSearchTask(private val mContext: Context, private val mQuery: String?) {

    suspend fun runSuspend(): List<MediaBrowserCompat.MediaItem> {
        val db = MediaDatabase.getDatabase(mContext)
        val mediaDao = db.ratingDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.query = mQuery
        // No sort order is set, so the order comes from the base query builder.
        val query = MediaDao.QUERIES.buildBaseQuery(args, false)
        (mediaDao.listMatchingMedia(query) as List<SongItem>).let { cursor ->
            val maxArtworkSize = ArtworkUtils.getMediumArtworkSize(mContext)
            val defaultArtworkUri = CloudPlayer.resourceUri(mContext, R.drawable.default_album_artwork_2x)
            // Each item gets the fixed songs path as its hierarchy. A non-null query also gives it
            // the "Songs" label.
            return cursor.map { CloudPlayer.trackItem(it, arrayOf("__SONGS__"), defaultArtworkUri, maxArtworkSize, if (mQuery != null) "Songs" else null) }
        }
    }
}
