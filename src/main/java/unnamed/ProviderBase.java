package unnamed;

import android.content.ComponentName;
import android.content.Context;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import java.lang.reflect.Constructor;

/**
 * Base of the app's in-process route providers. providerMetadata is the provider's ComponentName,
 * the identity MediaRouter reports for its routes.
 */
public abstract class ProviderBase extends MediaRouteProvider {
    public final ComponentName providerMetadata;

    public ProviderBase(Context context) {
        super(context);
        providerMetadata = getMetadata().getComponentName();
    }

    /**
     * Creates the provider (a class with a (Context) constructor) and adds it to the app's
     * MediaRouter, on the main thread.
     */
    public static ProviderBase start(Context context, Class<? extends ProviderBase> providerClass) {
        try {
            Constructor<? extends ProviderBase> ctor = providerClass.getConstructor(Context.class);
            final ProviderBase provider = ctor.newInstance(context.getApplicationContext());
            provider.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    MediaRouter.getInstance(provider.getContext()).addProvider(provider);
                }
            });
            return provider;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + providerClass.getName(), e);
        }
    }
}
