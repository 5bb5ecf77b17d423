/*
 * Hosts a single songs fragment under the tag "SongsFragment". When started by a pick intent,
 * tapping a song returns its media URI and title as the result and closes the activity; otherwise
 * the fragment's own click handling stays in place.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import com.valreVel.cloudPlayerPro.R
import com.valreVel.providers.NGMediaStore
import unnamed.SongItem

class SongsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    override fun getBottomInset() = if (isPickIntent()) 0 else R.id.nav_songs
    fun shows_navigation(): Boolean = !isPickIntent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On first creation it adds a new fragment under the tag. After recreation it takes the
        // fragment the manager restored under that same tag.
        val fragment =
            if (savedInstanceState == null) {
                val frag = SongsFragment2()
                supportFragmentManager.beginTransaction().let { transaction ->
                    transaction.add(R.id.main_container, frag, "SongsFragment")
                    transaction.commit()
                }
                frag
            } else supportFragmentManager.findFragmentByTag("SongsFragment") as SongsFragment2

        // The pick callback is a lambda that is not kept in saved state, so it is set again on
        // every creation while in pick mode.
        if (isPickIntent()) {
            fragment.songClickCallback = { handleSongPicked(this, it) }
        }
    }

    override fun getTitleResId() = R.string.songs

    companion object {
        private fun handleSongPicked(activity: SongsActivity, songItem: SongItem) {
            val intent = Intent()
            intent.data = NGMediaStore.Media.getItemUri(songItem.id)
            intent.putExtra(Intent.EXTRA_TITLE, songItem.title)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }
}
