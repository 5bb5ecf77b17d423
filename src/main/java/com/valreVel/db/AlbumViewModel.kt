/*
 * Serves album lists from the media database, all shaped by the current collection state. The
 * albums flow builds a new 50-row pager for each value of stateFlow. loadItems, loadSections and
 * pagedByInitial each run one query with the state at call time. buildSortOrder turns a sort spec
 * into ORDER BY text.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import unnamed.AlbumDao
import unnamed.QueryIds
import unnamed.SortSpec

class AlbumViewModel(app: Application) : CollectionStateViewModel(app) {
    private val albumDao = MediaDatabase.getDatabase(app).getAlbumDao()

    override fun loadItems() = albumDao.getIds(AlbumDao.buildColumnQuery("Albums._id", state))
    override fun loadSections() = albumDao.getAlbums(AlbumDao.buildQuery(state))
    /**
     * transformLatest cancels the block for the old state when a new one arrives, which also ends
     * the inner coroutineScope and the page cache tied to it; the outer cachedIn shares the latest
     * pages among collectors.
     */
    val albums = stateFlow.transformLatest {
        val query = AlbumDao.buildQuery(it)
        val flow = Pager(PagingConfig(50, enablePlaceholders = true)) { albumDao.getAlbumsPaged(query) }.flow
        coroutineScope { emitAll(flow.cachedIn(this)) }
    }.cachedIn(viewModelScope)
    override fun getIndexMap(): HashMap<*, *>? = buildIndexMap { pagedByInitial(it) }

    fun pagedByInitial(column: String) = albumDao.getFirstLetters(AlbumDao.buildColumnQuery("substr($column,1,1)", state))

    companion object {
        fun buildSortOrder(sorting: SortSpec<Int, Boolean>?): String {
            // A null spec gives 0, the album-name order. For 2 with d() true, the result is
            // reverseSortOrder("Year ASC") followed by the name order, and that name order is
            // never reversed.
            val sortBy = sorting?.c() ?: 0
            return when (sortBy) {
                0 -> "Albums.SortName ${CollectionStateViewModel.getCollateSuffix()}"
                1 -> "Artists.SortName ${CollectionStateViewModel.getCollateSuffix()}"
                2 -> "Year ASC"
                6 -> "Albums.DateAdded DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortBy")
            }.let { first ->
                if (sorting?.d() == true) QueryIds.reverseSortOrder(first) else first
            }.let { base ->
                // every sorting other than by name falls back to the album name
                if (sortBy != 0) "$base, Albums.SortName ${CollectionStateViewModel.getCollateSuffix()}" else base
            }
        }
    }
}
