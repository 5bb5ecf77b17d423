package com.valreVel.cloudPlayer

import android.view.ViewGroup
import unnamed.AdapterCallback

class AlbumAdapter(
    itemClickListener: AdapterCallback
) : SelectableAdapter(itemClickListener) {
    /**
     * The adapter's showArtwork flag selects the song-count layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AlbumsFragment.AlbumViewHolder(parent, showArtwork).bindClickListeners()

}
