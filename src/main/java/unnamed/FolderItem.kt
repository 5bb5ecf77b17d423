package unnamed

/**
 * A folder row of the folders list, with its direct subfolder and track counts; domainId holds the
 * source flags handed to the item options menu.
 */
data class FolderItem(
    override val id: Long,
    val info: Info,
    val folderCount: Int,
    val trackCount: Int,
    val domainId: Int
) : SelectableItem {
    data class Info(val name: String?)
}
