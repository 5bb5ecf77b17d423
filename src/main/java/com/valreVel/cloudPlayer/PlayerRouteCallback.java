/*
 * Decides what happens when the user picks a media route. onRouteSelected classifies the route by
 * its provider's component (PermissionStore, AirSync, FireTv, or a cast service matched by class
 * name suffix), refuses a radio queue on routes that cannot take one, and checks premium access. A
 * blocked route is reverted to the default route and an upgrade or store screen opens. An allowed
 * route goes to the activity, except a PermissionStore route, which first connects asynchronously
 * and continues in RouteTaskCallback on the main thread.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.google.android.gms.tasks.TaskExecutors;

import androidx.mediarouter.media.MediaRouter;
import com.google.common.util.concurrent.Futures;

import unnamed.AirSyncRouteProvider;
import unnamed.FireTvRouteProvider;
import unnamed.PermissionStore;
import unnamed.PremiumUtils;

public class PlayerRouteCallback extends MediaRouter.Callback {
    /**
     * The host activity; RouteTaskCallback and RouteAuthCallback read it to report results.
     */
    public final BasePlayerActivity activity;

    public PlayerRouteCallback(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
        boolean upgradeRequired;
        int castRoute;
        final Context applicationContext = this.activity.getApplicationContext();
        ComponentName componentName = route.getProvider().getComponentName();
        boolean isPermissionStoreRoute = componentName.equals(new ComponentName(applicationContext, PermissionStore.class));
        boolean isAirSyncRoute = componentName.equals(new ComponentName(applicationContext, AirSyncRouteProvider.class));
        boolean isFireTvRoute = componentName.equals(new ComponentName(applicationContext, FireTvRouteProvider.class));
        String className = componentName.getClassName();
        // castRoute works as a flag: 1 for either cast provider service class name, 0 otherwise.
        if (className.endsWith(".CastMediaRouteProviderService") || className.endsWith(".CastMediaRoute2ProviderService_Persistent")) {
            castRoute = 1;
        } else {
            castRoute = 0;
        }
        // A radio queue may go only to PermissionStore routes, cast routes or routes with the
        // LIVE_AUDIO category. For any other route the selection is reverted to the default route and a
        // toast is shown.
        if ((BasePlayerActivity.getPlayerService(this.activity) != null ? BasePlayerActivity.getPlayerService(this.activity).getCurrentQueue() : null) instanceof RadioTimeHelper.RadioPlayQueue
                && !isPermissionStoreRoute && castRoute == 0 && !route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")) {
            // Switching back to the default route undoes the selection before the toast appears.
            router.selectRoute(router.getDefaultRoute());
            Toast toast = Toast.makeText(applicationContext, R.string.casting_radio, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // An upgrade is required when a PermissionStore, cast or AirSync route has no premium
        // access of any kind, or a FireTv route lacks FireTv access. Example: a cast route with
        // hasAnyAccess false needs an upgrade, while a FireTv route is judged only by
        // hasFireTvAccess.
        if (((isPermissionStoreRoute || castRoute != 0 || isAirSyncRoute) && !PremiumUtils.hasAnyAccess(applicationContext)) || (isFireTvRoute && !PremiumUtils.hasFireTvAccess(applicationContext))) {
            upgradeRequired = true;
        } else {
            upgradeRequired = false;
        }
        boolean blocked = upgradeRequired;
        // The classic build overrides that result: a cast route is blocked exactly when Chromecast
        // access is missing, even if hasAnyAccess is true; PermissionStore and AirSync routes pass
        // with AirPlay-or-AirSync access; any other route keeps upgradeRequired.
        if (App.isClassicBuild) {
            if (castRoute != 0) {
                blocked = !PremiumUtils.hasChromecastAccess(applicationContext);
            } else if ((isPermissionStoreRoute || isAirSyncRoute) && PremiumUtils.hasAirplayOrAirsyncAccess(applicationContext)) {
                blocked = false;
            } else {
                blocked = upgradeRequired;
            }
        }
        if (blocked) {
            router.selectRoute(router.getDefaultRoute());
            // Routes that are neither FireTv nor cast open StoreActivity instead of an upgrade
            // screen.
            if (isFireTvRoute) {
                this.activity.showUpgrade("firetv");
            } else if (castRoute != 0) {
                this.activity.showUpgrade("chromecast");
            } else {
                this.activity.startActivity(new Intent(applicationContext, StoreActivity.class));
            }
        } else if (!isPermissionStoreRoute) {
            BasePlayerActivity.callOnDeviceSelected(this.activity, route);
        } else {
            // The provider instance of a PermissionStore route must be the PermissionStore itself,
            // or this cast throws.
            PermissionStore permissionStore = (PermissionStore) route.getProvider().getProviderInstance();
            // RouteTaskCallback handles the connect result on the main thread and keeps this
            // callback so it can reach the activity.
            Futures.addCallback(permissionStore.connect(route), new RouteTaskCallback(this, permissionStore, route), TaskExecutors.MAIN_THREAD);
        }
    }

    @Override
    public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
        // Providers from the "airplay.android" package are removed as soon as they are added, so
        // their routes are not offered.
        if ("airplay.android".equals(provider.getPackageName())) {
            router.removeProvider(provider.getProviderInstance());
        }
    }
}
