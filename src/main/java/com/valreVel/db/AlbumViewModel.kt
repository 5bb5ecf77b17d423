package com.valreVel.db

import android.app.Application
import unnamed.AlbumDao
import unnamed.CP0
import unnamed.EJ
import unnamed.QueryIds
import unnamed.kf
import unnamed.kf0
import unnamed.mf0
import unnamed.tf0

class AlbumViewModel(app: Application) : CollectionStateViewModel(app) {
    private val albumDao = MediaDatabase.getDatabase(app).getAlbumDao()

    override fun loadItems() = albumDao.getIds(AlbumDao.buildColumnQuery("Albums._id", state))
    override fun loadSections() = albumDao.getAlbums(AlbumDao.buildQuery(state))
    val albums = kf.a(EJ.H(stateFlow) {
        val query = AlbumDao.buildQuery(it)
        val flow = kf0(mf0(50, enablePlaceholders = true)) { albumDao.getAlbumsPaged(query) }.a()
        EJ.o(this, kf.a(flow, CP0.a(this@AlbumViewModel)))
    }, CP0.a(this))
    /**
     * The getter runs new queries on every read.
     */
    override val indexMap: HashMap<String?, Int>
        get() = buildIndexMap { pagedByInitial(it) }

    /**
     * substr from position 1 with length 1 keeps the first character, so "Abbey Road" gives "A".
     */
    fun pagedByInitial(column: String) = albumDao.getFirstLetters(AlbumDao.buildColumnQuery("substr($column,1,1)", state))

    companion object {
        // A null sorting means ascending name order; any index other than 0, 1, 2, 6 or 8 throws.
        fun buildSortOrder(sorting: tf0<Int, Boolean>?): String {
            val sortBy = sorting?.c() ?: 0
            // Only this primary key goes through reversal, so the name tiebreak appended
            // afterwards is never reversed, e.g. reversed index 2 still ends ", Albums.SortName"
            // plus the collation.
            return when (sortBy) {
                0 -> "Albums.SortName ${CollectionStateViewModel.sortCollation()}"
                1 -> "Artists.SortName ${CollectionStateViewModel.sortCollation()}"
                2 -> "Year ASC"
                6 -> "Albums.DateAdded DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortBy")
            }.let { first ->
                if (sorting?.d() == true) QueryIds.reverseSortOrder(first) else first
            }.let { base ->
                // every sorting other than by name falls back to the album name
                if (sortBy != 0) "$base, Albums.SortName ${CollectionStateViewModel.sortCollation()}" else base
            }
        }
    }
}
