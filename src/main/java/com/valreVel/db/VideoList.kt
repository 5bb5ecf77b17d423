/*
 * Pages video rows from the media DAO, turning each state into a query with buildVideoQuery.
 * loadSections uses the same builder, so the paged list and the sections apply the same filter.
 * getIndexMap builds its own raw query.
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

class VideoList(app: Application) : CollectionStateViewModel(app) {
  private val videoDao: MediaDao = MediaDatabase.getDatabase(app).ratingDao

  val videosFlow = stateFlow
      .transformLatest { queryArgs ->
        val query = MediaDao.QUERIES.buildVideoQuery(queryArgs)
        coroutineScope {
          val flow = Pager(
              config = PagingConfig(pageSize = 50, enablePlaceholders = true),
              pagingSourceFactory = { videoDao.videoPagingSource(query) }
          ).flow.cachedIn(this)
          emitAll(flow)
        }
      }
      .cachedIn(viewModelScope)

  override fun loadSections() = videoDao.findByFilter(
      MediaDao.QUERIES.buildVideoQuery(state))

  /**
   * Reads the first character of the given expression from Media rows with Type=1. buildRawQuery
   * also receives the current state.
   */
  override fun getIndexMap(): HashMap<*, *>? = buildIndexMap {
    videoDao.listByQuery(MediaDao.QUERIES.buildRawQuery(
        "SELECT substr($it,1,1) FROM Media WHERE Type=1", state
    ))
  }
}
