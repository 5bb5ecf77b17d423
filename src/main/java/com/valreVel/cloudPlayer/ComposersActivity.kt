/*
 * Drives the composer screens. A composer click, delayed by the shared click delay, opens that
 * composer's albums. An album click then opens one album together with the composer id read back
 * from the albums fragment. onItemPlayRequested instead opens the composer's songs. Each step
 * replaces the main container and is pushed to the back stack, and onCreate attaches the click
 * callbacks again after a restore.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.SearchView

import com.valreVel.cloudPlayerPro.R
import unnamed.AlbumItem
import unnamed.ComposerItem
import unnamed.ComposersFragment

class ComposersActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    /**
     * Posted through the shared handler, so the albums screen opens only after the click delay.
     */
    private val composerItemListener: ((ComposerItem) -> Unit) = { item ->
        ItemListFragment.handler.postDelayed({
            val composerId = item.id
            val composerName = item.details.name
            showAlbums(composerId, composerName)
        }, ItemListFragment.clickDelay())
        Unit
    }
    private val albumItemListener: ((AlbumItem) -> Unit) = { item ->
        ItemListFragment.handler.postDelayed({
            val albumId = item.id
            val fields = item.album
            val albumName = fields.name
            val artworkPath = item.artworkPath
            var albumArt: String? = null
            if (artworkPath != null) {
                albumArt = "file://" + artworkPath
            }
            showAlbumFragment(albumId, albumName, albumArt)
        }, ItemListFragment.clickDelay())
        Unit
    }

    override fun getTitleResId(): Int {
        return R.string.composers
    }

    override fun getBottomInset(): Int {
        return R.id.nav_composers
    }

    /**
     * Shows the songs for the given composer id. The literal placeholder title becomes the
     * localized unknown-composer text, and a reused songs fragment has its composer id
     * overwritten.
     */
    override fun onItemPlayRequested(contentUri: Uri, id: Long, title: String) {
        var name: String? = title
        if (name == "<unknown>") {
            name = getString(R.string.unknown_composer)
        }
        name!!
        var songsFragment: SongsFragment2? = null
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(SONGS_FRAGMENT_TAG)
        songsFragment = frag as? SongsFragment2
        if (songsFragment == null) {
            songsFragment = SongsFragment2()
        }
        songsFragment.composerId = id
        songsFragment.setTitleArgument(name)
        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        // commit throws IllegalStateException after the state is saved. The error is logged and
        // this navigation does not happen.
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Reuses the albums fragment found by tag or creates one, and sets the album click handler
     * each time so album clicks reach showAlbumFragment.
     */
    fun showAlbums(composerId: Long, composerName: String?) {
        var composerName = composerName
        if (composerName == "<unknown>") {
            composerName = getString(R.string.unknown_composer)
        }
        composerName!!
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG)
        var albumsFragment = frag as? AlbumsFragment
        if (albumsFragment == null) {
            albumsFragment = AlbumsFragment()
        }
        albumsFragment.setItemClickHandler(albumItemListener)
        albumsFragment.composerId = composerId
        albumsFragment.setTitleArgument(composerName)
        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, albumsFragment, ALBUMS_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Needs the albums fragment to be present with a composer id set, otherwise the cast or the !!
     * throws. That holds for clicks coming from the albums screen that showAlbums opened.
     */
    private fun showAlbumFragment(albumId: Long, albumName: String?, artworkPath: String?) {
        val fm = supportFragmentManager
        val frag2 = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG)
        val albumsFragment = frag2 as AlbumsFragment
        val composerId = albumsFragment.composerId!!
        val frag = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG)
        var newFragment = frag as? AlbumFragment
        if (newFragment == null) {
            newFragment = AlbumFragment()
        }
        // The composer id from the albums screen is passed along with the album id and name.
        newFragment.setAlbumInfo(albumId, -1, composerId, albumName, artworkPath)
        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, newFragment, ALBUM_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start adds the composers list as the root, without a back stack entry.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val composersFragment = ComposersFragment()
            composersFragment.callback = composerItemListener
            val ft = fm.beginTransaction()
            ft.add(R.id.main_container, composersFragment, COMPOSERS_FRAGMENT_TAG).commit()
        } else {
            // Restored fragments are looked up by tag and given their callbacks again, and the
            // safe casts skip any that are absent.
            var fragment = supportFragmentManager.findFragmentByTag(COMPOSERS_FRAGMENT_TAG) as? ComposersFragment
            fragment?.callback = composerItemListener
            var fragment2 = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? AlbumsFragment
            fragment2?.setItemClickHandler(albumItemListener)
        }
    }

    companion object {

        private val TAG = "ComposersActivity"
        private val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        private val SONGS_FRAGMENT_TAG = "SongsFragment"
        private val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private val COMPOSERS_FRAGMENT_TAG = "ComposersFragment"
    }
}
