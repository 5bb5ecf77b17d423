package unnamed

/**
 * A row of the albums list. extras holds the source flags handed to the item options menu.
 */
data class AlbumItem(
    override val id: Long,
    val album: Album,
    val artistName: String?,
    val artworkPath: String?,
    val songCount: Int,
    val coverColor: Int?,
    val extras: Int
) : SelectableItem {
    data class Album(val name: String?)
}
