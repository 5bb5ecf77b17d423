package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The network the app is on (Wi-Fi / unmetered or not), worked out once and kept until the network
 * changes: WifiStateReceiver calls refresh() on every Wi-Fi state change.
 */
public final class ConnectivityState {
    private static Boolean unmetered = null;

    private ConnectivityState() {
    }

    /** Forgets the kept state, so the next question looks at the network again. */
    public static synchronized void refresh() {
        unmetered = null;
    }

    /** True when the current network is not metered (e.g. Wi-Fi). */
    public static synchronized boolean isUnmetered(Context context) {
        if (unmetered == null) {
            unmetered = lookUp(context);
        }
        return unmetered;
    }

    private static boolean lookUp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
}
