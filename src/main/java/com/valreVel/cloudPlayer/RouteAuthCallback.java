package com.valreVel.cloudPlayer;

import com.valreVel.media.RTSPClient;

import androidx.mediarouter.media.MediaRouter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import unnamed.Logger;

/**
 * Handles the result of an authenticate call. On success the route item is shown. An
 * AuthRequiredException goes to callShowAirPlayCodeDialog with false; any other error is logged and passed to
 * callShowAirPlayError.
 */
public class RouteAuthCallback implements FutureCallback<Object> {
    public final RouteTaskCallback taskCallback;

    public RouteAuthCallback(RouteTaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    public void onAuthSuccess(Void aVoid) {
        BasePlayerActivity.callOnDeviceSelected(taskCallback.routeCallback.activity, taskCallback.route);
    }

    @Override
    public void onSuccess(Object result) {
        onAuthSuccess((Void) result);
    }

    @Override
    public void onFailure(Throwable t) {
        if (t instanceof RTSPClient.AuthRequiredException) {
            BasePlayerActivity.callShowAirPlayCodeDialog(taskCallback.routeCallback.activity, taskCallback.route, false);
        } else {
            Logger.error("BasePlayerActivity", "t2 error", t);
            BasePlayerActivity.callShowAirPlayError(taskCallback.routeCallback.activity, taskCallback.route, t);
        }
    }
}
