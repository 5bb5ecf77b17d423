package unnamed;

import android.content.Context;

/**
 * Fire TV discovery hook: when a Fire TV (WhisperPlay service) is seen on the network, the Fire TV
 * route provider is added to the MediaRouter, once per process.
 */
public final class WplayHelper {
    private static boolean started;

    private WplayHelper() {
    }

    public static synchronized void onDeviceFound(Context context) {
        if (started) {
            return;
        }
        started = true;
        Logger.info("WplayHelper", "Fire TV found, starting its route provider");
        ProviderBase.start(context, FireTvRouteProvider.class);
    }
}
