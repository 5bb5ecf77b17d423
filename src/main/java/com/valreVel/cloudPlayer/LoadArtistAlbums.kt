package com.valreVel.cloudPlayer

import com.valreVel.db.AlbumFilter
import com.valreVel.db.MediaDatabase
import unnamed.AlbumDao
import unnamed.QueryArgs

class LoadArtistAlbums(private val cloudPlayer: CloudPlayer, private val hierarchy: Array<String>) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(cloudPlayer.context())
        val albumsDao = db.mediaDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(cloudPlayer.context())
        // hierarchy[1] must be a numeric artist id; a shorter array or a non-numeric value throws
        // before any query runs.
        args.artistId = hierarchy[1].toLong()
        args.sortOrder = AlbumFilter.orderBy(App.filters().forTable("Albums"))
        return albumsDao.queryByArgs(AlbumDao.buildQuery(args))
    }
}
