/*
 * Activity that hosts the album list and opens single albums over it. On first creation it adds
 * the list fragment under the tag "AlbumsFragment", and if the launch intent names an album it
 * opens that album at once. openAlbum reuses an attached "AlbumFragment" and updates it in place;
 * otherwise it swaps a new one into the container and pushes a back-stack entry.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AlbumsActivity extends BasePlayerActivity implements SearchView.OnQueryTextListener {

    public static final AlbumsCompanion Companion = new AlbumsCompanion(null);
    private static final String TAG = "AlbumsActivity";

    public static final class AlbumsCompanion {
        public AlbumsCompanion() {
        }

        public AlbumsCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; on recreation the fragment manager restores the fragments, and
        // adding them again would duplicate the list.
        if (savedInstanceState == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransactionBeginTransaction = supportFragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransactionBeginTransaction, "beginTransaction(...)");
            FragmentTransaction fragmentTransactionAdd = fragmentTransactionBeginTransaction.add(R.id.main_container, new AlbumsFragment(), "AlbumsFragment");
            fragmentTransactionAdd.commit();
            // -1 marks that no album was requested; any other id opens that album on top of the
            // list.
            long id = getIntent().getLongExtra("AlbumId", -1L);
            if (id != -1) {
                String albumName = getIntent().getStringExtra("AlbumName");
                String albumArt = getIntent().getStringExtra("AlbumArtworkUri");
                // A requested album must come with a name; if it has none, this throws before
                // openAlbum runs.
                Intrinsics.checkNotNull(albumName);
                openAlbum(id, albumName, albumArt);
            }
        }
    }

    @Override
    public void openAlbum(long albumId, String albumName, String albumArtworkUri) {
        Intrinsics.checkNotNullParameter(albumName, "albumName");
        setBottomSheetExpanded(false, true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
        Fragment fragmentFindFragmentByTag = fragmentManager.findFragmentByTag("AlbumFragment");
        AlbumFragment albumFragment = null;
        if (fragmentFindFragmentByTag instanceof AlbumFragment) {
            albumFragment = (AlbumFragment) fragmentFindFragmentByTag;
        }
        if (albumFragment == null) {
            albumFragment = new AlbumFragment();
        }
        AlbumFragment albumFragment2 = albumFragment;
        albumFragment2.setAlbum(albumId, albumName, albumArtworkUri);
        // A fragment that is already attached shows the new album in place, so no transaction runs
        // and no second back-stack entry is added.
        if (albumFragment2.isAdded()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction(...)");
        transaction.replace(R.id.main_container, albumFragment2, "AlbumFragment");
        // Back navigation pops the album and returns to the list.
        transaction.addToBackStack(null);
        try {
            // A commit after the activity has saved its state throws IllegalStateException; it is
            // logged and the album is simply not shown.
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "commit error", e);
        }
    }

    @Override
    public int getBottomInset() {
        return R.id.nav_albums;
    }

    @Override
    public int getTitleResId() {
        return R.string.albums;
    }
}
