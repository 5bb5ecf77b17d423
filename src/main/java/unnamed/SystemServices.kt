/*
 * Gets the PowerManager from a Context. The non-null cast throws if the lookup returns null.
 */
package unnamed

import android.content.Context
import android.os.PowerManager

/** Typed access to system services. */
object SystemServices {

    @JvmStatic
    fun powerManager(context: Context): PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
}
