/*
 * Builds album rows for the selectable list, passing the adapter's layout flag and attaching click
 * listeners.
 */
package com.valreVel.cloudPlayer

import android.view.ViewGroup
import unnamed.ItemDiffCallback

class AlbumAdapter(
    itemClickListener: ItemDiffCallback
) : SelectableAdapter(itemClickListener) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = bindClickListeners(AlbumsFragment.AlbumViewHolder(parent, isListLayout))

}
