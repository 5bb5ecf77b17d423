package com.valreVel.db

import android.app.Application
import unnamed.CoroutineScopes
import unnamed.MediaDao
import unnamed.PageConfig
import unnamed.PageFlowBuilder
import unnamed.emitAll
import unnamed.shareWith
import unnamed.transformLatest

class MediaList(app: Application) : CollectionStateViewModel(app) {
  private val mediaDao: MediaDao = MediaDatabase.of(app).mediaDao

  val mediaFlow = stateFlow
      .transformLatest { queryArgs ->
        val query = MediaDao.QUERIES.buildListQuery(queryArgs)
        val flow = PageFlowBuilder(
            config = PageConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceProvider = { mediaDao.mediaPagingSource(query) }
        ).pagedFlow()
            .shareWith(CoroutineScopes.of(this@MediaList))
        emitAll(flow)
      }
      .shareWith(CoroutineScopes.of(this))

  override fun loadItems() = mediaDao.listItems(
      MediaDao.QUERIES.buildItemsQuery(state))

  /**
   * Sections use buildListQuery, the same builder as the paged flow, so both see the same rows.
   */
  override fun loadSections() = mediaDao.listFiltered(
      MediaDao.QUERIES.buildListQuery(state))

  override fun buildIndexMap() = createIndexMap {
    mediaDao.listByQuery(MediaDao.QUERIES.buildColumnQuery("substr($it,1,1)", state))
  }

  /** Uses the alternate item query when the state's filter value is non-negative. */
  fun loadByAvailability() =
      state.filterValue()?.let {
        // A null or negative filter value falls back to loadItems; zero or more drops ratings from
        // the item query.
        if (it.toLong() >= 0L) {
          mediaDao.listItems(MediaDao.QUERIES.buildItemsQuery(state, noRatings = true))
        } else loadItems()
      } ?: loadItems()

  companion object
}
