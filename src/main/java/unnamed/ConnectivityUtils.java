package unnamed;

import android.content.Context;

import java.net.InetAddress;

/** The device's local network address. */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /** The first site-local IPv4 address of an interface that is up, or null. */
    public static InetAddress getLocalAddress(Context context) {
        return ArtworkSupport.getLocalAddress(context);
    }
}
