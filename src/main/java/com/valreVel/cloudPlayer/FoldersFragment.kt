/*
 * Shows the subfolders and tracks of one folder as a single merged list that comes from
 * MergedListViewModel. In onActivityCreated it picks the view model's scope, observes the merged
 * list and pushes the filter, sort key and folder id into the query state. The item handlers
 * either open a folder through the activity or queue the loaded tracks, and the click handlers
 * play a folder or track URI. FolderViewHolder draws each row by its type. FoldersAdapter
 * refreshes only the play indicator for payload 1 and rebinds the whole row otherwise.
 */
package com.valreVel.cloudPlayer

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MergedListViewModel
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.FolderItem
import unnamed.FormatUtils
import unnamed.ItemDiffCallback
import unnamed.QueryArgs
import unnamed.SelectableItem
import unnamed.TrackItem

class FoldersFragment : ItemListFragment<SelectableItem, FoldersFragment.FolderViewHolder, MergedListViewModel>() {
    private val itemsPluralRes = R.plurals.Nitems
    /**
     * Holds the list-or-grid state from onListViewChanged, which isListView returns. It starts as
     * true.
     */
    private var enabled = true

    /**
     * A folder opens only when the host is a FoldersActivity, and showFolder is posted to the
     * shared handler rather than called inline. A track builds a queue from every track now in
     * viewModel.tracks, in that order.
     */
    private val itemsHandler: (SelectableItem) -> Unit = { selectableItem: SelectableItem ->
        when (selectableItem) {
            is FolderItem -> (activity as? FoldersActivity)?.run {
                ItemListFragment.handler.post { showFolder(selectableItem) }
            }
            is TrackItem -> {
                val ids = mutableListOf<Long>()
                viewModel.tracks.value?.let { tracks ->
                    tracks.forEach { track ->
                        ids.add(track.id)
                    }
                }
                // The start index is the chosen track's place in ids: for ids [7, 9, 4] and a
                // chosen id of 9, the queue starts at index 1. If tracks is null or lacks the id,
                // indexOf gives -1.
                val queue = ArrayPlayQueue(ids, ids.indexOf(selectableItem.id), NGMediaStore.Domain::class.java)
                (activity as? BasePlayerActivity)?.sendQueueUpdate(queue, true)
            }
            else -> {
            }
        }
    }

    /**
     * A folder is played through the Folders content URI and a track through the Media URI. Both
     * pass the item's domainId.
     */
    private val itemClickHandler: (SelectableItem) -> Unit = { selectableItem: SelectableItem ->
        when (selectableItem) {
            is FolderItem -> playUri(NGMediaStore.Folders.contentUri, selectableItem.id,
                    selectableItem.info.name, null, selectableItem.domainId)
            is TrackItem -> playUri(NGMediaStore.Media.contentUri, selectableItem.id, selectableItem.name, null,
                    selectableItem.domainId)
            else -> {
            }
        }
    }

    /**
     * Loads ids on Dispatchers.IO and plays them from index 0 back in the launching context. A
     * null result plays nothing.
     */
    private val reloadItemsAction: () -> Unit = {
        launch {
            // load the ids off the main thread, then play them
            val ids = withContext(Dispatchers.IO) { viewModel.loadItems() }
            if (ids != null) {
                playDomainIds((ids as List<Long>).toTypedArray(), 0, true)
            }
        }
    }

    /**
     * Builds on the shared sort menu: filename and track-number sorting are shown, and original
     * order is hidden.
     */
    override fun checkSortMenuItem(menu: Menu) {
        super.checkSortMenuItem(menu)
        menu.findItem(R.id.sort_filename_menu_item)?.isVisible = true
        menu.findItem(R.id.sort_original_menu_item)?.isVisible = false
        menu.findItem(R.id.sort_track_number_menu_item)?.isVisible = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A root fragment (empty back stack) takes the activity-scoped view model and observes
        // with the activity as owner. A nested folder fragment gets its own model.
        val isRoot = (activity as BaseActivity).isBackStackEmpty
        viewModel = if (isRoot) {
            ViewModelProvider(activity as FragmentActivity).get(MergedListViewModel::class.java)
        } else {
            ViewModelProvider(this).get(MergedListViewModel::class.java)
        }
        val lifecycleOwner: LifecycleOwner = if (isRoot) activity as LifecycleOwner else this
        // With the activity as owner, observers outlive this fragment, so old ones are removed
        // before observing again to keep the listener from being added twice.
        viewModel.merged.removeObservers(lifecycleOwner)
        // The merged list holds FolderItem and TrackItem rows.
        @Suppress("UNCHECKED_CAST")
        viewModel.merged.observe(lifecycleOwner, itemsChangedListener as Observer<in List<Any>>)
        // folderId is read from the arguments here, so setFolderId must run before this point to
        // take effect.
        viewModel.updateState { args: QueryArgs ->
            args.filter = filter
            args.sortKey = sortKey
            args.folderId = folderId
        }
    }

