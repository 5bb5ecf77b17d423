/*
 * Shows a list of playlists and, when one is chosen, a songs list for it; under a pick intent it
 * instead returns the chosen playlist's URI and title to the caller and finishes. Playlist import
 * runs as a chain of messages and dialogs. The menu posts IMPORT_CODE with no data, and the
 * handler loads the device playlists and reposts them. A checklist dialog narrows the selection,
 * and a name check against the database may show an overwrite dialog. IMPORT_DONE_CODE then does
 * the import. A launch with only a playlist id first looks up the name, then opens the songs list
 * through OPEN_PLAYLIST_CODE.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.util.Pair
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.MediaStoreHelper
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlertDialogFragment
import unnamed.PlaylistItem
import unnamed.QueryIds

class PlaylistsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    /**
     * Shared by the freshly added and the restored playlists fragment. In pick mode it ends the
     * activity with a result; otherwise it posts the opening of the songs list to
     * ItemListFragment.handler.
     */
    @JvmField
    val onItemClick: (PlaylistItem) -> Unit = { handlePlaylistPicked(this, it) }

    override fun getTitleResId() = R.string.playlists

    /**
     * Pick mode reports no bottom inset; otherwise it reports the navigation item id.
     */
    override fun getBottomInset() = if (isPickIntent()) 0 else R.id.nav_playlists
    fun shows_navigation(): Boolean = !isPickIntent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it. The listener lambda is not part of saved state, so the else branch
        // attaches it again.
        if (savedInstanceState == null) {
            val fragManager = supportFragmentManager
            val transaction = fragManager.beginTransaction()
            transaction.add(R.id.main_container, PlaylistsFragment().also {fragment ->
                fragment.setSelectionListener(onItemClick)
            }, PLAYLISTS_FRAGMENT_TAG).commit()

            // -1 means no playlist was requested. Without a name extra, the name is resolved by
            // PLAYLIST_NAME_LOOKUP_CODE, which in turn sends OPEN_PLAYLIST_CODE.
            val playlistId = intent.getLongExtra(playlistIdKey, -1)
            val playlistName = intent.getStringExtra(playlistNameKey)
            if (playlistId != -1L) {
                if (playlistName != null)
                    showSongsFragment(playlistId, playlistName)
                else {
                    sendBackgroundMessageWithObject(PLAYLIST_NAME_LOOKUP_CODE, playlistId)
                }
            }
        } else {
            (supportFragmentManager.findFragmentByTag(PLAYLISTS_FRAGMENT_TAG) as? PlaylistsFragment)?.setSelectionListener(onItemClick)
        }
    }

    companion object {
        private const val TAG = "PlaylistsActivity"

        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val PLAYLISTS_FRAGMENT_TAG = "PlaylistsFragment"

        private val playlistsKey = "Playlists"
        val playlistIdKey = "PlaylistId"
        val playlistNameKey = "PlaylistName"

        private const val IMPORT_CODE = 1100
        private const val IMPORT_DONE_CODE = 1101
        private const val OPEN_PLAYLIST_CODE = 1102
        private const val PLAYLIST_NAME_LOOKUP_CODE = 1103

        private fun handlePlaylistPicked(activity: PlaylistsActivity, playlistItem: PlaylistItem) {
            if (activity.isPickIntent()) {
                val intent = Intent()
                intent.data = NGMediaStore.Collection2.Members.getItemUri(playlistItem.id)
                intent.putExtra(Intent.EXTRA_TITLE, playlistItem.info.name)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            } else ItemListFragment.handler.post {
                openPlaylist(activity, playlistItem)
            }
        }

        private fun openPlaylist(activity: PlaylistsActivity, playlistItem: PlaylistItem) {
            activity.showSongsFragment(playlistItem.id, playlistItem.info.name!!)
        }
    }

    @Suppress("DEPRECATION")
    fun showSongsFragment(id: Long, name: String) {
        val fragmentManager = supportFragmentManager
        // Reuses a songs fragment already registered under SONGS_FRAGMENT_TAG, or makes a new one.
        // It replaces the list and goes on the back stack, so Back returns to the playlists.
        val fragment = fragmentManager.findFragmentByTag(SONGS_FRAGMENT_TAG) as? SongsFragment2 ?: SongsFragment2()
        fragment.collectionId = id
        fragment.setTitleArgument(name)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment, SONGS_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        // commit throws IllegalStateException once the activity state is saved; here that is
        // logged and the fragment is not shown.
        try {
            transaction.commit()
        } catch (e:IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.import_playlists_menu_item -> {
                postMessage(IMPORT_CODE, null, true)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads back the map it was given under playlistsKey and pairs it with the user's check marks.
     */
    class ImportPlaylistsDialog : AlertDialogFragment() {
        override fun onPositiveClicked() {
            val activity = this.activity as? PlaylistsActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val playlists = getSerializable(playlistsKey) as HashMap<String, ArrayList<String>>
            activity.importSelectedPlaylists(playlists, getCheckedStates())
        }
    }

    /**
     * Runs only after the user accepts overwriting same-named playlists; it goes straight to the
     * import step.
     */
    class PlaylistOverwriteDialog : AlertDialogFragment() {
        override fun onPositiveClicked() {
            val activity = this.activity as? PlaylistsActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val playlists = getSerializable(playlistsKey) as HashMap<String, ArrayList<String>>
            activity.postMessage(IMPORT_DONE_CODE, playlists, true)
        }
    }

    /**
     * Check state i applies to the i-th key of the map's iteration order. Example: keys [A, B, C]
     * with states [true, false, true] remove B. Names are copied to an array first, so removing
     * from the map does not disturb the loop.
     */
    fun importSelectedPlaylists(playlists:HashMap<String, ArrayList<String>>, checkedStates:BooleanArray) {
        // keep only the selected playlists
        val names = playlists.keys.toTypedArray()
        for (i in 0 until checkedStates.size)
            if (!checkedStates[i]) playlists.remove(names[i])

        // nothing selected
        if (playlists.size == 0) return

        // The database read runs on the IO dispatcher; the dialog or message that follows runs
        // back in the activity's lifecycle scope.
        lifecycleScope.launch {
            // load playlists that already exist
            val existingPlaylists = withContext(Dispatchers.IO) {
                MediaDatabase.getDatabase(applicationContext)
                        .getCollectionDao()
                        .getPlaylistNames()
            }

            // find duplicates
            val overlapPlaylistCount = existingPlaylists.count { playlists.containsKey(it) }

            // Counts existing names that are also selected for import. Exactly 1 chooses the
            // single-playlist message; 2 or more choose the multi one.
            if (overlapPlaylistCount > 0) {
                PlaylistOverwriteDialog().also {
                    it.setTitleId(R.string.import_conflict)
                            .setMessageId(if (overlapPlaylistCount==1) R.string.playlist_overwrite_single else R.string.playlist_overwrite_multi)
                            .setPositiveTextId(R.string.overwrite)
                            .setNegativeTextId(R.string.cancel)
                            .putSerializable(playlistsKey, playlists)

                }.show(supportFragmentManager, "PlaylistOverwriteDialog") // show confirm dialog

            } else postMessage(IMPORT_DONE_CODE, playlists, true) // go right to the import
        }
    }

    override fun handleUiMessage(msg: Message): Boolean {
        val context = applicationContext

        @Suppress("UNCHECKED_CAST")
        when (msg.what) {
            IMPORT_CODE -> {
                // A null object marks the first pass. It loads the device playlists and reposts
                // them as the object, or shows a centred toast when none are found. Returning true
                // ends this pass either way.
                val playlists = when (msg.obj) {
                    null -> {
                        val result = MediaStoreHelper.getPlaylists(context)
                        if (result == null || result.size == 0) {
                            val toast = Toast.makeText(context, R.string.no_playlists_found, Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        } else postMessage(IMPORT_CODE, result, false)
                        return true
                    }
                    else -> msg.obj as HashMap<String, ArrayList<String>>
                }

                // show dialog
                val playlistNames = playlists.keys.toTypedArray()
                // Every playlist starts checked, so accepting without changes imports all of them.
                val checkedItems = BooleanArray(playlistNames.size).apply { for (i in indices) this[i] = true }
                ImportPlaylistsDialog().also { dialog ->
                    dialog.setTitleId(R.string.select_playlists)
                            .setPositiveTextId(R.string.import_action)
                            .setNegativeTextId(R.string.cancel)
                            .putSerializable(playlistsKey, playlists)
                            .setCheckedItems(playlistNames, checkedItems)
                }.show(supportFragmentManager, "ImportPlaylistsDialog") // show import dialog
            }

            IMPORT_DONE_CODE -> {
                val playlists = msg.obj as HashMap<String, ArrayList<String>>

                // import
                var importCount = 0
                // A playlist counts as imported only when importPlaylist returns more than 0.
                // Example: three playlists with one returning 0 give a toast for 2.
                for (name in playlists.keys) {
                    val items = playlists.get(name)!!
                    if (MediaStoreHelper.importPlaylist(context, name, items.toTypedArray()) > 0)
                        importCount++
                }

                val resources = applicationContext.resources
                val pluralFormat = resources.getQuantityString(R.plurals.Nplaylists_imported, importCount)
                val successMsg = java.lang.String.format(pluralFormat, importCount)
                val toast = Toast.makeText(context, successMsg, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }

            OPEN_PLAYLIST_CODE -> {
                val pair = msg.obj as Pair<Long, String>
                showSongsFragment(pair.first, pair.second)
            }

            PLAYLIST_NAME_LOOKUP_CODE -> {
                val id = msg.obj as Long
                // Reads the "Name" column of the collection with this id. With no row or name,
                // nothing opens.
                val name = QueryIds.queryString(applicationContext, NGMediaStore.Collection2.getCollectionUri(id), "Name", null, null, null, null)
                if (name != null)
                    sendUiMessageWithObject(OPEN_PLAYLIST_CODE, Pair(id, name))
            }

            else -> return super.handleUiMessage(msg)
        }

        return true
    }
}
