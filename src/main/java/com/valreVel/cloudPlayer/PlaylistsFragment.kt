/*
 * Shows playlists from the shared CollectionList view model in a selectable recycler, with the
 * list/grid choice stored in App.appState. PlaylistViewHolder sets the title and artwork and, in
 * the artwork layout, a stats subtitle that it loads on an IO thread and caches on the item. On
 * first creation the fragment starts a background artwork refresh for two built-in playlists. It
 * then observes the view model's collections flow and applies filter and sort. Tapping a playlist
 * plays it through its content URI, and the reload action opens the new-playlist dialog.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.CollectionList
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ItemDiffCallback
import unnamed.MediaDao
import unnamed.PlaylistItem

class PlaylistsFragment : ItemListFragment<PlaylistItem, PlaylistsFragment.PlaylistViewHolder, CollectionList>() {
    /**
     * Set from outside through setSelectionListener and returned as the items handler; null means
     * no handler.
     */
    private var selectionListener: ((PlaylistItem) -> Unit)? = null

    override fun getQuantityStringRes() = R.plurals.Nplaylists
    override fun getFabLayout(): Int? = R.layout.fab_plus
    override fun getPrefName(name: String): String = "Playlists$name"
    override val sortKey = CollectionList.sortOrder

    private val newPlaylistAction: () -> Unit = { showImportDialog() }


    class PlaylistViewHolder(parent: ViewGroup, val showArtwork: Boolean) :
            MediaItemViewHolder(parent, showArtwork) {
        /**
         * Routing setTag through bindPlaylist keeps the title, subtitle and artwork in step with
         * the tag.
         */
        override fun setTag(tag: Any?) = bindPlaylist(tag as PlaylistItem?)

        init {
            // Without artwork the subtitle stays hidden, and bindPlaylist never loads stats for
            // it.
            if (!showArtwork) {
                subtitleView.visibility = View.GONE
            }
        }

        override fun clearArtwork() {
            val artworkCache = ArtworkCache.getInstance()
            // The artwork layout uses the 2x default drawable; the other layout uses the normal
            // one.
            setArtworkDrawable(if (showArtwork) artworkCache.defaultAlbumArtwork2x else artworkCache.defaultAlbumArtwork)
        }

        fun bindPlaylist(playlist: PlaylistItem?) {
            // Calls super.setTag, not setTag: setTag routes back into bindPlaylist and would
            // recurse.
            super.setTag(playlist)
            val playlistName = playlist?.info?.name
            val context = itemView.getContext().getApplicationContext()
            titleView.text = playlistName
            if (showArtwork) {
                // A null playlist, or one with cached stats, is shown at once; for null the text
                // becomes null, which clears the previous row's subtitle.
                if (playlist == null || playlist.stats != null) {
                    subtitleView.text = playlist?.stats?.format(context)
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        val stats = withContext(Dispatchers.IO) {
                            val ratingDao = MediaDatabase.getDatabase(context).getRatingDao()
                            val artworkDao = MediaDatabase.getDatabase(context).getArtworkDao()
                            // built-in playlists have negative ids
                            when (playlist.id) {
                                -2L -> ratingDao.getStatsForQuery(MediaDao.QUERIES.recentlyAdded())
                                -3L -> ratingDao.getFavoritesStats()
                                -4L -> ratingDao.getRecentlyRatedStats()
                                else -> {
                                    artworkDao.getPlaylistStats(playlist.id)
                                }
                            }
                        }
                        // Caching the stats on the item lets later binds of the same item skip the
                        // query.
                        playlist.stats = stats
                        // The holder may have been rebound to another playlist while the query
                        // ran, so the subtitle is written only if the tag is still this playlist.
                        if (getTag() == playlist) {
                            subtitleView.text = stats.format(context)
                        }
                    }
                }
            }
            bindArtwork(playlist?.artworkKey)
        }
    }

    override val reloadAction: () -> Unit
        get() = newPlaylistAction

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs only on a fresh start, not when restoring from saved state.
        if (savedInstanceState == null) {
            activity?.applicationContext?.let {
                GlobalScope.launch(Dispatchers.IO) {
                    refreshSpecialArtwork(it)
                }
            }
        }
        // Scoping to the activity means fragments of the same activity share one CollectionList
        // instance.
        viewModel = ViewModelProvider(activity as FragmentActivity).get(CollectionList::class.java)
        observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.collectionsFlow)
        // Selection comes from the base class filter and sort order from CollectionList.sortOrder.
        viewModel.applyQueryArgs {
            setSelection(this@PlaylistsFragment.filter)
            setSortOrder(this@PlaylistsFragment.sortKey)
        }
    }

    override fun createAdapter() = PlaylistViewHolderFactory(ItemDiffCallback())
    /**
     * The layout choice is read from App.appState, and onListViewChanged writes it back there.
     */
    override fun isListView(): Boolean = App.appState.playlistsListView
    override fun onListViewChanged(listView: Boolean) {
        App.appState.playlistsListView = listView
    }

    /**
     * The upsell layout replaces the base layout when shouldShowUpsell returns true.
     */
    override fun getLayoutRes(context: Context) =
            if (shouldShowUpsell(context)) R.layout.recycler_view_upsell else super.getLayoutRes(context)

    class PlaylistViewHolderFactory(u: ItemDiffCallback) : SelectableAdapter(u) {
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): PlaylistViewHolder {
            // isListLayout is passed as showArtwork, so only list-layout rows get subtitles, stats
            // and the 2x default artwork.
            return bindClickListeners(PlaylistViewHolder(parent, isListLayout))
        }
    }

    fun setSelectionListener(m: ((PlaylistItem) -> Unit)?) {
        selectionListener = m
    }

    override fun createItemsHandler(): ((PlaylistItem) -> Unit)? {
        return selectionListener
    }

    override val contentUri: Uri
        get() = NGMediaStore.Collection2.contentUri

    /**
     * The import item is hidden only when a BaseActivity host reports a pick intent; any other
     * host keeps it visible.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.playlists, menu)
        (menu.findItem(R.id.import_playlists_menu_item))?.isVisible = (activity as? BaseActivity)?.isPickIntent() != true
    }

    /**
     * Smart-mix playlists pass 4 as the last playUri argument, and all others pass 0.
     */
    private val itemClickListener: (PlaylistItem) -> Unit = { playlist ->
        val uri = contentUri
        playUri(uri, playlist.id, playlist.info.name, null, if (playlist.info.smartMix == true) 4 else 0)
        Unit
    }

    override fun createItemClickHandler() = itemClickListener

    fun showImportDialog() {
        (activity as BasePlayerActivity).showNewPlaylistDialog(null)
    }

    /**
     * The ids -3 and -4 match the favorites and recently-rated branches in bindPlaylist.
     */
    fun refreshSpecialArtwork(context: Context) {
        val playlists = longArrayOf(
                -3L,
                -4L
        )
        ArtworkService.processPlaylistImage(context, playlists)
    }
}
