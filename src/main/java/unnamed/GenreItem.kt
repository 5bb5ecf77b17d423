package unnamed

/**
 * A row of the genres list; position holds the source flags handed to the item options menu.
 */
data class GenreItem(
    override val id: Long,
    val info: Info,
    val albumCount: Int,
    val songCount: Int,
    val position: Int
) : SelectableItem {
    data class Info(val name: String?)
}
