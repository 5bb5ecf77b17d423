package unnamed

/**
 * A row of the songs list. id is the row id in the listed content URI (a playlist member or a
 * media id), mediaId the media id that plays; index holds the source flags.
 */
data class SongItem(
    override val id: Long,
    val mediaId: Long,
    val title: String?,
    val artist: String?,
    val artworkPath: String?,
    val index: Int
) : SelectableItem
