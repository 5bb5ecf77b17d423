/*
 * Builds video view holders for the selectable adapter, in list or grid form per isListLayout,
 * with click listeners bound.
 */
package unnamed

import android.view.ViewGroup
import com.valreVel.cloudPlayer.SelectableAdapter
import unnamed.VideosFragment.VideoViewHolder

class VideoAdapter(callback: ItemDiffCallback) :
    SelectableAdapter(callback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return bindClickListeners(VideoViewHolder(parent, isListLayout))
    }
}
