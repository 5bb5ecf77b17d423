/*
 * Serves composer lists from the media database in the same ways as the other collection models: a
 * 50-row paged flow rebuilt for each state, ids and full rows for the current state, and first
 * letters for the index map. It has no sort-order builder of its own.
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
import unnamed.ComposerDao

class ComposerViewModel(app: Application) : CollectionStateViewModel(app) {
    private val composerDao = MediaDatabase.getDatabase(app).getComposerDao()
    override fun loadItems() = composerDao.getIds(ComposerDao.buildColumnQuery("Composers._id", state))
    override fun loadSections() = composerDao.getComposers(ComposerDao.buildQuery(state))
    override fun getIndexMap(): HashMap<*, *>? = buildIndexMap { pagedByInitial(it) }
    val composers = stateFlow.transformLatest {
        val query = ComposerDao.buildQuery(it)
        val flow = Pager(PagingConfig(50, enablePlaceholders = true)) { composerDao.getComposersPaged(query) }.flow
        coroutineScope { emitAll(flow.cachedIn(this)) }
    }.cachedIn(viewModelScope)

    /**
     * SQLite substr is 1-based, so substr(column,1,1) keeps each value's first character, for
     * example "B" for "Bach".
     */
    fun pagedByInitial(column: String) = composerDao.getFirstLetters(ComposerDao.buildColumnQuery("substr($column,1,1)", state))
}
