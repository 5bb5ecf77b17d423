package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs

class LoadAlbumTracks(private val cloudPlayer: CloudPlayer, private val hierarchy: Array<String>) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(cloudPlayer.context())
        val mediaDao = db.ratingsDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(cloudPlayer.context())
        // hierarchy[1] must be a numeric album id, otherwise this throws.
        args.albumId = hierarchy[1].toLong()
        // Tracks always use a fixed order; saved user filters are ignored here.
        args.sortOrder = "TrackNumber ASC"
        val query = MediaDao.buildMediaQuery(args)
        return mediaDao.listMatchingMedia(query)
    }
}
