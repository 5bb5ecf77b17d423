/*
 * Loads the albums of one genre from the media database, using the saved album sort and the
 * downloaded-only setting.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.AlbumViewModel
import com.valreVel.db.MediaDatabase
import unnamed.AlbumDao
import unnamed.AlbumItem
import unnamed.QueryArgs

class LoadGenreAlbums(private val cloudPlayer: CloudPlayer, private val hierarchy: Array<String>) {

    suspend fun runSuspend(): List<AlbumItem> {
        val db = MediaDatabase.getDatabase(cloudPlayer.context)
        val albumsDao = db.albumDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(cloudPlayer.context)
        // The genre id is read from the second hierarchy entry. A missing entry or text that is
        // not a number throws.
        args.genreId = hierarchy[1].toLong()
        args.sortOrder = AlbumViewModel.buildSortOrder(CloudPlayer.savedSort("Albums"))
        return albumsDao.getAlbums(AlbumDao.buildQuery(args))
    }
}
