/*
 * Runnable that asks the remote measurement service to bundle one event for an app id, then passes
 * the resulting bytes, or null, to the callback through the service's utils. A missing service
 * connection or a RemoteException is logged as an error instead of being thrown.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzdo;

public final class EventUploadTask implements Runnable {
    public final EventParams event;
    public final String appId;
    public final zzdo callback;

    public final MeasurementService service;

    public EventUploadTask(MeasurementService service, EventParams event, String appId, zzdo callback) {
        this.event = event;
        this.appId = appId;
        this.callback = callback;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte[] bundle = null;
        try {
            try {
                RemoteServiceProxy proxy = MeasurementService.getRemoteService(this.service);
                if (proxy == null) {
                    this.service.zzj().error().log("Discarding data. Failed to send event to service to bundle");
                } else {
                    bundle = proxy.bundleEvent(this.event, this.appId);
                    // Runs only after bundleEvent returns normally; a skipped or failed call never
                    // reaches it.
                    MeasurementService.onServiceCallComplete(this.service);
                }
            } catch (RemoteException e) {
                this.service.zzj().error().log("Failed to send event to the service to bundle", e);
            }
        } finally {
            // the callback always receives a result, null when nothing was bundled
            this.service.utils().sendBytes(this.callback, bundle);
        }
    }
}
