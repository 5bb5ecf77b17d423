/*
 * Hosts genre browsing in main_container: it starts with a GenresFragment and drills down either
 * to a genre's albums and then one album, or to a genre's songs. Each step replaces the container
 * and goes on the back stack. An existing fragment is reused by tag when found. Click listeners
 * are set when fragments are created and set again in onCreate after recreation.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.SearchView

import com.valreVel.cloudPlayerPro.R

import unnamed.AlbumItem
import unnamed.GenreItem
import unnamed.GenresFragment

class GenresActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    /**
     * Kept as a field so new and restored fragments get the same function reference.
     */
    private val genreClickListener: (GenreItem) -> Unit = this@GenresActivity::handleGenreClick

    private fun handleGenreClick(item: GenreItem) {
        // The open is posted to ItemListFragment.handler, so the transaction runs after the click
        // callback returns.
        ItemListFragment.handler.post { openGenre(item) }
    }

    private fun openGenre(item: GenreItem) {
        showAlbumsFragment(item.id, item.info.name!!)
    }

    private val albumClickListener: (AlbumItem) -> Unit = this@GenresActivity::handleAlbumClick

    private fun handleAlbumClick(item: AlbumItem) {
        ItemListFragment.handler.post { openAlbum(item) }
    }

    private fun openAlbum(item: AlbumItem) {
        showAlbumsFragmentForAlbum(item.id, item.album.name!!, item.artworkPath?.let { "file://$it" })
    }

    override fun getTitleResId() = R.string.genres

    override fun getBottomInset() = R.id.nav_genres

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The genres fragment is added only on a fresh start. After recreation the fragment
        // manager restores the fragments, and only the listeners are reattached.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().run {
                val fragment = GenresFragment()
                fragment.selector = genreClickListener
                add(R.id.main_container, fragment, GENRES_FRAGMENT_TAG).commit()
            }
        } else {
            (supportFragmentManager.findFragmentByTag(GENRES_FRAGMENT_TAG) as? GenresFragment)?.selector = genreClickListener
            (supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment)?.setItemClickHandler(albumClickListener)
        }
    }

    override fun onItemPlayRequested(contentUri: Uri, id: Long, title: String) {
        // The literal "<unknown>" is shown as the localised unknown-genre string.
        val genreTitle = if (title == "<unknown>") getString(R.string.unknown_genre) else title
        val fm = supportFragmentManager
        val songsFragment = fm.findFragmentByTag(SONGS_FRAGMENT_TAG) as? SongsFragment2 ?: SongsFragment2()
        songsFragment.genreId = id
        songsFragment.setTitleArgument(genreTitle)
        fm.beginTransaction().run {
            replace(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
            // Back returns to the previous list.
            addToBackStack(null)
            try {
                commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "commit error", e)
            }
        }
    }

    fun showAlbumsFragment(id: Long, title: String) {
        val genreTitle = if (title == "<unknown>") getString(R.string.unknown_genre) else title
        val fm = supportFragmentManager
        val albumsFragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment ?: AlbumsFragment()
        albumsFragment.setItemClickHandler(albumClickListener)
        albumsFragment.genreId = id
        albumsFragment.setTitleArgument(genreTitle)
        fm.beginTransaction().run {
            replace(R.id.main_container, albumsFragment, ALBUMS_FRAGMENT_TAG)
            addToBackStack(null)
            try {
                commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "commit error", e)
            }
        }
    }

    private fun showAlbumsFragmentForAlbum(id: Long, title: String, uri: String?) {
        val fm = supportFragmentManager
        // A hard cast, because albumClickListener is only set on the AlbumsFragment, which must be
        // present with genreId set. That genre id goes to the album with -1L in the third slot.
        val albumsFragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as AlbumsFragment
        val albumsFragmentGenreId = albumsFragment.genreId!!
        val af = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG) as? AlbumFragment ?: AlbumFragment()
        af.setAlbumInfo(id, albumsFragmentGenreId, -1L, title, uri)
        fm.beginTransaction().run {
            replace(R.id.main_container, af, ALBUM_FRAGMENT_TAG)
            addToBackStack(null)
            try {
                commit()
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
