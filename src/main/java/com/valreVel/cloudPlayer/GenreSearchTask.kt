package com.valreVel.cloudPlayer

import android.content.Context
import com.valreVel.db.GenreFilter
import com.valreVel.db.MediaDatabase
import unnamed.GenreDao
import unnamed.QueryArgs

class GenreSearchTask(private val mContext: Context) {

    suspend fun runSuspend(): Any {
        val db = MediaDatabase.getDatabase(mContext)
        val genreDao = db.genreDao

        val args = QueryArgs()
        args.downloadedOnly = SettingsUtils.isDownloadedOnly(mContext)
        args.sortOrder = GenreFilter.orderBy(App.filters().forTable("Genres"))
        // No query string is set, so every genre is listed, limited only by downloaded-only and
        // sorted by the saved Genres filter.
        genreDao.queryGenres(GenreDao.buildQuery(args)).let { cursor ->
            return cursor.map { CloudPlayer.genreItem(mContext, it) }
        }
    }
}