    override fun onListViewChanged(isListView: Boolean) {
        enabled = isListView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folders, menu)
    }

    override fun createAdapter(): SelectableAdapter {
        return FoldersAdapter(ItemDiffCallback())
    }

    /**
     * Backed by the fragment arguments under folderIdKey. Returns null when setFolderId was given
     * null or was never called.
     */
    val folderId: Long?
        get() = getLongArgument(folderIdKey)

    override fun isListView(): Boolean {
        return enabled
    }

    override val contentUri: Uri
        get() = NGMediaStore.Media.contentUri

    fun setFolderId(folderId: Long?) {
        putLongArgument(folderIdKey, folderId)
    }

    override fun getDefaultSort(): Int {
        return 13
    }

    /**
     * Ignores name, so every instance of this fragment shares the "Folders" preference name.
     */
    override fun getPrefName(name: String): String {
        return "Folders"
    }

    override fun createItemsHandler(): (SelectableItem) -> Unit {
        return itemsHandler
    }

    override val reloadAction: () -> Unit
        get() = reloadItemsAction

    override fun getSortMenuResId(): Int {
        return R.menu.songs_sort
    }

    override fun createItemClickHandler(): (SelectableItem) -> Unit {
        return itemClickHandler
    }

    /**
     * A selected folder expands into the track ids from collectFolderTracks, and a selected track
     * adds its own id. Ids follow selection order and are not de-duplicated.
     */
    override val selectedIds: Array<Long> get() {
        val ids = mutableListOf<Long>()
        adapter.getSelectedItems().forEach { item ->
            if (item is FolderItem) {
                ids.addAll(viewModel.collectFolderTracks(item.id) as List<Long>)
            } else if (item is TrackItem) {
                ids.add(item.id)
            }
        }
        return ids.toTypedArray()
    }

    override fun getQuantityStringRes(): Int {
        return itemsPluralRes
    }

    /**
     * Derived from the current sortType and sortReverse through SongsFragment2.buildSortOrder.
     */
    override val sortKey: String
        get() = SongsFragment2.buildSortOrder(sortType, sortReverse)

    class FolderViewHolder(parent: ViewGroup, private val selectable: Boolean) : MediaItemViewHolder(parent, selectable) {
        companion object {
            /**
             * Shared by every holder. The icon is loaded with the first holder's context and
             * theme, and the label is loaded the first time an unknown artist is bound.
             */
            private var folderIcon: Drawable? = null
            private var unknownArtistLabel: String? = null
        }

        init {
            if (folderIcon == null) {
                folderIcon = ResourcesCompat.getDrawable(parent.context.resources, R.drawable.ic_folder_24dp,
                        parent.context.theme)
            }
        }

        // Assigning a tag also renders the row, because it goes through bindItem.
        override fun setTag(tag: Any?) {
            bindItem(tag as SelectableItem)
        }

        override fun clearArtwork() {
            setArtworkDrawable(ArtworkCache.getInstance().defaultAlbumArtwork2x)
        }

        // For a folder with folderCount 2 and trackCount 5, the subtitle is the two plural strings
        // joined by ", ". A count of zero drops its part, and if both are zero the subtitle is
        // empty.
        fun bindItem(item: SelectableItem) {
            super.setTag(item)
            when (item) {
                is FolderItem -> {
                    setArtworkDrawable(folderIcon)
                    titleView.text = item.info.name
                    val sb = StringBuilder()
                    if (item.folderCount > 0) {
                        sb.append(itemView.context.resources.getQuantityString(R.plurals.Nsubfolders, item.folderCount, item.folderCount))
                    }
                    if (item.trackCount > 0) {
                        if (sb.isNotEmpty()) {
                            sb.append(", ")
                        }
                        sb.append(itemView.context.resources.getQuantityString(R.plurals.Nsongs, item.trackCount, item.trackCount))
                    }
                    subtitleView.text = sb.toString()
                }
                is TrackItem -> {
                    // A track without an album shows its name over its artist. A track with an
                    // album shows the album over its formatted duration, which is null when
                    // duration is null.
                    if (item.album == null) {
                        titleView.text = item.name
                        // The artist string is compared with MediaStore.UNKNOWN_STRING and
                        // replaced by the localized unknown-artist label.
                        subtitleView.text = if (item.artist == MediaStore.UNKNOWN_STRING) {
                            if (unknownArtistLabel == null) {
                                unknownArtistLabel = itemView.context.getString(R.string.unknown_artist)
                            }
                            unknownArtistLabel!!
                        } else {
                            item.artist
                        }
                    } else {
                        titleView.text = item.album
                        subtitleView.text = item.duration?.let { FormatUtils.formatDuration(it.toLong()) }
                    }
                    bindArtwork(item.artworkPath)
                }
            }
        }
    }

    class FoldersAdapter(callback: ItemDiffCallback) : SelectableAdapter(callback, false) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            // The holder is built as selectable exactly when the adapter uses the list layout.
            return bindClickListeners(FolderViewHolder(parent, isListLayout))
        }

        /**
         * With payloads [1], only the indicator changes. With [1, 2] or no payloads, the row is
         * fully rebound and the indicator is set again.
         */
        override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int, payloads: MutableList<Any>) {
            var updateAll = false
            if (payloads.isNotEmpty()) {
                for (payload in payloads) {
                    when (payload) {
                        1 -> {
                            // The indicator is shown only for the track row whose id is the
                            // playing id (stateId).
                            val isSelected = holder.tag is TrackItem && (holder.tag as SelectableItem?)?.id == stateId
                            holder.playIndicator?.visibility = if (isSelected) View.VISIBLE else View.GONE
                        }
                        else -> {
                            updateAll = true
                        }
                    }
                }
            } else {
                updateAll = true
            }
            if (updateAll) {
                super.onBindViewHolder(holder, position, payloads)
                // Only track rows can show the indicator, so a folder whose id equals stateId
                // stays hidden.
                val isSelected = holder.tag is TrackItem && (holder.tag as SelectableItem?)?.id == stateId
                holder.playIndicator?.visibility = if (isSelected) View.VISIBLE else View.GONE
            }
        }
    }

    companion object {
        /**
         * The argument key under which folderId is stored and read.
         */
        const val folderIdKey = "FolderId"
    }
}
