/*
 * Lists genre sections from the media database and maps each one to a browser media item. The list
 * honours the downloaded-only setting and is ordered by the saved genre sort.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.db.GenreList
import com.valreVel.db.MediaDatabase
import unnamed.GenreDao
import unnamed.QueryArgs

class GenreSearchTask(private val mContext: Context) {

    suspend fun runSuspend(): List<MediaBrowserCompat.MediaItem> {
        val db = MediaDatabase.getDatabase(mContext)
        val genreDao = db.genreDao

        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.sortOrder = GenreList.sortClause(CloudPlayer.savedSort("Genres"))
        // No text filter is set here, so every genre section that passes the downloaded-only check
        // is returned.
        genreDao.listSections(GenreDao.queryOf(args)).let { cursor ->
            return cursor.map { CloudPlayer.genreItem(mContext, it) }
        }
    }
}
