package unnamed

/**
 * A track row of the folders list: duration in milliseconds, artworkPath a file path, domainId the
 * source flags handed to the item options menu.
 */
data class TrackItem(
    override val id: Long,
    val name: String?,
    val artist: String?,
    val album: String?,
    val duration: Int?,
    val artworkPath: String?,
    val domainId: Int
) : SelectableItem
