package unnamed;

import android.content.Context;

/**
 * Route provider for Amazon Fire TV devices. Their control SDK (WhisperPlay) is not available, so
 * the provider publishes no routes of its own; it gives Fire TV routes their identity
 * (ComponentName) for the route callbacks.
 */
public final class FireTvRouteProvider extends ProviderBase {
    public FireTvRouteProvider(Context context) {
        super(context);
    }
}
