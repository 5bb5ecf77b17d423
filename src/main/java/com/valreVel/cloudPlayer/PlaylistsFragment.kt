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
import unnamed.backgroundDispatcher
import unnamed.runInBackground

class PlaylistsFragment : ItemListFragment<PlaylistItem, PlaylistsFragment.PlaylistViewHolder, CollectionList>() {
    private var selectionListener: ((Array<Long>) -> Unit)? = null

    override val titleResId = R.plurals.Nplaylists
    override val fabLayoutId = R.layout.fab_plus
    override fun getPrefName(name: String): String = "Playlists$name"
    override val sortKey = CollectionList.sortClauses.defaultClause()

    private val reloadAction: () -> Unit = { showImportDialog() }


    class PlaylistViewHolder(parent: ViewGroup, val showArtwork: Boolean) :
            MediaItemViewHolder(parent, showArtwork) {
        override var tag: Any?
            get() = super.tag
            set(value) = bindPlaylist(value as PlaylistItem?)

        init {
            // showArtwork comes from the adapter's list-layout flag; the other layout shows titles
            // only.
            if (!showArtwork) {
                subtitleView.visibility = View.GONE
            }
        }

        override fun clearArtwork() {
            val artworkCache = ArtworkCache.getInstance()
            // The larger default artwork matches the layout that shows artwork and the subtitle.
            setArtworkDrawable(if (showArtwork) artworkCache.defaultAlbumArtwork2x else artworkCache.defaultAlbumArtwork)
        }

        fun bindPlaylist(playlist: PlaylistItem?) {
            // Assign super.tag, not tag: the tag setter routes back into bindPlaylist and would
            // recurse.
            super.tag = playlist
            val playlistName = playlist?.info?.name
            // The application context is captured because the coroutine can outlive this view and
            // its activity.
            val context = itemView.getContext().getApplicationContext()
            titleView.text = playlistName
            // Without artwork the subtitle is hidden, so stats are never loaded in that mode.
            if (showArtwork) {
                // A null playlist clears the subtitle; cached stats are shown at once without a
                // background query.
                if (playlist == null || playlist.stats != null) {
                    subtitleView.text = playlist?.stats?.format(context)
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        val stats = withContext(backgroundDispatcher()) {
                            val ratingDao = MediaDatabase.getDatabase(context).getRatingDao()
                            val artworkDao = MediaDatabase.getDatabase(context).getArtworkDao()
                            // built-in playlists have negative ids
                            when (playlist.id) {
                                -2L -> ratingDao.getStatsForQuery(MediaDao.QUERIES.mostPlayed())
                                -3L -> ratingDao.getFavoritesStats()
                                -4L -> ratingDao.getRecentlyRatedStats()
                                else -> {
                                    artworkDao.getPlaylistStats(playlist.id)
                                }
                            }
                        }
                        // Stats are cached on the item so later binds take the synchronous branch
                        // instead of querying again.
                        playlist.stats = stats
                        // The holder may have been recycled to another playlist while stats
                        // loaded; only write the subtitle if it is still bound to this one.
                        if (tag == playlist) {
                            subtitleView.text = stats.format(context)
                        }
                    }
                }
            }
            bindArtwork(playlist?.artworkKey)
        }
    }

    override fun getReloadAction(): () -> Unit {
        return reloadAction
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs only on first creation, not when state is restored, so the artwork refresh is not
        // repeated on recreation.
        if (savedInstanceState == null) {
            activity?.applicationContext?.let {
                runInBackground {
                    refreshSpecialArtwork(it)
                }
            }
        }
        viewModel = ViewModelProvider(activity as FragmentActivity).get(CollectionList::class.java)
        // Observe before applying query args so the flow is collected when the selection and sort
        // order change.
        observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.collectionsFlow)
        viewModel.applyQueryArgs {
            setSelection(this@PlaylistsFragment.filter)
            setSortOrder(this@PlaylistsFragment.sortKey)
        }
    }

    override fun createAdapter() = PlaylistViewHolderFactory(ItemDiffCallback())
    override var isListView: Boolean
        get() = App.appState.playlistsListView
        set(value) {
            App.appState.playlistsListView = value
        }

    override fun getLayoutRes(context: Context) =
            if (shouldShowUpsell(context)) R.layout.recycler_view_upsell else super.getLayoutRes(context)

    class PlaylistViewHolderFactory(u: ItemDiffCallback) : SelectableAdapter(u) {
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): PlaylistViewHolder {
            return registerViewHolder(PlaylistViewHolder(parent, isListLayout)) as PlaylistViewHolder
        }
    }

    fun setSelectionListener(m: ((Array<Long>) -> Unit)?) {
        selectionListener = m
    }

    override fun getCreateItemsHandler(): ((Array<Long>) -> Unit)? {
        return selectionListener
    }

    override val contentUri2: Uri
        get() = NGMediaStore.Collection2.CONTENT_URI

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.playlists, menu)
        (menu.findItem(R.id.import_playlists_menu_item))?.isVisible = (activity as? BaseActivity)?.isPickIntent() != true
    }

    override val itemClickListener: (PlaylistItem) -> Unit = { playlist ->
        val uri = contentUri2
        playUri(uri, playlist.getId(), playlist.info.name, null, if (playlist.info.smartMix == true) 4 else 0)
        Unit
    }

    fun showImportDialog() {
        (activity as BasePlayerActivity).showNewPlaylistDialog(null)
    }

    /**
     * Only the favorites (-3) and recently rated (-4) built-in playlists are refreshed; -2 is not
     * included.
     */
    fun refreshSpecialArtwork(context: Context) {
        val playlists = longArrayOf(
                -3L,
                -4L
        )
        ArtworkService.updateNotification(context, playlists)
    }
}
