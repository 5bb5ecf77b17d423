package com.valreVel.db

import android.app.Application
import unnamed.CP0
import unnamed.ComposerDao
import unnamed.EJ
import unnamed.kf
import unnamed.kf0
import unnamed.mf0

class ComposerViewModel(app: Application) : CollectionStateViewModel(app) {
    private val composerDao = MediaDatabase.getDatabase(app).getComposerDao()
    override fun loadItems() = composerDao.getIds(ComposerDao.buildColumnQuery("Composers._id", state))
    override fun loadSections() = composerDao.getComposers(ComposerDao.buildQuery(state))
    /**
     * The getter runs new queries on every read.
     */
    override val indexMap: HashMap<String?, Int>
        get() = buildIndexMap { pagedByInitial(it) }
    val composers = kf.a(EJ.H(stateFlow) {
        val query = ComposerDao.buildQuery(it)
        val flow = kf0(mf0(50, enablePlaceholders = true)) { composerDao.getComposersPaged(query) }.a()
        EJ.o(this, kf.a(flow, CP0.a(this@ComposerViewModel)))
    }, CP0.a(this))

    /**
     * substr from position 1 with length 1 keeps the first character, so "Bach" gives "B".
     */
    fun pagedByInitial(column: String) = composerDao.getFirstLetters(ComposerDao.buildColumnQuery("substr($column,1,1)", state))
}
