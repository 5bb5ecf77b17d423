/*
 * Parses a string to a Uri. A null string gives a null Uri.
 */
package unnamed;

import android.net.Uri;

/** Uri helpers. */
public final class UriUtils {
    private UriUtils() {
    }

    public static Uri parse(String uri) {
        return uri != null ? Uri.parse(uri) : null;
    }
}
