package unnamed

import android.view.ViewGroup
import com.valreVel.cloudPlayer.SelectableAdapter
import unnamed.VideosFragment.VideoViewHolder

class VideoAdapter(callback: ItemCallback) :
    SelectableAdapter<VideoViewHolder>(callback) {

    /**
     * The holder takes the current isListLayout at creation, and click listeners are bound before
     * it is returned.
     */
    override fun D(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return bindClickListeners(VideoViewHolder(parent, isListLayout))
    }
}
