package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter

import androidx.appcompat.widget.SearchView

import com.valreVel.cloudPlayerPro.R
import unnamed.AlbumItem
import unnamed.ArtistItem
import unnamed.B1
import unnamed.UiHandler

/**
 * The artist list is created in onCreate and looked up again on restore, so this field is set
 * before any artist click can reach the listener.
 */
class ArtistsActivity : BasePlayerActivity(), SearchView.m {
    private lateinit var artistsFragment: ArtistsFragment
    private val spinnerNavListener = B1.b { position: Int, _: Long ->
        val fm = g0()
        val frag = fm.h0(ARTISTS_FRAGMENT_TAG)
        val artistsFragment = frag as? ArtistsFragment
        // Position 1 means track artists. It is stored in appState so that an ArtistsFragment
        // created later in onCreate starts in the same mode.
        App.appState.navigationItem = position == 1
        artistsFragment?.isTrackArtists = position == 1
        true
    }
    private var spinnerAdapter: ArrayAdapter<CharSequence>? = null
    private val artistItemListener: ((ArtistItem) -> Unit) = { item ->
        UiHandler.postDelayed(ItemListFragment.clickDelay()) {
            val artistId = item.id
            val artistName = item.artist().name()
            val oldValue = artistsFragment
            // Album-artist mode (isTrackArtists false) opens the artist's albums. Track-artist
            // mode opens the artist's songs.
            showArtistContent(artistId, artistName, !oldValue.isTrackArtists)
        }
        Unit
    }
    private val albumItemListener: ((AlbumItem) -> Unit) = { item ->
        UiHandler.postDelayed(ItemListFragment.clickDelay()) {
            val albumId = item.id
            val fields = item.album()
            val albumName = fields.name()
            val artworkPath = item.artworkPath()
            var albumArt: String? = null
            if(artworkPath != null) {
                albumArt = "file://$artworkPath"
            }
            showAlbumFragment(albumId, albumName, albumArt)
        }
        Unit
    }

    override fun getTitleResId(): Int {
        return R.string.artists
    }

    override fun getNavItemId(): Int {
        return R.id.nav_artists
    }

    override fun openArtist(id: Long, title: String) {
        showArtistContent(id, title, false)
    }

    fun showArtistContent(artistId: Long, artistName: String?, detail: Boolean?) {
        setBottomSheetExpanded(false, true)
        var artistName = artistName
        // "<unknown>" is replaced with the localized label. A null name is not replaced.
        if(artistName == "<unknown>") {
            artistName = getString(R.string.unknown_artist)
        }
        // A null name throws here, before any fragment is looked up or created.
        artistName!!
        var albumsFragment: AlbumsFragment? = null
        var songsFragment: SongsFragment2? = null
        val fm = g0()
        val ft = fm.n()
        // Both null and false take the songs branch.
        if(detail == true) {
            // An existing fragment under this tag is reused and given the new artist; otherwise a
            // new one is made.
            val frag = fm.h0(ALBUMS_FRAGMENT_TAG)
            albumsFragment = frag as? AlbumsFragment
            if(albumsFragment == null) {
                albumsFragment = AlbumsFragment()
            }
            albumsFragment.setItemClickHandler(albumItemListener)
            albumsFragment.setArtistId(artistId)
            albumsFragment.setTitleArgument(artistName)
            ft.r(R.id.main_container, albumsFragment, "AlbumsFragment")
        } else {
            val frag = fm.h0(SONGS_FRAGMENT_TAG)
            songsFragment = frag as? SongsFragment2
            if(songsFragment == null) {
                songsFragment = SongsFragment2()
            }
            songsFragment.setArtistId(artistId)
            songsFragment.setTitleArgument(artistName)
            ft.r(R.id.main_container, songsFragment, SONGS_FRAGMENT_TAG)
        }
        ft.f(null)
        try {
            ft.h()
        } catch(e:IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    fun showAlbumFragment(albumId: Long, albumName: String?, artworkPath: String?) {
        val fm = g0()
        val frag = fm.h0(ALBUM_FRAGMENT_TAG)
        var newFragment = frag as? AlbumFragment
        if(newFragment == null) {
            newFragment = AlbumFragment()
        }
        newFragment.setAlbum(albumId, albumName, artworkPath)
        val ft = fm.n()
        ft.r(R.id.main_container, newFragment, ALBUM_FRAGMENT_TAG)
        ft.f(null)
        try {
            ft.h()
        } catch(e:IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragments are created only on a fresh start. On restore they are found by tag, and the
        // click handlers are attached again because the handlers belong to this activity instance.
        if(savedInstanceState == null) {
            val fm = g0()
            val artistsFragment = ArtistsFragment()
            this.artistsFragment = artistsFragment
            artistsFragment.isTrackArtists = App.appState.navigationItem
            artistsFragment.setItemClickHandler(artistItemListener)
            val ft = fm.n()
            ft.b(R.id.main_container, artistsFragment, ARTISTS_FRAGMENT_TAG).h()
            // -1 marks a missing ArtistId extra. When an id is present, the ArtistName extra must
            // be present too, or the !! throws.
            val artistId = intent.getLongExtra("ArtistId", -1)
            if(artistId != -1L) {
                val artistName = intent.getStringExtra("ArtistName")!!
                showArtistContent(artistId, artistName, false)
            }
        } else {
            // This cast expects the artist list under its tag after restore; if it is absent, the
            // cast throws.
            var fragment = g0().h0(ARTISTS_FRAGMENT_TAG) as ArtistsFragment
            artistsFragment = fragment
            fragment.setItemClickHandler(artistItemListener)
            val maybeSongsFragment = g0().h0(ALBUMS_FRAGMENT_TAG)as?AlbumsFragment
            maybeSongsFragment?.setItemClickHandler(albumItemListener)
        }
        setupToolbar()
    }

    override fun refreshToolbar() {
        super.refreshToolbar()
        // With an empty back stack the toolbar is set up at once; otherwise the setup is posted to
        // UiHandler.
        if(isBackStackEmpty) {
            setupToolbar()
        } else {
            UiHandler.post { this.setupToolbar() }
        }
    }
    fun setupToolbar() {
        val backstackEmpty = isBackStackEmpty
        val actionBar = s0()!!
        actionBar.s(!backstackEmpty)
        // navigation mode: 1 shows the artist type spinner, 0 the standard bar
        actionBar.w(if(backstackEmpty) 1 else 0)
        if(backstackEmpty) {
            // The adapter is built once and reused on every later setup.
            if(spinnerAdapter == null) {
                spinnerAdapter = ArrayAdapter.createFromResource(s0()!!.j(),
                    R.array.artist_types,
                    R.layout.spinner_item)
                spinnerAdapter!!.setDropDownViewResource(R.layout.spinner_item_dropdown)
            }
            actionBar.v(spinnerAdapter, spinnerNavListener)
            val frag = g0().h0(ARTISTS_FRAGMENT_TAG)
            var artistsFragment = frag as? ArtistsFragment
            // The spinner index follows the live fragment if one exists, else the stored appState
            // value. Both use 1 for track artists.
            val idx = if(artistsFragment != null) {
                if(artistsFragment!!.isTrackArtists) 1 else 0
            } else {
                if(App.appState.navigationItem) 1 else 0
            }
            actionBar.x(idx)
        }
    }

    companion object {
        private const val TAG = "ArtistsActivity"
        private const val ARTISTS_FRAGMENT_TAG = "ArtistsFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
    }

}
