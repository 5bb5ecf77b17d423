/*
 * Runs a song query built from the caller's arguments, passing true to the base query builder
 * where the album-track and song-search loaders pass false.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs
import unnamed.SongItem

class LoadSongQueryResults(private val cloudPlayer: CloudPlayer, private val queryArgs: QueryArgs) {

    suspend fun runSuspend(): List<SongItem> {
        val db = MediaDatabase.getDatabase(cloudPlayer.context)
        val mediaDao = db.ratingDao
        return mediaDao.listMatchingMedia(MediaDao.QUERIES.buildBaseQuery(queryArgs, true)) as List<SongItem>
    }
}
