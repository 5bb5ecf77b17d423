/*
 * Keeps one JmDNS instance for the whole process. The first addServiceListener or
 * requestServiceInfo call creates it, bound to ConnectivityUtils' local address, or to JmDNS's
 * default when that address is null. An IOException from creating it is logged rather than thrown,
 * and the field stays null, so the next call tries again. removeServiceListener never creates the
 * instance and acts only on one that already exists.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/** One JmDNS instance for the process, bound to the device's local address when first used. */
public final class JmdnsManager {
    private static JmdnsManager instance;

    private final Context context;
    private JmDNS jmdns;

    private JmdnsManager(Context context) {
        // The application context is kept so that the process-wide singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized JmdnsManager getInstance(Context context) {
        if (instance == null) {
            instance = new JmdnsManager(context);
        }
        return instance;
    }

    private synchronized JmDNS jmdns() throws IOException {
        if (jmdns == null) {
            InetAddress address = ConnectivityUtils.getLocalAddress(context);
            jmdns = address != null ? JmDNS.create(address) : JmDNS.create();
        }
        return jmdns;
    }

    public void addServiceListener(String type, ServiceListener listener) {
        try {
            jmdns().addServiceListener(type, listener);
        } catch (IOException e) {
            Logger.errorWithCause("JmdnsManager", "addServiceListener error", e);
        }
    }

    /** Asks for the details of an added service; they arrive through serviceResolved. */
    public void requestServiceInfo(ServiceEvent event) {
        try {
            jmdns().requestServiceInfo(event.getType(), event.getName());
        } catch (IOException e) {
            Logger.errorWithCause("JmdnsManager", "requestServiceInfo error", e);
        }
    }

    public void removeServiceListener(String type, ServiceListener listener) {
        JmDNS current;
        synchronized (this) {
            // The field is read under the same lock that creates it, and the listener is then
            // removed outside that lock.
            current = jmdns;
        }
        if (current != null) {
            current.removeServiceListener(type, listener);
        }
    }
}
