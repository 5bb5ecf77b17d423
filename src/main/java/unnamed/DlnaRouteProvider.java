/*
 * Discovery runs on a single background thread. An SSDP M-SEARCH collects LOCATION headers for
 * three seconds, then each device description is fetched and parsed with regular expressions. New
 * renderers go into a shared map that publishRoutes turns into route descriptors on the provider's
 * handler. A controller made for a renderer sends SOAP requests over HttpURLConnection on the same
 * executor, keeping a cached playback state and position that getStatus reports and refreshes.
 * getContentFeatures is static and also supplies the protocolInfo of each DIDL-Lite item sent to a
 * renderer.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Route provider for DLNA (UPnP AV) renderers: finds MediaRenderer devices with SSDP, publishes
 * one remote-playback route per renderer, and plays, pauses, seeks, stops and sets the volume
 * through the renderer's AVTransport and RenderingControl services. Also gives the DLNA
 * content-features values the app's media server sends with each stream.
 */
public final class DlnaRouteProvider extends ProviderBase {
    private static final String TAG = "DlnaRouteProvider";
    /**
     * The device type placed in the ST header of the search, so only renderers should answer.
     */
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Set once by initialize, under the class lock.
     */
    private static DlnaRouteProvider instance;

    /**
     * One thread runs the search and every SOAP call, so calls queue and reach renderers in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by UDN, in insertion order, which is also the route order in publishRoutes. All access
     * synchronizes on the map, since the executor and the handler thread both use it.
     */
    private final Map<String, Renderer> renderers = new LinkedHashMap<String, Renderer>();
    /**
     * Set on the calling thread and cleared on the executor thread, so it is volatile.
     */
    private volatile boolean searching;

    /** A renderer found on the network. */
    static final class Renderer {
        String id;
        String name;
        String avTransportUrl;
        String renderingControlUrl;
        /**
         * The level last set through the route, kept within 0..100 by onSetVolume. It is also the
         * volume the route reports.
         */
        int volume = 50;
    }

    public DlnaRouteProvider(Context context) {
        super(context);
    }

    /** Adds the provider to the app's MediaRouter once per process. */
    public static synchronized void initialize(Context context) {
        // Later calls keep the first instance and ignore the new context.
        if (instance == null) {
            instance = (DlnaRouteProvider) ProviderBase.start(context, DlnaRouteProvider.class);
        }
    }

