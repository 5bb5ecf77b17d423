package unnamed

/**
 * A row of the artists list; the counts are null where the query does not count them. extras holds
 * the source flags handed to the item options menu.
 */
data class ArtistItem(
    override val id: Long,
    val artist: Artist,
    val artworkPath: String?,
    val albumCount: Long?,
    val songCount: Long?,
    val extras: Int
) : SelectableItem {
    data class Artist(val name: String?)
}
