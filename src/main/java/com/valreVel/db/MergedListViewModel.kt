/*
 * Shows folders and tracks in one list for the current collection state. Two flows, one for
 * folders and one for tracks, are each restarted on every state change and turned into LiveData.
 * merged combines them, folders first, once both have a value. loadItems turns that view into a
 * flat list of track ids, descending into subfolders through collectFolderTracks.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlin.jvm.internal.FunctionAdapter
import unnamed.FolderDao
import unnamed.MediaDao
import unnamed.QueryArgs

class MergedListViewModel(app: Application) : CollectionStateViewModel(app) {
    private val folderDao = MediaDatabase.getDatabase(app).getFolderDao()
    private val trackDao = MediaDatabase.getDatabase(app).getMediaDao()
    private val folders = stateFlow.transformLatest {
        emitAll(folderDao.getFoldersFlow(FolderDao.buildQuery(it)))
    }.asLiveData(viewModelScope.coroutineContext)
    val tracks = stateFlow.transformLatest {
        emitAll(trackDao.getMediaFlow(MediaDao.QUERIES.buildBaseQuery(it, true)))
    }.asLiveData(viewModelScope.coroutineContext)

    // track ids of the folder and, recursively, of all its subfolders
    fun collectFolderTracks(id: Long): List<Any> {
        // The current media type, sort order and filter are copied, so nested folders are listed
        // under the same conditions as the top level.
        val mql = QueryArgs().apply { mediaType = state.mediaType; sortOrder = state.sortOrder; filter = state.filter; folderId = id }
        val result = arrayListOf<Any>()
        result.addAll(
            trackDao.getIds(MediaDao.QUERIES.buildMediaQuery(mql, true, false)))
        // The recursion is depth-first: a folder's own tracks come before those of each subfolder,
        // in the order the folder query returns them.
        folderDao.getIds(FolderDao.buildColumnQuery("Folders._id", mql)).forEach {
            result.addAll(collectFolderTracks(it.toLong()))
        }
        return result
    }
    val merged = MediatorLiveData<List<Any>>().also {
        // Nothing is emitted until the other source also has a value. Each update builds a new
        // list, so observers never see a list that is changed later.
        it.addSource(folders, FunctionObserver { folders: List<Any>? ->
            if (folders != null && tracks.value != null) it.value = arrayListOf<Any>().apply { addAll(folders); addAll(tracks.value!!) }
        })
        it.addSource(tracks, FunctionObserver { tracks: List<Any>? ->
            if (tracks != null && folders.value != null) it.value = arrayListOf<Any>().apply { addAll(folders.value!!); addAll(tracks) }
        }
        )
    }
    /**
     * The !! calls require that both sources already hold a value, which only happens after they
     * have been observed; otherwise this throws.
     */
    override fun loadSections() = arrayListOf<Any>().also {
        it.addAll(folders.value!!)
        it.addAll(tracks.value!!)
    }
    /**
     * Tracks found inside folders come first, then the ids of the tracks listed directly.
     */
    override fun loadItems() = arrayListOf<Any>().also {
        folders.value!!.map {
            it.id
        }.forEach { folderId ->
            it.addAll(collectFolderTracks(folderId))
        }
        tracks.value!!.map {
            it.id
        }.forEach { track ->
            it += track
        }
    }

    /**
     * equals and hashCode use the wrapped function, so two wrappers around the same lambda count
     * as the same observer. LiveData relies on this when it checks whether an observer was already
     * added.
     */
    class FunctionObserver<T>(val function: Function1<T?, Unit>): FunctionAdapter, Observer<T> {
        override fun onChanged(value: T) { function(value) }
        override fun getFunctionDelegate(): Function<*> = function
        override fun equals(other: Any?) = (other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == (other as FunctionAdapter).getFunctionDelegate())
        override fun hashCode() = getFunctionDelegate().hashCode()
    }
}
