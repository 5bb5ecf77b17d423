/*
 * Shows the video collection as a selectable list or grid, fed by an activity-scoped VideoList
 * view model. Once the activity exists, the fragment observes the model's flow and pushes its
 * filter and sort key into it. The click handler plays a video by URI, while the items handler
 * opens the player after a short delay. The list/grid choice lives in app-wide state.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.ItemListFragment
import com.valreVel.cloudPlayer.MediaItemViewHolder
import com.valreVel.cloudPlayer.SelectableAdapter
import com.valreVel.cloudPlayer.VideosActivity
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.CollectionStateViewModel
import com.valreVel.db.VideoList
import com.valreVel.providers.NGMediaStore

class VideosFragment : ItemListFragment<VideoItem, VideosFragment.VideoViewHolder, VideoList>() {
    
    private val headerRes: Int? = null
    private val titlePluralRes = R.plurals.Nvideos
    private val openAction: (VideoItem) -> Unit = { video -> openVideo(video) }
    private val playAction: (VideoItem) -> Unit = { video -> playVideo(video) }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fetching the model through the activity's provider shares it with the activity's other
        // fragments; activity!! throws if the fragment is detached.
        viewModel = ViewModelProvider(activity!!).get(VideoList::class.java)
        observeFlow(activity!!.lifecycleScope, viewModel.videosFlow)
        // The filter and sort key are applied after observation starts, and sortKey reads the
        // current collate suffix at this point.
        viewModel.applyQueryArgs {
            setFilter(this@VideosFragment.filter)
            setSortOrder(this@VideosFragment.sortKey)
        }
    }
    override fun getQuantityStringRes(): Int = titlePluralRes

    override fun onListViewChanged(isListView: Boolean) {
        App.appState.videosListView = isListView
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.videos, menu)
    }

    override fun createAdapter(): SelectableAdapter {
        return VideoAdapter(ItemDiffCallback())
    }

    override fun isListView(): Boolean {
        return App.appState.videosListView
    }

    private fun openVideo(video: VideoItem) {
        val activity: VideosActivity = activity as VideosActivity
        val showVideo = { showVideoDetail(activity, video) }
        // The player opens 150 ms later on the activity's UI handler; the cast above throws if the
        // host is not a VideosActivity.
        activity.uiHandler.postDelayed({ showVideo() }, 150L)
    }

    private fun playVideo(video: VideoItem) {
        // Plays by collection URI and item id, passing title and metadata and leaving the fourth
        // argument null.
        playUri(contentUri, video.id, video.title, null, video.metadata)
    }

    private fun showVideoDetail(videosActivity: VideosActivity, video: VideoItem) {
        val videoUri: Uri = NGMediaStore.Media.getItemUri(video.id)
        videosActivity.openVideoPlayer(videoUri)
    }

    override val contentUri: Uri
        get() = NGMediaStore.Video.contentUri

    /**
     * headerRes is always null, so no FAB layout is supplied.
     */
    override fun getFabLayout(): Int? {
        return headerRes
    }

    override fun createItemsHandler(): (VideoItem) -> Unit {
        return openAction
    }

    override fun createItemClickHandler(): (VideoItem) -> Unit {
        return playAction
    }

    override val sortKey: String
        get() = "Media.SortTitle${CollectionStateViewModel.getCollateSuffix()}"

    class VideoViewHolder(parent: ViewGroup, listViewHolder: Boolean) :
        MediaItemViewHolder(parent, listViewHolder) {

        init {
            // Grid cells hide the subtitle, so the duration appears only in list layout.
            if (!listViewHolder) {
                subtitleView.visibility = View.GONE
            }
        }

        override fun setTag(tag: Any?) {
            // Routes tag setting through bindVideo, which stores the tag via super.setTag and so
            // avoids recursing.
            bindVideo(tag as VideoItem?)
        }

        fun bindVideo(video: VideoItem?) {
            super.setTag(video)

            titleView.text = video?.title
            // The duration is read as milliseconds: 125000 becomes 125 seconds, shown as 2:05. A
            // null video or duration clears the text.
            subtitleView.text =
                video?.duration?.toLong()?.let { DateUtils.formatElapsedTime(it / 1000) }
            bindArtwork(video?.artwork)
        }
    }
}
