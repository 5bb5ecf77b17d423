package unnamed

/**
 * A row of the composers list; position holds the source flags handed to the item options menu.
 */
data class ComposerItem(
    override val id: Long,
    val details: Details,
    val albumCount: Int,
    val songCount: Int,
    val position: Int
) : SelectableItem {
    data class Details(val name: String?)
}
