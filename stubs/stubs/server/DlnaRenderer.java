// Stand-in for a DLNA (UPnP AV) media renderer on the LAN, which can't be had here: answers SSDP
// searches on its own UDP port on 127.0.0.1 (the app's setting "SsdpSearchAddress" points the
// DLNA route provider's search at getSsdpAddress()), serves its device description, and takes the
// AVTransport (SetAVTransportURI, Play, Pause, Stop, Seek, GetTransportInfo, GetPositionInfo) and
// RenderingControl (SetVolume) calls, recording what it was told. It does not fetch or play the
// stream; the position is the one last sought.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer implements AutoCloseable {
    public final String name;
    public final String udn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private volatile boolean running = true;

    public volatile String currentUri;
    public volatile String currentMetadata;
    public volatile String state = "NO_MEDIA_PRESENT";
    public volatile String position = "0:00:00";
    public volatile int volume = 50;
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    public DlnaRenderer(String name) throws IOException {
        this.name = name;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(0, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread t = new Thread(this::ssdpLoop, "DlnaRenderer-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** The "host:port" for the app's "SsdpSearchAddress" setting. */
    public String getSsdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    private String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    @Override
    public void close() {
        running = false;
        ssdp.close();
        http.stop(0);
    }

    private void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (msg.startsWith("M-SEARCH") && (msg.contains("MediaRenderer") || msg.contains("ssdp:all"))) {
                    // A real renderer joins the SSDP multicast group, sends NOTIFY announcements
                    // and answers with the ST it was searched for, so ssdp:all draws several
                    // replies; this stub listens only on its own loopback port and sends one
                    // reply, always typed MediaRenderer.
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                            + "\r\nSERVER: StandIn/1.0 UPnP/1.0 DlnaRenderer/1.0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: "
                            + udn + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("DlnaRenderer ssdp: " + e);
                }
            }
        }
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        int status = 200;
        if (path.equals("/description.xml")) {
            // The listed SCPD and event URLs answer 404 here, whereas a UPnP device serves its
            // service descriptions and accepts GENA SUBSCRIBE requests.
            reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name + "</friendlyName>"
                    + "<manufacturer>Stand-in</manufacturer><modelName>DlnaRenderer</modelName><UDN>" + udn + "</UDN><serviceList>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                    + "<SCPDURL>/avt.xml</SCPDURL><controlURL>/control/avt</controlURL><eventSubURL>/event/avt</eventSubURL></service>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                    + "<SCPDURL>/rc.xml</SCPDURL><controlURL>/control/rc</controlURL><eventSubURL>/event/rc</eventSubURL></service>"
                    + "</serviceList></device></root>";
        } else if (path.startsWith("/control/")) {
            String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
            String action = soapAction != null ? soapAction.replace("\"", "").replaceAll("^.*#", "") : "";
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            actions.add(action);
            String out = "";
            switch (action) {
                case "SetAVTransportURI":
                    currentUri = arg(body, "CurrentURI");
                    currentMetadata = arg(body, "CurrentURIMetaData");
                    state = "STOPPED";
                    position = "0:00:00";
                    break;
                case "Play":
                    state = "PLAYING";
                    break;
                case "Pause":
                    state = "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    state = "STOPPED";
                    break;
                case "Seek":
                    // The Unit argument is ignored, so any Target string becomes the reported
                    // RelTime.
                    position = arg(body, "Target");
                    break;
                case "GetTransportInfo":
                    out = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                    break;
                case "GetPositionInfo":
                    // The UPnP action also returns TrackDuration, TrackMetaData, AbsTime, RelCount
                    // and AbsCount, which this reply leaves out.
                    out = "<Track>1</Track><TrackURI>" + (currentUri != null ? currentUri.replace("&", "&amp;") : "") + "</TrackURI><RelTime>" + position + "</RelTime>";
                    break;
                case "SetVolume":
                    volume = Integer.parseInt(arg(body, "DesiredVolume"));
                    break;
                default:
                    // An unknown action gets 500 with an empty Response envelope, where a UPnP
                    // device sends a SOAP Fault carrying a UPnPError code.
                    status = 500;
            }
            String service = path.endsWith("/rc") ? "urn:schemas-upnp-org:service:RenderingControl:1" : "urn:schemas-upnp-org:service:AVTransport:1";
            reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                    + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>";
        } else {
            status = 404;
            reply = "";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    /** Runs a renderer until killed: DlnaRenderer [name]. */
    public static void main(String[] args) throws Exception {
        DlnaRenderer r = new DlnaRenderer(args.length > 0 ? args[0] : "Stand-in Renderer");
        System.out.println("DLNA stand-in \"" + r.name + "\" SSDP " + r.getSsdpAddress());
        Thread.currentThread().join();
    }
}
