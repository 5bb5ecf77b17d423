package unnamed

import java.util.Date

/**
 * A new row of the Artwork table: the image file (LocalPath), its dominant colour (VibrantColor,
 * null for none), when it was written (DateModified) and the hex digest of its bytes (Signature).
 */
data class ArtworkRecord(
    val path: String,
    val dominantColor: Int?,
    val timeStamp: Date,
    val key: String?,
)
