/*
 * Shows the album library as a list or grid, optionally narrowed to one artist, composer or genre
 * whose ids are kept in the fragment's arguments. Once the activity is created, it picks an
 * AlbumViewModel, observes the model's albums flow and pushes the current filter, sort key and ids
 * into the model's query. Tapping an album opens it in the player activity through a replaceable
 * handler, while the play handler plays the whole album from the albums content URI.
 * AlbumViewHolder fills each row, replacing the media store's unknown marker with localized text
 * and then either appending a song count or tinting the text with the cover color, depending on
 * the layout.
 */
package com.valreVel.cloudPlayer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.color.MaterialColors
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.AlbumViewModel
import com.valreVel.providers.NGMediaStore
import unnamed.AlbumItem
import unnamed.ColorUtils
import unnamed.ItemDiffCallback
import unnamed.QueryArgs
import unnamed.SortSpec

class AlbumsFragment : ItemListFragment<AlbumItem, AlbumsFragment.AlbumViewHolder, AlbumViewModel>() {
    private val albumsPluralId: Int = R.plurals.Nalbums

    override fun isListView() = App.appState.albumsListView
    override fun onListViewChanged(isListView: Boolean) {
        App.appState.albumsListView = isListView
    }

    /**
     * Defaults to opening the album. setItemClickHandler can replace it or set it to null, and
     * createItemsHandler returns whatever is current.
     */
    private var itemClickHandler: ((AlbumItem) -> Unit)? = this::handleItemClick
    
    private val itemPlayHandler: (AlbumItem) -> Unit = this::playAlbum
    
    private fun handleItemClick(album: AlbumItem) {
        // The activity is resolved before posting, so a fragment whose host is not a
        // BasePlayerActivity posts nothing.
        val activity = activity as? BasePlayerActivity ?: return
        // The open runs later through the shared handler, not inside the click callback itself.
        ItemListFragment.handler.post {
            openAlbum(activity, album)
        }
    }
    
    private fun openAlbum(activity: BasePlayerActivity, album: AlbumItem) {
        val art = album.artworkPath?.let { "file://$it" }
        activity.openAlbum(album.id, album.album.name, art)
    }
    
    private fun playAlbum(album: AlbumItem) {
        playUri(contentUri, album.id, album.album.name, null, album.extras)
    }

    override val contentUri: Uri get() = NGMediaStore.Albums.contentUri
    /**
     * For example, getPrefName("Sort") gives "AlbumsSort", which keeps album preferences apart
     * from other lists.
     */
    override fun getPrefName(name: String) = "Albums$name"

    // Filters are kept in the fragment's arguments
    var artistId: Long?
        get() = getLongArgument(ARTIST_ID)
        set(value) { putLongArgument(ARTIST_ID, value) }
    var composerId: Long?
        get() = getLongArgument(COMPOSER_ID)
        set(value) { putLongArgument(COMPOSER_ID, value) }
    var genreId: Long?
        get() = getLongArgument(GENRE_ID)
        set(value) { putLongArgument(GENRE_ID, value) }

    fun setItemClickHandler(handler: ((AlbumItem) -> Unit)?) {
        itemClickHandler = handler
    }

    override fun createItemsHandler() = itemClickHandler
    override fun createItemClickHandler() = itemPlayHandler
    override fun createAdapter(): SelectableAdapter = AlbumAdapter(ItemDiffCallback())

    override fun getQuantityStringRes() = albumsPluralId
    /**
     * Rebuilt on every read from the current sortType and sortReverse.
     */
    override val sortKey: String get() = AlbumViewModel.buildSortOrder(SortSpec(sortType, sortReverse))
    override fun getSortMenuResId() = R.menu.albums_sort

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shared with the activity when the host asks for it, otherwise owned by this fragment
        val model = if ((activity as BaseActivity).isBackStackEmpty) {
            // Activity-scoped, so any fragment of the same activity that asks for AlbumViewModel
            // gets this same instance.
            ViewModelProvider(activity as FragmentActivity).get(AlbumViewModel::class.java)
        } else {
            // Fragment-scoped, so the model lives and is cleared with this fragment.
            ViewModelProvider(this).get(AlbumViewModel::class.java)
        }

