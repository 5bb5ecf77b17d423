package unnamed

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs library rows: the same row has the same kind and id; its contents are unchanged when the
 * rows are equal.
 */
class ItemDiffCallback : DiffUtil.ItemCallback<SelectableItem>() {
    override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean =
        oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean =
        oldItem == newItem
}
