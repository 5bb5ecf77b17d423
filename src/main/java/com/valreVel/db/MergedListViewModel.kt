package com.valreVel.db

import android.app.Application
import unnamed.AM
import unnamed.CP0
import unnamed.EJ
import unnamed.FolderDao
import unnamed.HM
import unnamed.MediaDao
import unnamed.MediaQueryArgs
import unnamed.RJ
import unnamed.Vc0
import unnamed.x60

class MergedListViewModel(app: Application) : CollectionStateViewModel(app) {
    private val folderDao = MediaDatabase.getDatabase(app).getFolderDao()
    private val trackDao = MediaDatabase.getDatabase(app).getMediaDao()
    private val folders = RJ.b(EJ.H(stateFlow) {
        EJ.o(this, folderDao.getFoldersFlow(FolderDao.buildQuery(it)))
    }, CP0.a(this).Y())
    val tracks = RJ.b(EJ.H(stateFlow) {
        EJ.o(this, trackDao.getMediaFlow(MediaDao.QUERIES.buildQuery(it, true)))
    }, CP0.a(this).Y())

    // track ids of the folder and, recursively, of all its subfolders
    private fun collectFolderTracks(id: Long): List<Any> {
        // Keeps the current type, sorting and filter, narrowed to the one folder id.
        val mql = MediaQueryArgs(state.mediaType, state.sorting, filter = state.filter, folders = id)
        val result = arrayListOf<Any>()
        result.addAll(
            trackDao.getIds(MediaDao.QUERIES.buildIdsQuery(mql, true)))
        // Each subfolder issues its own queries, so cost grows with the size of the folder tree.
        folderDao.getIds(FolderDao.buildColumnQuery("Folders._id", mql)).forEach {
            result.addAll(collectFolderTracks(it.toLong()))
        }
        return result
    }
    val merged = x60<List<Any>>().also {
        // Both observers emit only once the other list has a value, and always put folders before
        // tracks.
        it.q(folders, FunctionObserver { folders: List<Any>? ->
            if (folders != null && tracks.f() != null) it.p(arrayListOf<Any>().apply { addAll(folders); addAll(tracks.f()!!) })
        })
        it.q(tracks, FunctionObserver { tracks: List<Any>? ->
            if (tracks != null && folders.f() != null) it.p(arrayListOf<Any>().apply { addAll(folders.f()!!); addAll(tracks) })
        }
        )
    }
    /**
     * Both lists must already be loaded; the !! throws otherwise.
     */
    override fun loadSections() = arrayListOf<Any>().also {
        it.addAll(folders.f()!!)
        it.addAll(tracks.f()!!)
    }
    /**
     * Track ids reached through folders come before the ids of top-level tracks.
     */
    override fun loadItems() = arrayListOf<Any>().also {
        folders.f()!!.map {
            it.id
        }.forEach { folderId ->
            it.addAll(collectFolderTracks(folderId))
        }
        tracks.f()!!.map {
            it.id
        }.forEach { track ->
            it += track
        }
    }

    /**
     * Equality and hash follow the wrapped function, so two wrappers of the same function count as
     * one observer.
     */
    class FunctionObserver<T>(val function: Function1<T?, Unit>): HM<T>, Vc0<T> {
        override fun a(t: T?) { function(t) }
        override fun b(): AM<*> = function as AM<*>
        override fun equals(other: Any?) = (other is Vc0<*> && other is HM<*> && b() == (other as HM<*>).b())
        override fun hashCode() = b().hashCode()
    }
}
