package com.valreVel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import unnamed.Logger;

/**
 * AirSync service of the classic build (App.isClassicBuild): it is started while AirSync is
 * enabled and asked to sync after library changes. This build has no AirSync (the classic-only
 * callers are dead code here), so the service only records the requests and stops.
 */
public class SyncService extends Service {
    public static final String ACTION_SYNC = "com.valreVel.sync.SYNC";

    public static void startSyncService(Context context) {
        try {
            context.startService(new Intent(context, SyncService.class));
        } catch (Exception e) {
            Logger.error("SyncService", "cannot start sync service", e);
        }
    }

    public static void stopSyncService(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    public static void requestSync(Context context) {
        try {
            context.startService(new Intent(context, SyncService.class).setAction(ACTION_SYNC));
        } catch (Exception e) {
            Logger.error("SyncService", "cannot request sync", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("SyncService", "start: " + (intent != null ? intent.getAction() : null));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
