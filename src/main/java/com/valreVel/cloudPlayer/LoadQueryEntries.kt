package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import unnamed.QueryArgs
import unnamed.QueryFilter

class LoadQueryEntries(private val cloudPlayer: CloudPlayer, private val queryArgs: QueryArgs) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(cloudPlayer.context())
        val albumListDao = db.albumListDao
        // The caller's args are used exactly as given; no downloaded-only or sort setting is added
        // here.
        return albumListDao.queryAlbums(QueryFilter.buildQuery(queryArgs))
    }
}
