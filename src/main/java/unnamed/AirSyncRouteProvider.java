package unnamed;

import android.content.Context;

/**
 * Route provider for AirSync (wireless sync) devices; used only in the classic build, whose
 * branches are dead here. It publishes no routes; it gives AirSync routes their identity.
 */
public final class AirSyncRouteProvider extends ProviderBase {
    public AirSyncRouteProvider(Context context) {
        super(context);
    }
}
