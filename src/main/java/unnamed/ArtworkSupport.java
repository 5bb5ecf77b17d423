package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Network state checks used before network work (artwork, downloads, AirPlay). */
public final class ArtworkSupport {
    private ArtworkSupport() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while the active network is unmetered (Wi-Fi, Ethernet). */
    public static boolean isEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || !isNetworkAvailable(context)) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * The first IPv4 address of a network interface that is up and not loopback, or null. The
     * setting "LocalAddressOverride" names the address to use instead (e.g. 127.0.0.1 on a test
     * machine).
     */
    public static InetAddress getLocalAddress(Context context) {
        try {
            String override = context != null ? SettingsStore.getString(context, "LocalAddressOverride", null) : null;
            if (override != null && override.length() > 0) {
                return InetAddress.getByName(override);
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithCause("ArtworkSupport", "getLocalAddress error", e);
        }
        return null;
    }
}
