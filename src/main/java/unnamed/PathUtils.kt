package unnamed

import java.io.File

/** File path checks. */
object PathUtils {

    /** True when a file exists at the path (false for null). */
    @JvmStatic
    fun fileExists(path: String?): Boolean = path != null && File(path).exists()
}