        // Must be assigned before the next two lines, because both read viewModel.
        viewModel = model
        observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.albums)
        // The ids are read only here. Their setters only write arguments, so set them before this
        // runs.
        viewModel.applyQueryArgs { buildQueryArgs() }
    }

    /**
     * Inside this QueryArgs extension, bare names resolve to QueryArgs, which is why the
     * fragment's values need the this@AlbumsFragment qualifier.
     */
    private fun QueryArgs.buildQueryArgs() {
        filter = this@AlbumsFragment.filter
        sortKey = this@AlbumsFragment.sortKey
        composerId = this@AlbumsFragment.composerId
        artistId = this@AlbumsFragment.artistId
        genreId = this@AlbumsFragment.genreId
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.albums, menu)
    }

    companion object {
        const val COMPOSER_ID = "ComposerId"
        const val ARTIST_ID = "ArtistId"
        const val GENRE_ID = "GenreId"
    }

    /**
     * The adapter passes isListLayout here, so list rows show song counts and grid rows use cover
     * colors.
     */
    class AlbumViewHolder(parent: ViewGroup, private val showSongCount: Boolean) : MediaItemViewHolder(parent, showSongCount) {
        companion object {
            /**
             * Shared by every album holder and loaded from the application context the first time
             * an unknown value is bound.
             */
            private var unknownArtistName: String? = null
            private var unknownAlbumName: String? = null
        }

        override fun setTag(itemTag: Any?) {
            bindAlbum(itemTag as AlbumItem?)
        }

        override fun clearArtwork() {
            setArtworkDrawable(if (showSongCount) ArtworkCache.getInstance().getDefaultAlbumArtwork2x() else ArtworkCache.getInstance().getDefaultAlbumArtwork())
        }

        fun bindAlbum(album: AlbumItem?) {
            // Uses super because this class's own setTag calls bindAlbum and would recurse.
            super.setTag(album)
            val context = itemView.context.applicationContext
            var albumName = album?.album?.name
            if (albumName == MediaStore.UNKNOWN_STRING) {
                if (unknownAlbumName == null) unknownAlbumName = context.getString(R.string.unknown_album)
                albumName = unknownAlbumName
            }
            var artistName = album?.artistName
            if (artistName == MediaStore.UNKNOWN_STRING) {
                if (unknownArtistName == null) unknownArtistName = context.getString(R.string.unknown_artist)
                artistName = unknownArtistName
            }

            titleView.text = albumName

            bindArtwork(album?.artworkPath)

            // With songCount 12, the subtitle becomes the artist name followed by the 12-songs
            // plural in parentheses. For a null album, the subtitle is just null.
            if (showSongCount) {
                if (album != null) {
                    val songCount = album.songCount
                    val pluralsResources = context.resources.getQuantityString(R.plurals.Nsongs, songCount)
                    val songs = String.format(pluralsResources, songCount)
                    artistName = String.format("%s (%s)", artistName, songs)
                }
            } else {
                // With no cover color, black is used and the text stays black. Otherwise the title
                // gets the color that reads best on the item's background and the subtitle gets
                // the cover color. These colors are applied only in the light theme.
                val coverColor = album?.coverColor ?: Color.BLACK
                val textColor = if (coverColor != Color.BLACK) ColorUtils.getBestTextColor(MaterialColors.getColor(itemView, R.attr.containerBackground)) else Color.BLACK
                if (!SettingsUtils.isDarkTheme(context)) {
                    titleView.setTextColor(textColor)
                    subtitleView.setTextColor(coverColor)
                }
            }

            // Set after the branch so that it includes any song count appended above.
            subtitleView.text = artistName
        }
    }

}
