/*
 * Runs a folder query built from the caller's arguments and returns only the first list the folder
 * flow emits, so the result is a single snapshot.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.flow.first
import unnamed.FolderDao
import unnamed.FolderItem
import unnamed.QueryArgs

class LoadQueryEntries(private val cloudPlayer: CloudPlayer, private val queryArgs: QueryArgs) {

    suspend fun runSuspend(): List<FolderItem> {
        val db = MediaDatabase.getDatabase(cloudPlayer.context)
        val albumListDao = db.folderDao
        return albumListDao.getFoldersFlow(FolderDao.buildQuery(queryArgs)).first()
    }
}
