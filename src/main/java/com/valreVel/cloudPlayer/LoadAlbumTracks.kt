/*
 * Loads the songs of one album, ordered by track number, and limits them to downloaded media when
 * that setting is on.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs
import unnamed.SongItem

class LoadAlbumTracks(private val cloudPlayer: CloudPlayer, private val hierarchy: Array<String>) {

    suspend fun runSuspend(): List<SongItem> {
        val db = MediaDatabase.getDatabase(cloudPlayer.context)
        val mediaDao = db.ratingDao
        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(cloudPlayer.context)
        // The album id is read from the second hierarchy entry. A missing entry or a non-numeric
        // one throws.
        args.albumId = hierarchy[1].toLong()
        args.sortOrder = "TrackNumber ASC"
        val query = MediaDao.QUERIES.buildBaseQuery(args, false)
        return mediaDao.listMatchingMedia(query) as List<SongItem>
    }
}
