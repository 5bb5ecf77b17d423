package com.valreVel.db

import android.app.Application
import unnamed.CollectionDao
import unnamed.CoroutineScopes
import unnamed.PageConfig
import unnamed.PageFlowBuilder
import unnamed.SqlQuery
import unnamed.emitAll
import unnamed.shareWith
import unnamed.transformLatest

class CollectionList(app: Application) : CollectionStateViewModel(app) {
  private val collectionDao = MediaDatabase.of(app).collectionDao

  /**
   * Sections use the same queryOf builder as this paged flow.
   */
  val collectionsFlow = stateFlow
      .transformLatest { queryArgs ->
        val query: SqlQuery = CollectionDao.queryOf(queryArgs)
        val collectionFlow = PageFlowBuilder(
            config = PageConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceProvider = { collectionDao.pagingSource(query) }
        ).pagedFlow()
            .shareWith(CoroutineScopes.of(this@CollectionList))
        emitAll(collectionFlow)
      }
      .shareWith(CoroutineScopes.of(this))

  override fun loadSections() = collectionDao.findCollections(
      CollectionDao.queryOf(state))

  override fun buildIndexMap() = createIndexMap {
    collectionDao.listByQuery(CollectionDao.build(
        "SELECT substr($it,1,1) FROM Collections", state
    ))
  }

  companion object {
    /**
     * Evaluated once when the companion loads, so later ascDescFn() results are not picked up.
     */
    val sortOrder: String = "SortName ${CollectionStateViewModel.ascDescFn()}"
  }
}
