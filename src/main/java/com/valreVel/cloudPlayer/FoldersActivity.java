/*
 * Hosts the folder browser: on first creation it places a root FoldersFragment in the main
 * container, and each opened folder replaces it with a new FoldersFragment on the back stack. Back
 * navigation then returns to the previous folder level.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;

import java.util.Arrays;
import java.util.Locale;

import unnamed.FolderItem;

public final class FoldersActivity extends BasePlayerActivity {

    public static final Companion Companion = new Companion();
    public static final String TAG = "FoldersActivity";
    public static final String FRAGMENT_TAG = "FoldersFragment";

    @Override
    public int getTitleResId() {
        return R.string.folders;
    }

    @Override
    public int getBottomInset() {
        return R.id.nav_folders;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment manager is restoring the existing fragment, so
        // adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            FoldersFragment fragment = new FoldersFragment();
            fragment.setTitleArgument(getApplicationContext().getString(getTitleResId()));
            ft.add(R.id.main_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    public final void showFolder(FolderItem folder) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FoldersFragment f = new FoldersFragment();
        f.setFolderId(folder.getId());
        f.setTitleArgument(folder.getInfo().getName());
        // The tag includes the folder id, e.g. "FoldersFragment-42", so each level has its own
        // tag.
        String str = String.format(Locale.US, "%s-%d", Arrays.copyOf(new Object[]{FRAGMENT_TAG, Long.valueOf(folder.getId())}, 2));
        ft.replace(R.id.main_container, f, str);
        // Adding to the back stack lets Back undo the replace and show the parent folder again.
        ft.addToBackStack(null);
        // An IllegalStateException from commit() is logged and not rethrown.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "commit error", e);
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
