package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import unnamed.MediaDao
import unnamed.QueryArgs

class LoadSongQueryResults(private val cloudPlayer: CloudPlayer, private val queryArgs: QueryArgs) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(cloudPlayer.context())
        val mediaDao = db.ratingsDao
        // Passes true as a second argument, unlike the song search, which uses the one-argument
        // form.
        return mediaDao.listMatchingMedia(MediaDao.buildMediaQuery(queryArgs, true))
    }
}
