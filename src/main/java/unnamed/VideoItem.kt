package unnamed

/**
 * A row of the videos list: duration in milliseconds, artwork a file path, metadata the source
 * flags handed to the item options menu.
 */
data class VideoItem(
    override val id: Long,
    val title: String?,
    val duration: Long?,
    val artwork: String?,
    val metadata: Int
) : SelectableItem
