/*
 * Shows composers in a selectable list fed by an activity-scoped ComposerViewModel, and plays a
 * composer's media when a row is tapped. When the activity is created, the fragment gets the view
 * model, observes its composers flow on the view lifecycle, then hands it the current filter and
 * sort order. The adapter from createAdapter builds a ComposerViewHolder for each row. sortKey
 * turns sortType and sortReverse into an order clause, and listView records the layout chosen
 * through onListViewChanged.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.cloudPlayer.ItemListFragment
import com.valreVel.cloudPlayer.MediaItemViewHolder
import com.valreVel.cloudPlayer.SelectableAdapter
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.CollectionStateViewModel
import com.valreVel.db.ComposerViewModel
import com.valreVel.providers.NGMediaStore

class ComposersFragment :
    ItemListFragment<ComposerItem, ComposersFragment.ComposerViewHolder, ComposerViewModel>() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity as FragmentActivity
        // Passing the activity means every fragment of that activity shares this one view model
        // instance.
        viewModel = ViewModelProvider(activity).get(ComposerViewModel::class.java)

        observeFlow(
            viewLifecycleOwner.lifecycleScope,
            viewModel.composers)

        // This runs after observation starts, and reading sortKey here throws if sortType is not
        // 0, 6, 7 or 8.
        viewModel.applyQueryArgs {
            filter = this@ComposersFragment.filter
            sortKey = this@ComposersFragment.sortKey
        }
    }

    class ComposerViewHolder(parent: ViewGroup, isListLayout: Boolean) :
        MediaItemViewHolder(parent, isListLayout, false) {

        override fun setTag(o: Any?) {
            bindNGItem(o as ComposerItem?)
        }

        private fun bindNGItem(item: ComposerItem?) {
            super.setTag(item)

            var composerName = item?.details?.name
            // A composer named exactly "<unknown>" shows a localized label instead, read from
            // resources once and cached in the companion for all holders.
            if (composerName == "<unknown>") {
                if (unknownComposerLabel == null) {
                    unknownComposerLabel = itemView.context.getString(R.string.unknown_composer)
                }
                composerName = unknownComposerLabel
            }

            titleView.text = composerName

            val context: Context = itemView.context
            val appContext = context.applicationContext
            // For a null item, albumN, songN and subtitle all stay null, so the subtitle is
            // cleared.
            val albumN = item?.let {
                appContext.resources.getQuantityString(R.plurals.Nalbums, it.albumCount, it.albumCount)
            }
            val songN = item?.let {
                appContext.resources.getQuantityString(R.plurals.Nsongs, it.songCount, it.songCount)
            }

            // For example, 3 albums and 12 songs give the Nalbums text for 3, then the Nsongs text
            // for 12 in parentheses.
            val subtitle = item?.let { "$albumN ($songN)" }
            subtitleView.text = subtitle
        }

        companion object {
            // Shared by all holders, loaded on first use
            private var unknownComposerLabel: String? = null
        }
    }

    override fun createAdapter(): SelectableAdapter {
        return object : SelectableAdapter(ItemDiffCallback()) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): ComposerViewHolder {
                return bindClickListeners(ComposerViewHolder(parent, isListLayout))
            }
        }
    }

    override fun getPrefName(name: String): String {
        // Every preference name gets this prefix, so "SortType" is stored as "ComposersSortType".
        return "Composers" + name
    }

    override fun getQuantityStringRes() = R.plurals.Ncomposers

    override val sortKey: String
        get() {
            // For example, sortType 7 with sortReverse set passes "AlbumCount DESC" through
            // reverseOrder and then appends the name tiebreak, which is not reversed.
            var order = when (sortType) {
                0 -> "Composers.SortName " + CollectionStateViewModel.getCollateSuffix()
                6 -> "Composers.DateAdded DESC"
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortType")
            }
            if (sortReverse) {
                order = QueryIds.reverseOrder(order)
            }
            // Ties in the other orders are broken by name
            if (sortType != 0) {
                order = order + ", Composers.SortName " + CollectionStateViewModel.getCollateSuffix()
            }
            return order
        }
    override val contentUri: Uri
        get() = NGMediaStore.Composers.contentUri

    override fun getSortMenuResId() = R.menu.composers_sort

    private var listView = true

    override fun isListView(): Boolean = listView

    /**
     * This is null unless a caller sets it, and it is returned as the items handler.
     */
    var callback: ((ComposerItem) -> Unit)? = null
    override fun createItemsHandler() = callback

    /**
     * The handler plays the composer's id under the composers content URI, passing its name and
     * list position.
     */
    private val itemClickListener: (ComposerItem) -> Unit =
        { item -> playUri(contentUri, item.id, item.details.name, null, item.position) }

    override fun createItemClickHandler() = itemClickListener

    override fun onListViewChanged(isListView: Boolean) {
        // This only stores the layout choice, and isListView reports it when the adapter creates
        // holders.
        listView = isListView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.composers, menu)
    }
}
