/*
 * Shows the genre list, where an activity-scoped GenreList view model supplies a flow of genres
 * that the base list fragment observes and renders through GenresAdapter and GenresViewHolder. The
 * fragment's filter, and a sort clause built from its sort type and direction, are pushed into the
 * view model's query arguments. Clicking a genre plays it from the genres content URI with its id,
 * name and position. Each holder shows the genre name and its album and song counts.
 */
package unnamed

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
import com.valreVel.db.GenreList
import com.valreVel.providers.NGMediaStore

class GenresFragment : ItemListFragment<GenreItem, GenresFragment.GenresViewHolder, GenreList>() {
    var selector: ((GenreItem) -> Unit)? = null
    override fun createItemsHandler() = selector
    override fun getQuantityStringRes(): Int = R.plurals.Ngenres
    override fun getSortMenuResId(): Int = R.menu.genres_sort
    /**
     * Reports the last layout passed to onListViewChanged, and starts as true, so the list layout
     * is used until a change is reported.
     */
    override fun isListView() = sortable

    private var sortable = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(activity as FragmentActivity).get(GenreList::class.java)
        observeFlow(viewLifecycleOwner.lifecycleScope, viewModel.genresFlow)
        viewModel.applyQueryArgs {
            filter = this@GenresFragment.filter
            sortKey = this@GenresFragment.sortKey
        }
    }

    override fun onListViewChanged(listView: Boolean) {
        sortable = listView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    override val sortKey: String
        get() = GenreList.sortClause(SortSpec(sortType, sortReverse))
    override val contentUri: Uri get() = NGMediaStore.Genres.contentUri
    override fun getPrefName(name: String) = "Genres$name"

    override fun createAdapter(): SelectableAdapter {
        val selection = ItemDiffCallback()
        return GenresAdapter(selection)
    }

    private val itemClickHandler: (GenreItem) -> Unit = ::onGenreClicked

    override fun createItemClickHandler(): (GenreItem) -> Unit = itemClickHandler

    private fun onGenreClicked(item: GenreItem) {
        playUri(
            contentUri,
            item.id,
            item.info.name,
            null,
            item.position
        )
    }

    class GenresViewHolder(parent: ViewGroup, listLayout: Boolean) : MediaItemViewHolder(parent, listLayout, false) {
        override fun setTag(item: Any?) = bindGenre(item as GenreItem?)

        fun bindGenre(item: GenreItem?) {
            super.setTag(item)

            var line1: CharSequence? = item?.info?.name
            // Genres stored under the literal name "<unknown>" get a localized label, which is
            // fetched once and kept in the companion so every holder reuses it.
            if (line1 == "<unknown>") {
                // use special string for Unknown genre
                if (unknownLabel == null) unknownLabel =
                        itemView.context.getString(R.string.unknown_genre)
                line1 = unknownLabel
            }
            titleView.text = line1

            val context = itemView.context.applicationContext
            val line2 =
                    item?.let { context.resources.getQuantityString(R.plurals.Nalbums, it.albumCount, it.albumCount) }
            val line3 =
                    item?.let {
                        context.resources.getQuantityString(
                            R.plurals.Nsongs,
                            it.songCount,
                            it.songCount
                        )
                    }
            // A null item leaves both title and subtitle null, and otherwise the subtitle is the
            // album text followed by the song text in parentheses.
            subtitleView.text = item?.let { "$line2 ($line3)" }
        }

        companion object {
            var unknownLabel: String? = null
        }
    }
}
