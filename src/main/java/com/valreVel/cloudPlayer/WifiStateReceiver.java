package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import unnamed.ConnectivityState;
import unnamed.Logger;

/**
 * Receiver for Wi-Fi state-change broadcasts that logs each action and passes the network info to
 * a new thread. handleNetworkChange logs a disconnect; on a connection that has a Wi-Fi address it
 * notifies the download service and resumes deferred artwork work. The connectivity state is
 * refreshed on every path.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    public WifiStateReceiver(App app) {
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("App", "onReceive: " + action);
        if ("android.net.wifi.STATE_CHANGE".equals(action)) {
            final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            // A broadcast without network info is logged and dropped, and no thread is started.
            if (networkInfo == null) {
                Logger.warn("App", "null network info");
            } else {
                // handled off the main thread
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // A failure on the worker thread is logged and ends that thread only.
                        try {
                            WifiStateReceiver.this.handleNetworkChange(context, networkInfo);
                        } catch (Exception e) {
                            Logger.error("App", "error handling intent", e);
                        }
                    }
                }).start();
            }
        }
    }

    public final void handleNetworkChange(Context context, NetworkInfo networkInfo) {
        // Null is checked again because the method is public; it is treated like a disconnect.
        if (networkInfo == null || networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTING || networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
            Logger.info("App", "disconnecting or disconnected");
        } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            // Connected with no Wi-Fi address is only logged; downloads and artwork are not
            // resumed.
            if (AudioPlayerService.getWifiAddress(context) == null) {
                Logger.info("App", "connected but no address");
            } else {
                Logger.info("App", "connected");
                DownloadService.onConnectivityChanged(context);
                ArtworkService.Companion.resumeIfDeferred(context);
            }
        }
        // Also reached for states between connecting and disconnecting, so every handled broadcast
        // refreshes the state.
        ConnectivityState.refresh();
    }
}
