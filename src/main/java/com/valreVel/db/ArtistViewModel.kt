package com.valreVel.db

import android.app.Application
import unnamed.ArtistDao
import unnamed.CP0
import unnamed.EJ
import unnamed.QueryIds
import unnamed.kf
import unnamed.kf0
import unnamed.mf0
import unnamed.tf0

class ArtistViewModel(app: Application) : CollectionStateViewModel(app) {
    private val artistDao = MediaDatabase.getDatabase(app).getArtistDao()
    override fun loadItems() = artistDao.getIds(ArtistDao.buildColumnQuery("Artists._id", state))
    override fun loadSections() = artistDao.getArtists(ArtistDao.buildQuery(state))
    val artists = kf.a(EJ.H(stateFlow) {
        val query = ArtistDao.buildQuery(it)
        val flow = kf0(mf0(50, enablePlaceholders = true)) { artistDao.getArtistsPaged(query) }.a()
        EJ.o(this, kf.a(flow, CP0.a(this@ArtistViewModel)))
    }, CP0.a(this))
    /**
     * The getter runs new queries on every read.
     */
    override val indexMap: HashMap<String?, Int>
        get() = buildIndexMap { pagedByInitial(it) }

    /**
     * substr from position 1 with length 1 keeps the first character, so "Queen" gives "Q".
     */
    fun pagedByInitial(column: String) = artistDao.getFirstLetters(ArtistDao.buildColumnQuery("substr($column,1,1)", state))

    companion object {
        // A null sorting means ascending name order; any index other than 0, 6, 7 or 8 throws.
        fun buildSortOrder(sorting: tf0<Int, Boolean>?): String {
            val sortBy = sorting?.c() ?: 0
            // Only this primary key goes through reversal, so the name tiebreak appended
            // afterwards is never reversed, e.g. reversed index 7 still ends ", Artists.SortName"
            // plus the collation.
            return when (sortBy) {
                0 -> "Artists.SortName ${CollectionStateViewModel.sortCollation()}"
                6 -> "Artists.DateAdded DESC"
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortBy")
            }.let { first ->
                if (sorting?.d() == true) QueryIds.reverseSortOrder(first) else first
            }.let { base ->
                // every sorting other than by name falls back to the artist name
                if (sortBy != 0) "$base, Artists.SortName ${CollectionStateViewModel.sortCollation()}" else base
            }
        }
    }
}
