/*
 * Shows either album artists or track artists, chosen by a flag kept in the fragment's arguments
 * that also decides the content URI used for playback. The view model is always taken from the
 * activity. After creation, the fragment observes the model's artists flow and pushes the filter,
 * sort key and flag into the model's query, and a later change to the flag updates only that part
 * of the query. ArtistViewHolder shows the artist name and, in list layout, a count in the
 * subtitle.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.ArtistViewModel
import com.valreVel.providers.NGMediaStore
import unnamed.ArtistItem
import unnamed.ItemDiffCallback
import unnamed.QueryArgs
import unnamed.SortSpec

class ArtistsFragment : ItemListFragment<ArtistItem, ArtistsFragment.ArtistViewHolder, ArtistViewModel>() {
    private val artistsPluralId: Int = R.plurals.Nartists

    override fun isListView() = App.appState.artistsListView
    override fun onListViewChanged(isListView: Boolean) {
        App.appState.artistsListView = isListView
    }

    /**
     * Null unless setItemClickHandler supplies one. AlbumsFragment, by contrast, defaults to its
     * own handler.
     */
    private var itemClickHandler: ((ArtistItem) -> Unit)? = null
    
    /**
     * False when the argument was never stored.
     */
    var isTrackArtists: Boolean
        get() = getBooleanArgument(QUERY_TRACK_ARTISTS) ?: false
        set(value) {
            putBooleanArgument(QUERY_TRACK_ARTISTS, value)
            // Before attach, only the argument is stored and onActivityCreated reads it when building the query.
            // Once attached, the live query is updated too.
            if (activity != null) {
                // The lambda sets only the artist flag on the query arguments.
                viewModel.applyQueryArgs { applyTrackArtistsFlag(value) }
            }
        }
    
    private val itemPlayHandler: (ArtistItem) -> Unit = this::playArtist
    
    private fun playArtist(item: ArtistItem) {
        playUri(contentUri, item.id, item.artist.name, null, item.extras)
    }

    /**
     * true selects artistsUri and false selects albumArtistsUri, so playback follows the kind of
     * artist being listed.
     */
    override val contentUri: Uri get() = if (isTrackArtists) NGMediaStore.Artists.artistsUri else NGMediaStore.Artists.albumArtistsUri

    override fun getPrefName(name: String) = "Artists$name"

    fun setItemClickHandler(handler: ((ArtistItem) -> Unit)?) {
        itemClickHandler = handler
    }

    override fun createItemsHandler() = itemClickHandler

    override fun createItemClickHandler() = itemPlayHandler
    override fun createAdapter(): SelectableAdapter = ArtistAdapter(ItemDiffCallback())

    override fun getQuantityStringRes() = artistsPluralId
    override val sortKey: String get() = ArtistViewModel.buildSortOrder(SortSpec(sortType, sortReverse))
    override fun getSortMenuResId() = R.menu.artists_sort

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Unlike AlbumsFragment, this is always activity-scoped, so every fragment of the activity
        // shares one ArtistViewModel.
        viewModel = ViewModelProvider(activity as FragmentActivity).get(ArtistViewModel::class.java)
        observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.artists)
        viewModel.applyQueryArgs { buildArtistQueryArgs() }
    }

    private fun QueryArgs.buildArtistQueryArgs() {
        filter = this@ArtistsFragment.filter
        sortKey = this@ArtistsFragment.sortKey
        // Uses the same flag as the setter, so both ways of filling the query agree.
        artist = isTrackArtists
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.artists, menu)
    }

    companion object {
        const val QUERY_TRACK_ARTISTS = "QueryTrackArtists"
        
        /**
         * Private to the companion but still reachable from the isTrackArtists setter's lambda.
         */
        private fun QueryArgs.applyTrackArtistsFlag(isTrackArtists: Boolean) {
            artist = isTrackArtists
        }
    }

    class ArtistViewHolder(
        parent: ViewGroup,
        private val showCounts: Boolean
    ) : MediaItemViewHolder(parent, showCounts) {
        companion object {
            private var unknownArtistName: String? = null
        }

        init {
            // Grid rows hide the subtitle for the holder's whole life.
            if (!showCounts) {
                subtitleView.visibility = View.GONE
            }
        }

        override fun setTag(itemTag: Any?) {
            bindArtist(itemTag as ArtistItem?)
        }

        override fun clearArtwork() {
            setArtworkDrawable(if (showCounts) ArtworkCache.getInstance().getDefaultArtistArtwork2x() else ArtworkCache.getInstance().getDefaultArtistArtwork())
        }

        fun bindArtist(artist: ArtistItem?) {
            // Uses super because this class's own setTag calls bindArtist and would recurse.
            super.setTag(artist)
            val context = itemView.context.applicationContext
            var artistName = artist?.artist?.name
            if (artistName == MediaStore.UNKNOWN_STRING) {
                if (unknownArtistName == null) unknownArtistName = context.getString(R.string.unknown_artist)
                artistName = unknownArtistName
            }

            titleView.text = artistName

            if (showCounts) {
                // Cleared explicitly because neither let block below runs for a null artist.
                if (artist == null) { subtitleView.text = null }

                // Both counts write the same subtitle, so the song count wins when present. For
                // example, albumCount 3 and songCount 40 leave the 40-songs string.
                artist?.albumCount?.let { it ->
                    val albumCount = it.toInt()
                    val pluralsResources = context.resources.getQuantityString(R.plurals.Nalbums, albumCount)
                    subtitleView.text = String.format(pluralsResources, albumCount)
                }

                artist?.songCount?.let { it ->
                    val songCount = it.toInt()
                    val pluralsResources = context.resources.getQuantityString(R.plurals.Nsongs, songCount)
                    subtitleView.text = String.format(pluralsResources, songCount)
                }
            }

            // Bound in both layouts, after the text.
            bindArtwork(artist?.artworkPath)
        }
    }

}
