/*
 * Looks up albums in the media database and turns each row into a browser media item. The query
 * uses the downloaded-only setting, the saved album sort and the optional text filter. Each item
 * gets medium-sized artwork, with the default album image as a fallback.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.AlbumViewModel
import com.valreVel.db.MediaDatabase
import unnamed.AlbumDao
import unnamed.QueryArgs

class AlbumSearchTask(private val mContext: Context, private val mQuery: String?) {

    suspend fun runSuspend(): List<MediaBrowserCompat.MediaItem> {
        val db = MediaDatabase.getDatabase(mContext)
        val albumDao = db.albumDao

        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.sortOrder = AlbumViewModel.buildSortOrder(CloudPlayer.savedSort("Albums"))
        args.query = mQuery

        albumDao.getAlbums(AlbumDao.buildQuery(args)).let { cursor ->
            val maxArtworkSize = ArtworkUtils.getMediumArtworkSize(mContext)
            val defaultArtworkUri = CloudPlayer.resourceUri(mContext, R.drawable.default_album_artwork)
            // A non-null query gives each item the "Albums" label. With a null query the label is
            // null.
            return cursor.map { CloudPlayer.albumItem(mContext, it, defaultArtworkUri, maxArtworkSize, if (mQuery != null) "Albums" else null) }
        }
    }
}
