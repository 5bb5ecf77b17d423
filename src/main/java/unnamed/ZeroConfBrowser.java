/*
 * Discovers network services over multicast DNS. A caller binds a UDP socket to a local address
 * with bind and registers listeners per service type; the browser then multicasts PTR questions
 * for those types. A receive thread parses replies: PTR answers trigger a follow-up ANY question
 * per instance, and other replies are scanned for SRV, TXT and address records to build a
 * ServiceInfo. Found services go into the shared services list and are posted to matching
 * listeners through each entry's Handler. Nothing is sent until bind has opened a socket, since
 * sendQuery and addListeners skip sending while socket is null.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jmdns.ServiceEvent;

public class ZeroConfBrowser {

    /**
     * Holds one discovered service instance: the type without a trailing dot, the name without a
     * 12-character '@' prefix, the port, the addresses, and a copy of the TXT attributes mapping
     * string keys to raw byte values.
     */
    public static class ServiceInfo {
        /**
         * Wraps the single NSD host in a one-element array; the main constructor copies the
         * attribute map.
         */
        public ServiceInfo(NsdServiceInfo info) {
            this(info.getServiceType(), info.getServiceName(), info.getPort(),
                    new InetAddress[]{ info.getHost() }, info.getAttributes());
        }

        /**
         * Takes the type from the event and the rest from its info, and throws
         * IllegalArgumentException when the info has no addresses; properties whose byte value is
         * null are left out of the map.
         */
        public static ServiceInfo fromServiceEvent(ServiceEvent ev) {
            javax.jmdns.ServiceInfo psi = ev.getInfo();

            String type = ev.getType();
            String name = psi.getName();
            int port = psi.getPort();
            InetAddress[] addrs = psi.getInetAddresses();

            if (addrs == null || addrs.length == 0)
                throw new IllegalArgumentException("no address");

            Map attrs = new HashMap();
            for (Enumeration e = psi.getPropertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                byte[] v = psi.getPropertyBytes(k);

                if (v != null)
                    attrs.put(k, v);
            }

            return new ServiceInfo(type, name, port, addrs, attrs);
        }

        /**
         * Normalizes on entry, so a type of "_x._tcp.local." is stored as "_x._tcp.local"; a null
         * attributes map becomes an empty one, so attributes is never null after construction.
         */
        public ServiceInfo(String type, String name, int port, InetAddress[] addresses, Map attributes) {
            this.type = stripTrailingDot(type);
            this.name = removeInstancePrefix(name);
            this.port = port;
            this.addresses = addresses;

            if (attributes != null)
                this.attributes = new HashMap(attributes);
            else
                this.attributes = new HashMap();
        }

        /**
         * Removes one leading dot, e.g. ".local" becomes "local"; a lone "." gives the empty
         * string.
         */
        public static String stripLeadingDot(String type) {
            String newType = type;
            if (type.startsWith(".")) {
                if (type.length() > 1)
                    newType = type.substring(1);
                else
                    newType = "";
            }
            return newType;
        }

        /**
         * Removes one trailing dot, e.g. "_http._tcp.local." becomes "_http._tcp.local"; a lone
         * "." gives the empty string.
         */
        public static String stripTrailingDot(String type) {
            String newType = type;
            if (type.endsWith(".")) {
                int len = type.length();
                if (len > 1)
                    newType = type.substring(0, len - 1);
                else
                    newType = "";
            }
            return newType;
        }

        /**
         * Drops the six characters of a ".local" suffix, so "_http._tcp.local" becomes
         * "_http._tcp"; any other string is returned unchanged.
         */
        public static String stripLocalSuffix(String type) {
            String newType = type;
            if (type.endsWith(".local")) {
                newType = type.substring(0, type.length() - 6);
            }
            return newType;
        }

        /**
         * Only the first '@' counts, and only when it sits at index 12: "abcdefghijkl@Printer"
         * becomes "Printer", while an '@' at any other index leaves the name unchanged.
         */
        public static String removeInstancePrefix(String name) {
            String newName = name;

            // strip a 12-character '<prefix>@' from the start of the name
            int i = newName.indexOf("@");
            if (i == 12 && newName.length() > i)
                newName = newName.substring(i + 1);

            return newName;
        }

        /**
         * Decodes the stored bytes as UTF-8; returns null when the key is absent or its value is
         * null.
         */
        public String getPropertyString(String key) {
            if (attributes != null) {
                byte[] v = (byte[])attributes.get(key);
                if (v != null) {
                    try {
                        return new String(v, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        Log.e("ZeroConfBrowser", "encoding error", e);
                    }
                }
            }
            return null;
        }

        /**
         * The stored type loses a leading dot and a ".local" suffix, and the argument first loses
         * a trailing dot as well. So a stored "_http._tcp.local" matches both "_http._tcp.local."
         * and "_http._tcp", since each side reduces to "_http._tcp".
         */
        public boolean isSameType(String t) {
            return stripLocalSuffix(stripLeadingDot(type)).equals(stripLeadingDot(stripLocalSuffix(stripTrailingDot(t))));
        }

        /**
         * Two infos are equal when they share at least one address, have the same port and have
         * matching types by isSameType; name and attributes play no part. The contains and remove
         * calls on the services lists rely on this to treat replies for the same endpoint as one
         * service.
         */
        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ServiceInfo))
                return false;

            ServiceInfo s = (ServiceInfo)o;

            List addrs = Arrays.asList(addresses);
            for (InetAddress addr : s.addresses) {
                if (addrs.contains(addr) && port == s.port && isSameType(s.type))
                    return true;
            }

            return false;
        }

        /**
         * Copies the name from info and replaces all attributes with info's, except when info has
         * no attributes, in which case the existing ones are kept. Throws IllegalStateException
         * unless info is equal by equals.
         */
        public void update(ServiceInfo info) {
            if (!equals(info))
                throw new IllegalStateException("invalid update info");

            name = info.name;

            if (info.attributes.size() > 0) {
                attributes.clear();
                attributes.putAll(info.attributes);
            }
        }

        /**
         * Builds "key=value, " pairs from the attributes decoded as UTF-8, skipping null values,
         * then cuts off the final separator.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();

            if (attributes != null) {
                for (Object o : attributes.keySet()) {
                    String k = (String)o;
                    byte[] v = (byte[])attributes.get(k);

                    if (v == null)
                        continue;

                    try {
                        sb.append(String.format("%s=%s, ", k, new String(v, "UTF-8")));
                    }
                    catch (UnsupportedEncodingException e) {
                        Log.e("ZeroConfBrowser", "encoding error", e);
                    }
                }
            }

            // With at least one pair the text ends in ", ", so two characters are dropped; e.g.
            // "a=1, " (5 characters) becomes "a=1". Otherwise the buffer is emptied.
            int l = sb.length();
            if (l > 1)
                l -= 2;
            else
                l = 0;
            sb.setLength(l);

            return String.format("ServiceInfo type=[%s] name=[%s] port=%d addresses=%s properties={ %s }",
                    type, name, port, Arrays.toString(addresses), sb.toString());
        }

        public String type;
        public String name;
        public int port;
        public InetAddress[] addresses;
        public Map attributes;
    }

    /**
     * Pairs one service type with one listener and records which services have been posted to it,
     * so each service is reported once per entry. The Handler binds to the constructing thread's
     * Looper, so the entry must be built on a thread that has one, and callbacks run there.
     */
    public static class ListenerEntry {
        public ListenerEntry(String t, ServiceListener l) {
            type = t;
            listener = l;
            handler = new Handler();
            services = new ArrayList<ServiceInfo>();

            // Same rule as stripTrailingDot except that a lone "." is kept, so entry types compare
            // directly with ServiceInfo.type using equals.
            if (type.length() > 1 && type.endsWith(".")) // remove trailing dot
                type = type.substring(0, type.length() - 1);
        }

        /**
         * Entries match on both type and listener, so one listener may hold one entry per type;
         * addListeners and removeListener look entries up by this rule.
         */
        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ListenerEntry))
                return false;

            ListenerEntry j = (ListenerEntry)o;
            return type.equals(j.type) && listener.equals(j.listener);
        }

        public String type;
        public ServiceListener listener;
        public Handler handler;
        public ArrayList<ServiceInfo> services;
    }

    /**
     * Called once per service and entry, on the entry's Handler thread.
     */
    public interface ServiceListener {
        void onServiceFound(ServiceInfo service);
    }

    public ZeroConfBrowser() {
        multicastAddress = new InetSocketAddress("224.0.0.251", 5353);

        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
    }

    /**
     * Returns how many new entries were added; a type already registered for this listener is
     * logged and skipped. Cached services of a new entry's type are posted right away, and types
     * with no cached service are queried on a background thread, but only while a socket is bound.
     */
    public int addListeners(String[] types, ServiceListener listener) {
        ArrayList<ListenerEntry> queryServices = new ArrayList<ListenerEntry>();
        int add = 0;

        for (String type : types) {
            final ListenerEntry entry = new ListenerEntry(type, listener);

            // The services monitor is taken inside listeners here; the other paths hold either one
            // at a time or nest them in the same order, listeners then services.
            synchronized (listeners) {
                if (!listeners.contains(entry)) {
                    listeners.add(entry);
                    ++add;
                }
                else {
                    Log.d("ZeroConfBrowser", "listener " + listener + " for type " + type + " already added");
                    continue;
                }

                boolean found = false;

                synchronized (services) {
                    for (final ServiceInfo info : services) {
                        // Plain string equality with the trailing dot removed, not isSameType, so
                        // "_http._tcp" and "_http._tcp.local" count as different types here.
                        if (info.type.equals(entry.type)) {
                            entry.services.add(info);
                            // The callback is posted rather than called, so it runs on the entry's
                            // Handler thread and outside these locks.
                            entry.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    entry.listener.onServiceFound(info);
                                }
                            });
                            found = true;
                        }
                    }
                }

                // Only types with no cached service are queried; a type that already has one gets
                // no fresh query from this call.
                if (!found)
                    queryServices.add(entry);
            }
        }

        if (queryServices.size() > 0) {
            synchronized (lock) {
                if (socket != null) {
                    // Queries go out on a new thread so the caller does not wait on socket sends.
                    final ArrayList<ListenerEntry> queryServicesFilt = queryServices;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendQueries(queryServicesFilt.toArray(new ListenerEntry[0]));
                            } catch (Exception e) {
                                Log.e("ZeroConfBrowser", "executeQuery error", e);
                            }
                        }
                    })).start();
                }
            }
        }

        return add;
    }

    /**
     * Re-binding to the current address returns true and changes nothing. Any other call closes
     * the old socket first, and a null addr just unbinds and returns true. Otherwise ports from
     * 7000 upward are tried until one opens; on success a 5-second receive timeout is set and a
     * query pass for all listeners starts. Returns false when no port could be opened.
     */
    public boolean bind(InetAddress addr) {
        synchronized (lock) {
            if (socket != null) {
                if (addr != null && addr.equals(socket.getLocalAddress())) {
                    Log.d("ZeroConfBrowser", "already bound to " + addr);
                    return true;
                }
                else {
                    socket.close();
                    socket = null;
                }
            }

            if (addr == null)
                return true;

            int port = 7000;
            do {
                try {
                    socket = new DatagramSocket(port, addr);
                } catch (Exception e) {
                    ++port;
                }
            } while (socket == null && port < 65000);

            if (socket != null)  {
                try {
                    // After 5 s without a datagram, receive throws SocketTimeoutException, which
                    // ends the receive thread.
                    socket.setSoTimeout(5000);
                }
                catch (SocketException e) {
                    Log.e("ZeroConfBrowser", "set timeout error", e);
                }

                startQueryThread();
                return true;
            }

            return false;
        }
    }

    /**
     * Sends one query per distinct type, so entries repeating a type add nothing; a failure on one
     * type is logged and the remaining types are still sent.
     */
    public final void sendQueries(ListenerEntry[] entries) {
        ArrayList<String> types = new ArrayList<String>();

        for (ListenerEntry entry : entries) {
            try {
                if (types.contains(entry.type))
                    continue;
                types.add(entry.type);

                sendQuery(entry);
            }
            catch (Exception e) {
                Log.e("ZeroConfBrowser", "executeQuery error", e);
            }
        }
    }

    /**
     * Multicasts a PTR question in class IN for the entry's type with a random message ID, then
     * makes sure a receive thread runs. With no socket bound, nothing is sent and no thread
     * starts.
     */
    public final void sendQuery(ListenerEntry entry) throws IOException {
        DnsQuestion question = new DnsQuestion();
        question.setDnsClass(DnsRecord.DnsClass.IN);
        question.setType(DnsRecord.DnsType.PTR);
        question.setName(entry.type);

        DnsMessage query = new DnsMessage();
        query.setQuestions(new DnsQuestion[]{question});
        query.setId(random.nextInt()); // random ID

        byte[] raw = query.toByteArray();
        DatagramPacket queryPkt = new DatagramPacket(raw, raw.length);
        queryPkt.setSocketAddress(multicastAddress);

        synchronized (lock) {
            if (socket != null) {
                socket.send(queryPkt);
                // The receive thread clears this field as it exits, and it flags itself
                // interrupted just before doing so; either state means a new thread is needed to
                // collect the replies.
                if (receiveThread == null || receiveThread.isInterrupted()) {
                    receiveThread = new Thread(receiveRunnable);
                    receiveThread.start();
                }
            }
            else
                Log.d("ZeroConfBrowser", "no socket for send");
        }
    }

    /**
     * Runs until the thread is interrupted, which happens on a receive timeout or when no socket
     * is bound. Only messages with exactly one question are handled. A PTR question leads to
     * follow-up ANY questions for each answered instance; any other question type leads to a scan
     * for SRV, TXT and A/AAAA records that may yield a ServiceInfo.
     */
    public Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] buf = new byte[8972];
            Thread thread = Thread.currentThread();
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);

            while (!thread.isInterrupted()) {
                // Resets the packet to the full buffer each round, because receive shrinks its
                // length to the last datagram and the follow-up sends below point it at a query
                // array.
                pkt.setData(buf, 0, buf.length);

                try {
                    DatagramSocket rxSocket;
                    // The socket is read under lock but receive runs outside it, so bind and
                    // sendQuery are not held up during the wait.
                    synchronized (lock) {
                        rxSocket = socket;
                    }
                    if (rxSocket == null) {
                        Log.d("ZeroConfBrowser", "no socket for receive");
                        thread.interrupt();
                        continue;
                    }

                    rxSocket.receive(pkt);

                    DnsMessage msg = DnsMessage.parse(buf);
                    DnsQuestion[] questions = msg.getQuestions();

                    if (questions.length != 1) {
                        Log.d("ZeroConfBrowser", "query has unexpected question count");
                        continue;
                    }

                    if (questions[0].getType() == DnsRecord.DnsType.PTR) {
                        DnsRecord[] answers = msg.getAnswers();

                        for (DnsRecord d : answers) {
                            RData p = d.getData();
                            if (!(p instanceof PtrRecord))
                                continue;

                            String type = ((PtrRecord)p).getDomainName();
                            String qType = questions[0].getName();

                            // Keeps only instance names ending in the queried type, e.g.
                            // "Printer._ipp._tcp.local" for the question "_ipp._tcp.local".
                            if (!type.endsWith(qType)) {
                                Log.d("ZeroConfBrowser", String.format("skipping PTR %s (type is not %s)", type, qType));
                                continue;
                            }

                            // Follow-up questions are not PTR, so the replies they draw reach the
                            // record-scanning branch below.
                            DnsQuestion query = new DnsQuestion();
                            query.setDnsClass(DnsRecord.DnsClass.IN);
                            query.setType(DnsRecord.DnsType.ANY);
                            query.setName(type);

                            DnsMessage queryMsg = new DnsMessage();
                            queryMsg.setQuestions(new DnsQuestion[]{query});
                            queryMsg.setId(random.nextInt());

                            byte[] raw = queryMsg.toByteArray();
                            // Reuses the receive packet for sending; the top of the loop points it
                            // back at the buffer.
                            pkt.setData(raw, 0, raw.length);
                            pkt.setSocketAddress(multicastAddress);

                            synchronized (lock) {
                                if (socket != null)
                                    socket.send(pkt);
                                else
                                    Log.d("ZeroConfBrowser", "no socket for send");
                            }
                        }

                        // Messages with a PTR question end here and never produce a ServiceInfo
                        // directly.
                        continue;
                    }

                    // Answers and additional records are searched as one list, since an mDNS
                    // responder may put SRV, TXT or address records in either section.
                    ArrayList<DnsRecord> records = new ArrayList<DnsRecord>();
                    records.addAll(Arrays.asList(msg.getAnswers()));
                    records.addAll(Arrays.asList(msg.getAdditionalRecords()));

                    ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
                    boolean hasIPv4 = false;
                    String instance = null;
                    String type = null;
                    SrvRecord srv = null;
                    TxtRecord txt = null;

                    for (DnsRecord record : records) {
                        RData data = record.getData();

                        // Only the first SRV and the first TXT are used. The SRV owner name is
                        // split at its first dot, so "Printer._ipp._tcp.local" gives instance
                        // "Printer" and type "_ipp._tcp.local".
                        if (srv == null && data instanceof SrvRecord) {
                            srv = (SrvRecord)data;

                            instance = record.getName();
                            int dot = instance.indexOf('.');
                            if (dot != -1 && instance.length() != dot) {
                                type = instance.substring(dot + 1);
                                instance = instance.substring(0, dot);
                            }
                            else {
                                // A name with no dot leaves type null, so the message is dropped
                                // by the check below.
                                Log.e("ZeroConfBrowser", "invalid srv name: " + instance);
                                instance = null;
                            }
                        }
                        else if (txt == null && data instanceof TxtRecord)
                            txt = (TxtRecord)data;
                        else if (data instanceof ARecord || data instanceof AaaaRecord) {
                            // Every A and AAAA record in the message is collected, whichever host
                            // it names.
                            InetAddress ip = InetAddress.getByAddress(data.getBytes());

                            // Once an IPv4 address has been seen the flag stays true.
                            if (!hasIPv4)
                                hasIPv4 = (ip instanceof Inet4Address);

                            addresses.add(ip);
                        }
                    }

                    // Needs an SRV with a splittable name and at least one address, of which one
                    // must be IPv4; an IPv6-only reply is ignored.
                    if (srv == null || type == null || addresses.size() <= 0 || !hasIPv4)
                        continue;

                    // The constructor then removes a trailing dot from type and the '@' prefix
                    // from instance.
                    ServiceInfo serviceInfo = new ServiceInfo(type, instance, srv.getPort(), addresses.toArray(new InetAddress[0]),
                            (txt != null) ? txt.getAttributes() : null);

                    // contains uses ServiceInfo.equals, so a reply for a known address, port and
                    // type adds nothing, and the stored entry keeps its earlier name and
                    // attributes.
                    synchronized (services) {
                        if (!services.contains(serviceInfo))
                            services.add(serviceInfo);
                    }

                    synchronized (listeners) {
                        for (final ListenerEntry entry : listeners) {
                            // Exact type match as in addListeners; the per-entry list keeps
                            // repeated replies from repeating callbacks.
                            if (entry.type.equals(type) && !entry.services.contains(serviceInfo)) {
                                entry.services.add(serviceInfo);
                                entry.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        entry.listener.onServiceFound(serviceInfo);
                                    }
                                });
                            }
                        }
                    }
                }
                catch (SocketTimeoutException e) {
                    // A quiet socket ends this loop; the next sendQuery starts a new receive
                    // thread.
                    thread.interrupt();
                }
                catch (Exception e) {
                    // Other errors, parse failures among them, are logged and the loop goes on.
                    Log.e("ZeroConfBrowser", "socket error", e);
                }
            }

            // The field is cleared only if it still points at this thread, so a replacement thread
            // already started by sendQuery stays recorded.
            synchronized (lock) {
                if (receiveThread == thread)
                    receiveThread = null;
            }
        }
    };

    /**
     * False when unbound or when a is null; otherwise compares a with the socket's local address.
     */
    public boolean isBoundTo(InetAddress a) {
        synchronized (lock) {
            return socket != null && a != null && a.equals(socket.getLocalAddress());
        }
    }

    /**
     * Runs at most one query pass at a time: the thread snapshots listeners, sends one query per
     * distinct type, and clears queryThread when done.
     */
    public void startQueryThread() {
        synchronized (lock) {
            if (queryThread != null)
                return;

            queryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ListenerEntry[] services;
                    // The snapshot is taken under the listeners lock so the sends run without
                    // holding it.
                    synchronized (listeners) {
                        services = listeners.toArray(new ListenerEntry[0]);
                    }

                    sendQueries(services);

                    synchronized (lock) {
                        queryThread = null;
                    }
                }
            });
            queryThread.start();
        }
    }

    /**
     * Finds entry by type and listener and returns false if it is not registered. When no
     * remaining entry shares its type, the services posted to it are dropped from the shared list,
     * so a later addListeners for that type finds nothing cached and sends a query. The entry's
     * own list is cleared either way.
     */
    public final boolean removeListener(ListenerEntry entry) {
        boolean found = false;

        synchronized (listeners) {
            if (!listeners.contains(entry)) {
                Log.d("ZeroConfBrowser", "listener " + entry.listener + " for type " + entry.type + " does not exist");
                return false;
            }

            listeners.remove(entry);

            for (ListenerEntry otherEntry : this.listeners) {
                if (otherEntry.type.equals(entry.type)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            synchronized (services) {
                // remove uses ServiceInfo.equals, so it drops a stored info matching by address,
                // port and type.
                for (ServiceInfo si : entry.services)
                    services.remove(si);
            }
        }

        entry.services.clear();

        return true;
    }

    /**
     * Iterates over a copy because removeListener changes listeners; Java monitors are reentrant,
     * so removeListener's own lock on listeners does not block here. Returns the number of entries
     * removed.
     */
    public int removeAllListeners() {
        int count = 0;
        synchronized (listeners) {
            for (ListenerEntry e : listeners.toArray(new ListenerEntry[0])) {
                if (removeListener(e))
                    ++count;
            }
        }
        return count;
    }

    /**
     * Registered entries, guarded by synchronizing on this list.
     */
    public ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
    /**
     * Services found so far, with duplicates by ServiceInfo.equals kept out; guarded by its own
     * monitor.
     */
    public ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
    public InetSocketAddress multicastAddress = null;
    /**
     * Guarded by lock; null until bind succeeds and again after bind(null).
     */
    public DatagramSocket socket = null;
    /**
     * The running receive loop's thread, or null; sendQuery sets it and the thread clears it on
     * exit.
     */
    public Thread receiveThread = null;
    /**
     * Non-null only while a query pass from startQueryThread is running.
     */
    public Thread queryThread = null;
    public Random random = null;
    /**
     * Guards socket, receiveThread and queryThread.
     */
    public Object lock = new Object();

}
