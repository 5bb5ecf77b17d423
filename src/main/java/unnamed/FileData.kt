package unnamed

import java.io.File

/** Whole-file reads: FileUtils.readBytes under the name ArtworkService uses. */
object FileData {

    @JvmStatic
    fun read(file: File): ByteArray? = FileUtils.readBytes(file)
}
