/*
 * Exposes Collections rows to the UI both as a paged stream and as one-off lists, all driven by
 * the current query state from stateFlow. buildCollectionsQuery is used by both the paged path and
 * loadSections, so both apply the same filter. getIndexMap runs its own query over Collections
 * against the same state.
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
import androidx.sqlite.db.SimpleSQLiteQuery
import unnamed.QueryDao

class CollectionList(app: Application) : CollectionStateViewModel(app) {
  private val collectionDao = MediaDatabase.getDatabase(app).collectionDao

  val collectionsFlow = stateFlow
      .transformLatest { queryArgs ->
        val query: SimpleSQLiteQuery = QueryDao.DEFAULT.buildCollectionsQuery(queryArgs)
        val collectionFlow = Pager(
            config = PagingConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceFactory = { collectionDao.pagingSource(query) }
        ).flow
        // transformLatest cancels this block on each new state, and the inner cache's scope is
        // cancelled with it. The previous Pager's cached pages are therefore dropped rather than
        // mixed with the new query's results.
        coroutineScope { emitAll(collectionFlow.cachedIn(this)) }
      }
      .cachedIn(viewModelScope)

  override fun loadSections() = collectionDao.findCollections(
      QueryDao.DEFAULT.buildCollectionsQuery(state))

  override fun getIndexMap(): HashMap<*, *>? = buildIndexMap {
    collectionDao.listByQuery(QueryDao.DEFAULT.buildQuery(
        "SELECT substr($it,1,1) FROM Collections", state
    ))
  }

  companion object {
    /**
     * Evaluated once when the companion loads, so later getCollateSuffix() results are not picked up.
     */
    val sortOrder: String = "SortName ${CollectionStateViewModel.getCollateSuffix()}"
  }
}
