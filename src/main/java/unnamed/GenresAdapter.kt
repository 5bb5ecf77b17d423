/*
 * Creates genre view holders for a selectable list, passing the current layout flag and attaching
 * click listeners before returning each holder.
 */
package unnamed

import android.view.ViewGroup
import com.valreVel.cloudPlayer.SelectableAdapter

class GenresAdapter(selectionStore: ItemDiffCallback) : SelectableAdapter(selectionStore) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenresFragment.GenresViewHolder =
            bindClickListeners(GenresFragment.GenresViewHolder(parent, isListLayout)) as GenresFragment.GenresViewHolder
}
