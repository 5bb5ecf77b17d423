package com.valreVel.cloudPlayer;

import com.google.android.gms.tasks.TaskExecutors;

import unnamed.Logger;
import unnamed.NM;
import unnamed.OM;
import unnamed.PermissionStore;
import unnamed.w50;

/**
 * Handles the result of a connect call. Routes that need auth are authenticated when credentials
 * are stored, and otherwise go to proxyPlayItem with false. Routes that need no auth are shown
 * directly.
 */
public class RouteTaskCallback implements NM {
    public final PermissionStore permissionStore;
    public final w50.f route;
    public final PlayerRouteCallback routeCallback;

    public RouteTaskCallback(PlayerRouteCallback playerRouteCallback, PermissionStore permissionStore, w50.f route) {
        this.permissionStore = permissionStore;
        this.route = route;
        this.routeCallback = playerRouteCallback;
    }

    public void onTaskSuccess(Void task) {
        if (this.permissionStore.requiresAuth(this.route)) {
            if (this.permissionStore.hasCredentials(this.route)) {
                // The auth result is delivered on the main thread.
                OM.a(this.permissionStore.authenticate(this.route), new RouteAuthCallback(this), TaskExecutors.MAIN_THREAD);
            } else {
                BasePlayerActivity.proxyPlayItem(this.routeCallback.activity, this.route, false);
            }
        } else {
            BasePlayerActivity.proxyShowItem(this.routeCallback.activity, this.route);
        }
    }

    @Override
    public void onSuccess(Object result) {
        onTaskSuccess((Void) result);
    }

    @Override
    public void a(Throwable e) {
        Logger.error("BasePlayerActivity", "t1 error", e);
        BasePlayerActivity.handleLoadError(this.routeCallback.activity, this.route, e);
    }
}