    /**
     * The contentFeatures.dlna.org value for a stream: the DLNA profile of the type where one
     * fits, byte seeking, and the streaming flags. familyType is the client family the server
     * recognised (0 unknown, 1 Xbox 360, 2 Xbox One, 3 Sonos, 4 PlayStation 3); Xbox 360 and
     * PlayStation 3 get no profile name for types outside the ones they know.
     */
    public static String getContentFeatures(int familyType, String mime) {
        String profile = null;
        if (mime != null) {
            // Lower-casing with Locale.US lets "Audio/MPEG" match the same branch as "audio/mpeg".
            String m = mime.toLowerCase(Locale.US);
            if (m.equals("audio/mpeg") || m.equals("audio/mp3")) {
                profile = "MP3";
            } else if (m.equals("audio/mp4") || m.equals("audio/aac") || m.equals("audio/x-m4a")) {
                // Example: familyType 1 with "audio/mp4" leaves profile null, so the result starts
                // at "DLNA.ORG_OP=01;". Any other family gets "DLNA.ORG_PN=AAC_ISO_320;" in front.
                profile = (familyType == 1 || familyType == 4) ? null : "AAC_ISO_320";
            } else if (m.startsWith("audio/l16")) {
                profile = "LPCM";
            } else if (m.equals("audio/x-ms-wma")) {
                profile = "WMABASE";
            } else if (m.equals("image/jpeg")) {
                profile = "JPEG_LRG";
            } else if (m.equals("image/png")) {
                profile = "PNG_LRG";
            }
        }
        StringBuilder sb = new StringBuilder();
        if (profile != null) {
            sb.append("DLNA.ORG_PN=").append(profile).append(';');
        }
        // These fields are the same for every type, and only the profile part varies.
        sb.append("DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        return sb.toString();
    }

    // ---- discovery ----

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // A null request does nothing. A request arriving while a search is queued or running is
        // dropped rather than queued.
        if (request == null || searching) {
            return;
        }
        // The flag is set before the task is submitted, so a second request in that gap is dropped
        // too.
        searching = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    search();
                } catch (Exception e) {
                    Logger.errorWithCause(TAG, "search error", e);
                } finally {
                    // Cleared even after a failure, so the next discovery request can search
                    // again.
                    searching = false;
                }
            }
        });
    }

    /**
     * The SSDP search goes to the multicast group, or to the host:port of the setting
     * "SsdpSearchAddress" (a stand-in renderer on a test machine).
     */
    private InetSocketAddress searchAddress() {
        String target = SettingsStore.getString(getContext(), "SsdpSearchAddress", null);
        if (!TextUtils.isEmpty(target)) {
            int colon = target.lastIndexOf(':');
            // The value splits at its last colon; for example "host:1901" gives host "host" and
            // port 1901.
            return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        }
        // The standard SSDP multicast group and port.
        return new InetSocketAddress("239.255.255.250", 1900);
    }

    private void search() throws IOException {
        InetSocketAddress target = searchAddress();
        // Binding to the site-local address sends the search out on the LAN interface. With no
        // such address, the socket binds to any.
        InetAddress local = ConnectivityUtils.getLocalAddress(getContext());
        ArrayList<String> locations = new ArrayList<String>();
        try (DatagramSocket socket = local != null ? new DatagramSocket(0, local) : new DatagramSocket()) {
            // The one-second timeout lets receive return regularly, so the three-second deadline
            // below is checked even when no replies arrive.
            socket.setSoTimeout(1000);
            // MX 2 asks devices to answer within two seconds, inside the three-second listen
            // window. The HOST header always names the multicast group, even when the packet goes
            // to the configured target.
            byte[] query = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                    + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(query, query.length, target));
            long end = System.currentTimeMillis() + 3000;
            // One buffer is reused for every reply. Each reply is decoded into a String before the
            // next receive overwrites it.
            byte[] buf = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // (?im) makes the match case-insensitive and lets ^ match at each header line. A
                // device answering several times adds its LOCATION only once.
                Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(reply);
                if (m.find() && !locations.contains(m.group(1))) {
                    locations.add(m.group(1));
                }
            }
        }
        // Descriptions are fetched after the socket is closed, still on the executor thread. One
        // failing device is logged and skipped without stopping the rest.
        boolean changed = false;
        for (String location : locations) {
            try {
                Renderer r = describe(location);
                if (r != null) {
                    synchronized (renderers) {
                        // A renderer already in the map is kept as it is. Only a new UDN marks a
                        // change and triggers republishing.
                        if (!renderers.containsKey(r.id)) {
                            renderers.put(r.id, r);
                            changed = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.errorWithCause(TAG, "description error for " + location, e);
            }
        }
        if (changed) {
            // Publishing is posted to the provider's handler instead of running on the executor
            // thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    publishRoutes();
                }
            });
        }
    }

    private static String tag(String xml, String name) {
        // The namespace prefix is optional, the inner text is trimmed, and only the first match
        // counts. Content containing another element does not match, so "<dev:UDN> x </dev:UDN>"
        // gives "x", but nested markup gives null.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">\\s*([^<]*?)\\s*</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        // & is replaced first, so the ampersands added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a device description; null when it is not a renderer with AVTransport. */
    private Renderer describe(String location) throws IOException {
        String xml = http(location, "GET", null, null);
        // A plain text check; the description is not parsed as XML.
        if (xml == null || !xml.contains("MediaRenderer")) {
            return null;
        }
        Renderer r = new Renderer();
        r.id = tag(xml, "UDN");
        r.name = tag(xml, "friendlyName");
        // DOTALL lets a service block span lines, and the lazy match keeps each service block
        // separate.
        Matcher services = Pattern.compile("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", Pattern.DOTALL).matcher(xml);
        URL base = new URL(location);
        while (services.find()) {
            String service = services.group(1);
            String type = tag(service, "serviceType");
            String control = tag(service, "controlURL");
            if (type == null || control == null) {
                continue;
            }
            // A relative controlURL is resolved against the description's location, keeping that
            // location's scheme, host and port.
            String url = new URL(base, control).toString();
            if (type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                r.avTransportUrl = url;
            } else if (type.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) {
                r.renderingControlUrl = url;
            }
        }
        // A renderer without RenderingControl is still accepted; only its volume control is
        // disabled.
        return r.id != null && r.avTransportUrl != null ? r : null;
    }

    private void publishRoutes() {
        IntentFilter filter = new IntentFilter();
        // One filter: remote playback of http or https audio, with the play, seek, status, pause,
        // resume and stop actions.
        filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        for (String action : new String[]{"PLAY", "SEEK", "GET_STATUS", "PAUSE", "RESUME", "STOP"}) {
            filter.addAction("android.media.intent.action." + action);
        }
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            filter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType only throws for a malformed type, which this fixed string is not.
            throw new IllegalStateException(e);
        }
        ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        synchronized (renderers) {
            for (Renderer r : renderers.values()) {
                // A missing friendlyName shows as "DLNA". Stream 3 is the music stream and
                // playback type 1 is remote. Volume handling is variable (1) only when a
                // RenderingControl URL was found, otherwise fixed (0).
                builder.addRoute(new MediaRouteDescriptor.Builder(r.id, r.name != null ? r.name : "DLNA")
                        .setDescription("DLNA").setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER)
                        .addControlFilters(filters).setPlaybackStream(3).setPlaybackType(1)
                        .setVolumeHandling(r.renderingControlUrl != null ? 1 : 0).setVolumeMax(100).setVolume(r.volume)
                        .build());
            }
        }
        // Rebuilds the whole descriptor from the map each time, rather than adding to the previous
        // one.
        setDescriptor(builder.build());
    }

    // ---- control ----

    static String http(String url, String method, String soapAction, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read timeouts bound each call, which otherwise holds up the
        // single executor thread.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        // A body turns the request into a SOAP POST with the XML content type and a quoted
        // SOAPACTION header. A GET without a body sends neither header.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // Responses of 400 and up are read from the error stream, which may be null.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[4096];
                int n;
                // Reads until read returns 0 or -1.
                while ((n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Any status of 300 or more becomes an IOException after the body is read. Callers only
        // ever see bodies of successful responses.
        if (code >= 300) {
            throw new IOException(method + " " + url + " failed: " + code);
        }
        return text;
    }

    /** Calls one SOAP action; args are name/value pairs after InstanceID 0. */
    static String soap(String url, String service, String action, String... args) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action).append(" xmlns:u=\"").append(service).append("\"><InstanceID>0</InstanceID>");
        // Arguments pair up as name, value. A trailing odd argument is skipped, and only values
        // are escaped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            sb.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        sb.append("</u:").append(action).append("></s:Body></s:Envelope>");
        // The SOAPACTION is the service type and action name joined by "#".
        return http(url, "POST", service + "#" + action, sb.toString());
    }

    static String formatTime(long ms) {
        // Negative times clamp to zero; for example 3723500 ms gives 3723 s, which formats as
        // "1:02:03".
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    static long parseTime(String time) {
        // Only H:MM:SS with an optional fraction is accepted. Anything else, including null, gives
        // 0.
        if (time == null || !time.matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?")) {
            return 0;
        }
        String[] p = time.split("[:.]");
        // The fraction is dropped; for example "0:03:07.500" splits into 0, 03, 07, 500 and gives
        // 187000.
        return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2])) * 1000;
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        Renderer r;
        synchronized (renderers) {
            r = renderers.get(routeId);
        }
        // An unknown route id gives null, so no controller is created.
        return r != null ? new DlnaRouteController(getContext(), r) : null;
    }

    /** Plays the route's item on one renderer; SOAP calls run on the provider's executor. */
    final class DlnaRouteController extends BaseRouteController {
        private final Renderer renderer;
        /**
         * Written on the executor thread and read by getStatus on the caller's thread, hence
         * volatile.
         */
        private volatile int state = MediaItemStatus.PLAYBACK_STATE_PENDING;
        private volatile long position;

        DlnaRouteController(Context context, Renderer renderer) {
            super(context, renderer.id);
            this.renderer = renderer;
        }

        /**
         * Queues the call on the shared executor. A failure is logged and turns the state to
         * error, and status is published after every call, whether it succeeded or failed.
         */
        private void run(final String label, final SoapCall call) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        call.run();
                    } catch (Exception e) {
                        Logger.errorWithCause(TAG, label + " error", e);
                        state = MediaItemStatus.PLAYBACK_STATE_ERROR;
                    }
                    publishStatus();
                }
            });
        }

        @Override
        public void play(final PlaybackSession session) {
            // Set at once on the caller's thread, so a status query made before the SOAP calls
            // finish reports buffering.
            state = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
            run("play", new SoapCall() {
                @Override
                public void run() throws IOException {
                    Bundle metadata = session.getMetadata();
                    String title = metadata != null ? metadata.getString("android.media.metadata.TITLE") : null;
                    // the artwork as the player hands it on (an http URL of its media server for local art)
                    String art = metadata != null ? metadata.getString("android.media.metadata.ARTWORK_URI") : null;
                    // A missing content type is sent as audio/mpeg.
                    String type = session.getContentType() != null ? session.getContentType() : "audio/mpeg";
                    // The DIDL-Lite metadata gives the title (empty when absent), the music-track
                    // class, the artwork if any, and a res whose protocolInfo uses family 0. With
                    // family 0, MP4 audio keeps its AAC profile.
                    String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                            + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(title != null ? title : "") + "</dc:title>"
                            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                            + (art != null ? "<upnp:albumArtURI>" + escape(art) + "</upnp:albumArtURI>" : "")
                            + "<res protocolInfo=\"http-get:*:" + type + ":" + getContentFeatures(0, type) + "\">" + escape(session.getUri()) + "</res></item></DIDL-Lite>";
                    // Sets the URI, seeks only for a positive start, then plays. A failed step
                    // skips the rest, and run marks the error. The DIDL string is sent as escaped
                    // text inside CurrentURIMetaData.
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "SetAVTransportURI", "CurrentURI", session.getUri(), "CurrentURIMetaData", didl);
                    if (session.getStartPosition() > 0) {
                        soap(renderer.avTransportUrl, AV_TRANSPORT, "Seek", "Unit", "REL_TIME", "Target", formatTime(session.getStartPosition()));
                    }
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "Play", "Speed", "1");
                    state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                }
            });
        }

        @Override
        public boolean seek(PlaybackSession session, final long positionMs) {
            run("seek", new SoapCall() {
                @Override
                public void run() throws IOException {
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "Seek", "Unit", "REL_TIME", "Target", formatTime(positionMs));
                    // The position changes only after the renderer accepts the seek. The method
                    // itself returns true before the call has run.
                    position = positionMs;
                }
            });
            return true;
        }

        @Override
        public void pause() {
            run("pause", new SoapCall() {
                @Override
                public void run() throws IOException {
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "Pause");
                    // Pause and resume change state only after the renderer accepts the call.
                    state = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                }
            });
        }

        @Override
        public void resume() {
            run("resume", new SoapCall() {
                @Override
                public void run() throws IOException {
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "Play", "Speed", "1");
                    state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                }
            });
        }

        @Override
        public void stop() {
            run("stop", new SoapCall() {
                @Override
                public void run() throws IOException {
                    // Stop leaves the cached state as it is. A later status read of STOPPED while
                    // the state is playing turns it into finished.
                    soap(renderer.avTransportUrl, AV_TRANSPORT, "Stop");
                }
            });
        }

        /** Gives the last known state and position, and asks the renderer for fresh ones. */
        @Override
        public void getStatus(PlaybackSession session) {
            // Reports the cached values at once. The refresh below runs later and publishes
            // nothing, so its results show on the next status call.
            session.setPlaybackState(state);
            session.setPosition(position);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String info = soap(renderer.avTransportUrl, AV_TRANSPORT, "GetTransportInfo");
                        String transportState = tag(info, "CurrentTransportState");
                        if ("PLAYING".equals(transportState)) {
                            state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                        } else if ("PAUSED_PLAYBACK".equals(transportState)) {
                            state = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                        } else if ("TRANSITIONING".equals(transportState)) {
                            state = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
                        } else if ("STOPPED".equals(transportState) && state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                            state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
                        }
                        // A second SOAP call. If either call fails, the earlier state and position
                        // are kept and the error is only logged.
                        position = parseTime(tag(soap(renderer.avTransportUrl, AV_TRANSPORT, "GetPositionInfo"), "RelTime"));
                    } catch (Exception e) {
                        Logger.errorWithCause(TAG, "status error", e);
                    }
                }
            });
        }

        @Override
        public void onSetVolume(final int volume) {
            // Without RenderingControl the request is ignored, which matches the fixed volume
            // handling the route was published with.
            if (renderer.renderingControlUrl == null) {
                return;
            }
            // Clamped before sending; for example 95 + 10 from onUpdateVolume gives 100. The route
            // is republished with this value whether or not the renderer accepts it.
            renderer.volume = Math.max(0, Math.min(100, volume));
            run("volume", new SoapCall() {
                @Override
                public void run() throws IOException {
                    soap(renderer.renderingControlUrl, RENDERING_CONTROL, "SetVolume", "Channel", "Master",
                            "DesiredVolume", String.valueOf(renderer.volume));
                }
            });
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    publishRoutes();
                }
            });
        }

        @Override
        public void onUpdateVolume(int delta) {
            // A relative change, applied to the last level set through the route.
            onSetVolume(renderer.volume + delta);
        }
    }

    /**
     * A queued SOAP step that may throw IOException, which run() catches and turns into the error
     * state.
     */
    interface SoapCall {
        void run() throws IOException;
    }
}
