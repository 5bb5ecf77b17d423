/*
 * Supplies genre rows as a paged stream and as one-shot lists, each built from the current state
 * through GenreDao query builders. sortClause turns a sort choice into the ORDER BY text for
 * genres. Each state change rebuilds the Pager, and the outer cache shares the latest paging
 * stream within viewModelScope.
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
import unnamed.GenreDao
import unnamed.QueryIds
import unnamed.SortSpec

class GenreList(app: Application) : CollectionStateViewModel(app) {
  private val genreDao = MediaDatabase.getDatabase(app).genreDao

  val genresFlow = stateFlow
      .transformLatest { queryArgs ->
        val query = GenreDao.queryOf(queryArgs)
        // With placeholders enabled, pages of 50 rows load on demand, and positions that are not
        // yet loaded appear as null items.
        val flow = Pager(
            config = PagingConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceFactory = { genreDao.pagingSource(query) }
        ).flow
        coroutineScope { emitAll(flow.cachedIn(this)) }
      }
      .cachedIn(viewModelScope)

  override fun loadItems() = genreDao.listItems(
      GenreDao.build("Genres._id", state))

  override fun loadSections() = genreDao.listSections(GenreDao.queryOf(state))

  override fun getIndexMap(): HashMap<*, *>? = buildIndexMap {
    genreDao.listByQuery(GenreDao.build("substr($it,1,1)", state))
  }

  companion object {
    /** Builds the ORDER BY clause for the given sort choice. */
    fun sortClause(sort: SortSpec<Int, Boolean>?): String {
      // A null sort is treated as order 0, ascending. Any order other than 0, 6, 7 or 8 throws,
      // including 1 to 5.
      val order = sort?.value() ?: 0
      val descending = sort?.descending() == true

      var query: String = when (order) {
        0 -> "Genres.SortName ${CollectionStateViewModel.getCollateSuffix()}"
        6 -> "Genres.DateAdded DESC"
        7 -> "AlbumCount DESC"
        8 -> "MediaCount DESC"
        else -> throw IllegalStateException("unhandled sorting value: $order")
      }

      // Reversal happens before the tie-breaker is appended, so only the primary sort key passes
      // through reverse.
      query = when (descending) {
        true -> QueryIds.reverse(query)
        else -> query
      }

      // Non-name orders get SortName as a tie-breaker, e.g. order 7 gives "AlbumCount DESC,
      // Genres.SortName " plus getCollateSuffix().
      return when (order == 0) {
        true -> query
        else -> "$query, Genres.SortName ${CollectionStateViewModel.getCollateSuffix()}"
      }
    }
  }
}
