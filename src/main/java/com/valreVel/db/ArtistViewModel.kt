/*
 * Serves artist lists from the media database, all shaped by the current collection state. The
 * artists flow pages 50 rows at a time and builds a new pager for each state. The other loaders
 * query once with the state at call time. buildSortOrder maps a sort spec to ORDER BY text and
 * throws on values it has no case for, such as 2.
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
import unnamed.ArtistDao
import unnamed.QueryIds
import unnamed.SortSpec

class ArtistViewModel(app: Application) : CollectionStateViewModel(app) {
    private val artistDao = MediaDatabase.getDatabase(app).getArtistDao()
    override fun loadItems() = artistDao.getIds(ArtistDao.buildColumnQuery("Artists._id", state))
    override fun loadSections() = artistDao.getArtists(ArtistDao.buildQuery(state))
    /**
     * Because of transformLatest, a new state cancels the previous pager's coroutineScope, so only
     * the newest pager's pages stay cached and are shared through viewModelScope.
     */
    val artists = stateFlow.transformLatest {
        val query = ArtistDao.buildQuery(it)
        val flow = Pager(PagingConfig(50, enablePlaceholders = true)) { artistDao.getArtistsPaged(query) }.flow
        coroutineScope { emitAll(flow.cachedIn(this)) }
    }.cachedIn(viewModelScope)
    override fun getIndexMap(): HashMap<*, *>? = buildIndexMap { pagedByInitial(it) }

    fun pagedByInitial(column: String) = artistDao.getFirstLetters(ArtistDao.buildColumnQuery("substr($column,1,1)", state))

    companion object {
        fun buildSortOrder(sorting: SortSpec<Int, Boolean>?): String {
            // For 7 the result is "AlbumCount DESC, Artists.SortName" plus the collate suffix. Any
            // reversal touches only the first part, before the name tiebreak is appended.
            val sortBy = sorting?.c() ?: 0
            return when (sortBy) {
                0 -> "Artists.SortName ${CollectionStateViewModel.getCollateSuffix()}"
                6 -> "Artists.DateAdded DESC"
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortBy")
            }.let { first ->
                if (sorting?.d() == true) QueryIds.reverseSortOrder(first) else first
            }.let { base ->
                // every sorting other than by name falls back to the artist name
                if (sortBy != 0) "$base, Artists.SortName ${CollectionStateViewModel.getCollateSuffix()}" else base
            }
        }
    }
}
