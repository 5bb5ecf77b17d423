/*
 * Shows the artist list and drills into one artist by swapping fragments in the main container,
 * with each step pushed onto the back stack. An artist click runs through the shared handler after
 * the click delay. It then opens that artist's albums or songs, depending on whether the list
 * fragment is in track-artist mode, and an album click then opens a single album. The toolbar
 * spinner switches that mode and stores it in App.appState.navigationItem, which sets the mode
 * when the list is first created.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView

import com.valreVel.cloudPlayerPro.R
import unnamed.AlbumItem
import unnamed.ArtistItem

class ArtistsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    private lateinit var artistsFragment: ArtistsFragment
    /**
     * Spinner position 1 means track artists and any other position means album artists. The
     * choice goes into shared app state and into the list fragment if one is found. Returning true
     * marks the selection as handled.
     */
    private val spinnerNavListener = ActionBar.OnNavigationListener { position: Int, _: Long ->
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(ARTISTS_FRAGMENT_TAG)
        val artistsFragment = frag as? ArtistsFragment
        App.appState.navigationItem = position == 1
        artistsFragment?.isTrackArtists = position == 1
        true
    }
    private var spinnerAdapter: ArrayAdapter<CharSequence>? = null
    /**
     * The mode is read when the posted block runs, so a track-artist list (isTrackArtists true,
     * detail false) opens songs and an album-artist list opens albums.
     */
    private val artistItemListener: ((ArtistItem) -> Unit) = { item ->
        ItemListFragment.handler.postDelayed({
            val artistId = item.id
            val artistName = item.artist.name
            val oldValue = artistsFragment
            showArtistContent(artistId, artistName, !oldValue.isTrackArtists)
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
            if(artworkPath != null) {
                albumArt = "file://$artworkPath"
            }
            showAlbumFragment(albumId, albumName, albumArt)
        }, ItemListFragment.clickDelay())
        Unit
    }

    override fun getTitleResId(): Int {
        return R.string.artists
    }

    override fun getBottomInset(): Int {
        return R.id.nav_artists
    }

    /**
     * Always opens the artist's songs, never the albums.
     */
    override fun openArtist(id: Long, title: String) {
        showArtistContent(id, title, false)
    }

    /**
     * A detail of true shows the artist's albums, and false or null shows the songs. An existing
     * fragment with the matching tag is reused and updated rather than recreated.
     */
    fun showArtistContent(artistId: Long, artistName: String?, detail: Boolean?) {
        setBottomSheetExpanded(false, true)
        var artistName = artistName
        if(artistName == "<unknown>") {
            artistName = getString(R.string.unknown_artist)
        }
        // A null name throws NullPointerException here, before any transaction is started.
        artistName!!
        var albumsFragment: AlbumsFragment? = null
        var songsFragment: SongsFragment2? = null
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        if(detail == true) {
            val frag = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG)
            albumsFragment = frag as? AlbumsFragment
            if(albumsFragment == null) {
                albumsFragment = AlbumsFragment()
            }
            albumsFragment.setItemClickHandler(albumItemListener)
            albumsFragment.artistId = artistId
            albumsFragment.setTitleArgument(artistName)
            ft.replace(R.id.main_container, albumsFragment, "AlbumsFragment")
        } else {
            val frag = fm.findFragmentByTag(SONGS_FRAGMENT_TAG)
            songsFragment = frag as? SongsFragment2
            if(songsFragment == null) {
                songsFragment = SongsFragment2()
            }
            songsFragment.artistId = artistId
            songsFragment.setTitleArgument(artistName)
            ft.replace(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
        }
        ft.addToBackStack(null)
        // commit throws IllegalStateException once the activity state is saved. The error is only
        // logged and this navigation is dropped.
        try {
            ft.commit()
        } catch(e:IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Opens one album, reusing the album fragment found by tag when present, with the same back
     * stack and commit handling as showArtistContent.
     */
    fun showAlbumFragment(albumId: Long, albumName: String?, artworkPath: String?) {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG)
        var newFragment = frag as? AlbumFragment
        if(newFragment == null) {
            newFragment = AlbumFragment()
        }
        newFragment.setAlbum(albumId, albumName, artworkPath)
        val ft = fm.beginTransaction()
        ft.replace(R.id.main_container, newFragment, ALBUM_FRAGMENT_TAG)
        ft.addToBackStack(null)
        try {
            ft.commit()
        } catch(e:IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the list is added without a back stack entry, so it is the screen shown
        // when the back stack is empty, which is when setupToolbar shows the spinner.
        if(savedInstanceState == null) {
            val fm = supportFragmentManager
            val artistsFragment = ArtistsFragment()
            this.artistsFragment = artistsFragment
            artistsFragment.isTrackArtists = App.appState.navigationItem
            artistsFragment.setItemClickHandler(artistItemListener)
            val ft = fm.beginTransaction()
            ft.add(R.id.main_container, artistsFragment, ARTISTS_FRAGMENT_TAG).commit()
            // An ArtistId extra other than -1 opens that artist's songs on top of the list
            // straight away. ArtistName must then be present, or the !! throws.
            val artistId = intent.getLongExtra("ArtistId", -1)
            if(artistId != -1L) {
                val artistName = intent.getStringExtra("ArtistName")!!
                showArtistContent(artistId, artistName, false)
            }
        } else {
            // After a restore the fragments come back from the fragment manager and only the
            // listeners are set again here. This cast throws if no fragment has the artists tag.
            var fragment = supportFragmentManager.findFragmentByTag(ARTISTS_FRAGMENT_TAG) as ArtistsFragment
            artistsFragment = fragment
            fragment.setItemClickHandler(artistItemListener)
            val maybeSongsFragment = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG)as?AlbumsFragment
            maybeSongsFragment?.setItemClickHandler(albumItemListener)
        }
        setupToolbar()
    }

    override fun refreshToolbar() {
        super.refreshToolbar()
        // With an empty back stack the toolbar is rebuilt at once. Otherwise the rebuild is posted
        // to the shared handler and runs after the current message.
        if(isBackStackEmpty) {
            setupToolbar()
        } else {
            ItemListFragment.handler.post { this.setupToolbar() }
        }
    }
    /**
     * Inside a drill-down the up arrow and standard bar are shown, while the artist-type spinner
     * appears only at the root.
     */
    fun setupToolbar() {
        val backstackEmpty = isBackStackEmpty
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(!backstackEmpty)
        // navigation mode: 1 shows the artist type spinner, 0 the standard bar
        actionBar.navigationMode = if(backstackEmpty) ActionBar.NAVIGATION_MODE_LIST else ActionBar.NAVIGATION_MODE_STANDARD
        if(backstackEmpty) {
            // The adapter is built once and reused on later calls.
            if(spinnerAdapter == null) {
                spinnerAdapter = ArrayAdapter.createFromResource(supportActionBar!!.themedContext,
                    R.array.artist_types,
                    R.layout.spinner_item)
                spinnerAdapter!!.setDropDownViewResource(R.layout.spinner_item_dropdown)
            }
            actionBar.setListNavigationCallbacks(spinnerAdapter, spinnerNavListener)
            val frag = supportFragmentManager.findFragmentByTag(ARTISTS_FRAGMENT_TAG)
            var artistsFragment = frag as? ArtistsFragment
            // The selection follows the list fragment's mode, or the stored app state when no
            // fragment is found, e.g. isTrackArtists true selects item 1.
            val idx = if(artistsFragment != null) {
                if(artistsFragment!!.isTrackArtists) 1 else 0
            } else {
                if(App.appState.navigationItem) 1 else 0
            }
            actionBar.setSelectedNavigationItem(idx)
        }
    }

    companion object {
        private const val TAG = "ArtistsActivity"
        /**
         * These tags find fragments for reuse and after a restore, so adding and finding a
         * fragment must use the same string.
         */
        private const val ARTISTS_FRAGMENT_TAG = "ArtistsFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
    }

}
