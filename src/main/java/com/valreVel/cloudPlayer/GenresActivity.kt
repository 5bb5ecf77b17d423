package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.SearchView

import com.valreVel.cloudPlayerPro.R

import unnamed.AlbumItem
import unnamed.GenreItem
import unnamed.GenresFragment
import unnamed.ScopeLauncher

/**
 * Genre browsing: genres lead to that genre's albums and then to one album. A play request on a
 * genre opens its songs.
 */
class GenresActivity : BasePlayerActivity(), SearchView.m {

    private val genreClickListener: (GenreItem) -> Unit = this@GenresActivity::handleGenreClick

    private fun handleGenreClick(item: GenreItem) {
        ScopeLauncher.launch(ItemListFragment.scope()) { openGenre(item) }
    }

    private fun openGenre(item: GenreItem) {
        showAlbumsFragment(item.getId(), item.getInfo().getName())
    }

    private val albumClickListener: (AlbumItem) -> Unit = this@GenresActivity::handleAlbumClick

    private fun handleAlbumClick(item: AlbumItem) {
        ScopeLauncher.launch(ItemListFragment.scope()) { openAlbum(item) }
    }

    private fun openAlbum(item: AlbumItem) {
        showAlbumsFragmentForAlbum(item.getId(), item.getInfo().getTitle(), item.getArtworkPath()?.let { "file://$it" })
    }

    override val titleResId
        get() = R.string.genres

    override val bottomInset
        get() = R.id.nav_genres

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragments come back under their tags, but the click handlers are
        // lambdas held by this activity. They are attached again here.
        if (savedInstanceState == null) {
            g0().n().run {
                val fragment = GenresFragment()
                fragment.setSelector(genreClickListener)
                b(R.id.main_container, fragment, GENRES_FRAGMENT_TAG).h()
            }
        } else {
            (g0().h0(GENRES_FRAGMENT_TAG) as? GenresFragment)?.setSelector(genreClickListener)
            (g0().h0(ALBUMS_FRAGMENT_TAG) as? NextGenAlbumsFragment)?.setItemClickHandler(albumClickListener)
        }
    }

    override fun onItemPlayRequested(contentUri: Uri, id: Long, title: String) {
        // "<unknown>" is replaced by the localized unknown-genre title.
        val genreTitle = if (title == "<unknown>") getString(R.string.unknown_genre) else title
        val fm = g0()
        // An existing fragment under the tag is reused before a new one is created.
        val songsFragment = fm.h0(SONGS_FRAGMENT_TAG) as? SongsFragment2 ?: SongsFragment2()
        songsFragment.setGenreId(id)
        songsFragment.setTitleArgument(genreTitle)
        fm.n().run {
            r(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
            f(null)
            // An IllegalStateException from the commit is logged and that navigation does not
            // happen.
            try {
                h()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "commit error", e)
            }
        }
    }

    fun showAlbumsFragment(id: Long, title: String) {
        val genreTitle = if (title == "<unknown>") getString(R.string.unknown_genre) else title
        val fm = g0()
        val albumsFragment = fm.h0(ALBUMS_FRAGMENT_TAG) as? NextGenAlbumsFragment ?: NextGenAlbumsFragment()
        albumsFragment.setItemClickHandler(albumClickListener)
        albumsFragment.setGenreId(id)
        albumsFragment.setTitleArgument(genreTitle)
        fm.n().run {
            r(R.id.main_container, albumsFragment, ALBUMS_FRAGMENT_TAG)
            f(null)
            try {
                h()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "commit error", e)
            }
        }
    }

    private fun showAlbumsFragmentForAlbum(id: Long, title: String, uri: String?) {
        val fm = g0()
        // Album clicks only come from the albums fragment, which always gets a genre id. If it is
        // absent under its tag, the cast or the !! throws.
        val albumsFragment = fm.h0(ALBUMS_FRAGMENT_TAG) as NextGenAlbumsFragment
        val albumsFragmentGenreId = albumsFragment.getGenreId()!!
        val af = fm.h0(ALBUM_FRAGMENT_TAG) as? AlbumFragment ?: AlbumFragment()
        af.setAlbumInfo(id, albumsFragmentGenreId, -1L, title, uri)
        fm.n().run {
            r(R.id.main_container, af, ALBUM_FRAGMENT_TAG)
            f(null)
            try {
                h()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "commit error", e)
            }
        }
    }

    companion object {
        private val TAG = "GenresActivity"
        private val GENRES_FRAGMENT_TAG = "GenresFragment"
        private val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        private val SONGS_FRAGMENT_TAG = "SongsFragment"
    }
}
