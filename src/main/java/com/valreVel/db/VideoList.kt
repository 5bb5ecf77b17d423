package com.valreVel.db

import android.app.Application
import unnamed.CoroutineScopes
import unnamed.MediaDao
import unnamed.PageConfig
import unnamed.PageFlowBuilder
import unnamed.emitAll
import unnamed.shareWith
import unnamed.transformLatest

class VideoList(app: Application) : CollectionStateViewModel(app) {
  /**
   * Shares the mediaDao with MediaList; only the query builders differ.
   */
  private val videoDao: MediaDao = MediaDatabase.of(app).mediaDao

  val videosFlow = stateFlow
      .transformLatest { queryArgs ->
        val query = MediaDao.QUERIES.buildVideoQuery(queryArgs)
        val flow = PageFlowBuilder(
            config = PageConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceProvider = { videoDao.videoPagingSource(query) }
        ).pagedFlow().shareWith(CoroutineScopes.of(this@VideoList))
        emitAll(flow)
      }
      .shareWith(CoroutineScopes.of(this))

  override fun loadSections() = videoDao.findByFilter(
      MediaDao.QUERIES.buildVideoQuery(state))

  override fun buildIndexMap() = createIndexMap {
    videoDao.listByQuery(MediaDao.QUERIES.buildRawQuery(
        "SELECT substr($it,1,1) FROM Media WHERE Type=1", state
    ))
  }
}
