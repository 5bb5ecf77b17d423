/*
 * Provides media rows as a paged stream and as plain lists, each built by MediaDao.QUERIES from
 * the current state. The paged stream and loadSections both use buildBaseQuery with false.
 * loadItems and loadByAvailability use buildMediaQuery and differ only in its last argument.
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
import unnamed.MediaDao

class MediaList(app: Application) : CollectionStateViewModel(app) {
  private val mediaDao: MediaDao = MediaDatabase.getDatabase(app).ratingDao

  val mediaFlow = stateFlow
      .transformLatest { queryArgs ->
        val query = MediaDao.QUERIES.buildBaseQuery(queryArgs, false)
        coroutineScope {
          // The cache lives in the coroutineScope that transformLatest cancels when the next state
          // arrives, so pages from an old query are not reused.
          val flow = Pager(
              config = PagingConfig(pageSize = 50, enablePlaceholders = true),
              pagingSourceFactory = { mediaDao.mediaPagingSource(query) }
          ).flow
              .cachedIn(this)
          emitAll(flow)
        }
      }
      .cachedIn(viewModelScope)

  override fun loadItems() = mediaDao.listItems(
      MediaDao.QUERIES.buildMediaQuery(state, false, false))

  override fun loadSections() = mediaDao.listMatchingMedia(
      MediaDao.QUERIES.buildBaseQuery(state, false))

  override fun getIndexMap(): HashMap<*, *>? = buildIndexMap {
    mediaDao.listByQuery(MediaDao.QUERIES.buildColumnQuery("substr($it,1,1)", state))
  }

  /** Uses the alternate item query when the state's filter value is non-negative. */
  fun loadByAvailability() =
      state.filterValue()?.let {
        // A null filter value, or one below zero, falls back to loadItems. For example, 0 takes
        // the alternate query, while -1 uses loadItems.
        if (it.toLong() >= 0L) {
          mediaDao.listItems(MediaDao.QUERIES.buildMediaQuery(state, false, true))
        } else loadItems()
      } ?: loadItems()

  companion object
}
