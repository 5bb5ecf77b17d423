package com.valreVel.cloudPlayer

import android.view.ViewGroup
import unnamed.AdapterCallback

class ArtistAdapter(
    itemClickListener: AdapterCallback
) : SelectableAdapter(itemClickListener) {
    /**
     * showArtwork decides whether counts and the 2x artwork are shown.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArtistsFragment.ArtistViewHolder(parent, showArtwork).bindClickListeners()

}
