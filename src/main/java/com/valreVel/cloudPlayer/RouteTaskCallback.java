/*
 * Second step in connecting a PermissionStore route. It runs on the main thread after the connect
 * future started by PlayerRouteCallback completes, keeping the route, its store and the
 * originating callback, whose activity receives every outcome. A paired route chains an
 * authenticate future to RouteAuthCallback, which reads these fields back.
 */
package com.valreVel.cloudPlayer;

import com.google.android.gms.tasks.TaskExecutors;

import androidx.mediarouter.media.MediaRouter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import unnamed.Logger;
import unnamed.PermissionStore;

/**
 * Handles the result of a connect call. Routes that need auth are authenticated when credentials
 * are stored, and otherwise go to callShowAirPlayCodeDialog with false. Routes that need no auth are shown
 * directly.
 */
public class RouteTaskCallback implements FutureCallback<Object> {
    public final PermissionStore permissionStore;
    public final MediaRouter.RouteInfo route;
    public final PlayerRouteCallback routeCallback;

    public RouteTaskCallback(PlayerRouteCallback playerRouteCallback, PermissionStore permissionStore, MediaRouter.RouteInfo route) {
        this.permissionStore = permissionStore;
        this.route = route;
        this.routeCallback = playerRouteCallback;
    }

    public void onTaskSuccess(Void task) {
        // isPairable decides whether the route needs auth at all, and isPaired whether stored
        // pairing allows authenticating now instead of asking for a code.
        if (this.permissionStore.isPairable(this.route)) {
            if (this.permissionStore.isPaired(this.route)) {
                Futures.addCallback(this.permissionStore.authenticate(this.route), new RouteAuthCallback(this), TaskExecutors.MAIN_THREAD);
            } else {
                BasePlayerActivity.callShowAirPlayCodeDialog(this.routeCallback.activity, this.route, false);
            }
        } else {
            BasePlayerActivity.callOnDeviceSelected(this.routeCallback.activity, this.route);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The result is cast to Void, so it must be null; any other value would throw
        // ClassCastException.
        onTaskSuccess((Void) result);
    }

    @Override
    public void onFailure(Throwable e) {
        // Connect failures are logged under the "BasePlayerActivity" tag and reported to the
        // activity for this route.
        Logger.error("BasePlayerActivity", "t1 error", e);
        BasePlayerActivity.callShowAirPlayError(this.routeCallback.activity, this.route, e);
    }
}
