// Stand-in for an AirPlay (RAOP) receiver on the LAN, which can't be had here: a small receiver on
// 127.0.0.1. It answers the app's mDNS queries for _raop._tcp (unicast, on its own UDP port, which
// the setting "MdnsQueryAddress" points the app's browser at), runs the RTSP session (OPTIONS,
// ANNOUNCE, SETUP, RECORD, FLUSH, SET_PARAMETER / GET_PARAMETER for volume, metadata, artwork and
// progress, TEARDOWN), the PIN pairing and pair-verify exchange the app's RTSPClient speaks, an
// optional digest password, and takes the RTP audio packets on a UDP port.
// The header names, keys, delimiters and feature tokens the app keeps hidden are read from the
// app's own classes at run time (RtspStreamClient's fields, and RaopClient's own decodeText with
// the arguments RaopClient passes it); the stand-in holds none of them.
package stubs.server;

import com.valreVel.media.RTSPClient;
import com.valreVel.media.RtspStreamClient;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import unnamed.RaopClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirPlayReceiver implements AutoCloseable {
    /** How the receiver asks for access. */
    public enum Mode {
        /** A speaker that needs nothing. */
        OPEN,
        /** An Apple TV that pairs once with a PIN it shows, then verifies the stored keys. */
        PIN_PAIRING,
        /**
         * An Apple TV protected by a password: it pairs with the password as PIN and then asks
         * for it on every session (RTSP digest authentication).
         */
        PASSWORD
    }

    /** A static String field of RtspStreamClient, the app's value. */
    public static String token(String field) {
        try {
            Field f = RtspStreamClient.class.getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token RaopClient decodes where it uses it: its own decodeText with its own arguments. */
    private static String raopToken(int start, int length, byte seed) {
        try {
            Method m = RaopClient.class.getDeclaredMethod("decodeText", int.class, int.class, byte.class);
            m.setAccessible(true);
            return (String) m.invoke(null, start, length, seed);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String name;
    public final Mode mode;
    private final String password;
    private final Ed25519PrivateKeyParameters identity = new Ed25519PrivateKeyParameters(new SecureRandom());
    private final Set<String> pairedClientKeys = Collections.synchronizedSet(new HashSet<String>());
    /**
     * RaopClient's feature key, and its metadata, artwork and progress flags joined by its
     * delimiter; taken when the receiver starts, not while it answers a query.
     */
    private final String featuresKey = raopToken(1376, 2, (byte) 49);
    private final String features = raopToken(1384, 1, (byte) -71) + raopToken(1380, 1, (byte) -102)
            + raopToken(1383, 1, (byte) -47) + raopToken(1380, 1, (byte) -102) + raopToken(1382, 1, (byte) -28);
    private final SecureRandom random = new SecureRandom();

    private final ServerSocket rtspSocket;
    private final DatagramSocket mdnsSocket;
    private final DatagramSocket audioSocket;
    /**
     * The control and timing ports are advertised in the SETUP reply but never read, so no sync or
     * timing packets are answered as they would be by a real receiver.
     */
    private final DatagramSocket controlSocket;
    private final DatagramSocket timingSocket;
    private final List<Thread> threads = new ArrayList<Thread>();
    private volatile boolean running = true;

    // What reached the receiver.
    public volatile String pin;
    public volatile String volume;
    public volatile boolean recording;
    public volatile int sessions;
    public final AtomicInteger audioPackets = new AtomicInteger();
    public final AtomicInteger audioBytes = new AtomicInteger();
    public final Map<String, String> parameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Map<String, byte[]> dataByType = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final List<String> methods = Collections.synchronizedList(new ArrayList<String>());
    public volatile String lastAnnounce;
    public volatile boolean refusedPin;

    /**
     * Starts the receiver. password is used in PASSWORD mode; a fixed pin (or null for a random
     * one) in PIN_PAIRING mode.
     */
    public AirPlayReceiver(String name, Mode mode, String passwordOrPin) throws IOException {
        this.name = name;
        this.mode = mode;
        this.password = mode == Mode.PASSWORD ? passwordOrPin : null;
        this.pin = mode != Mode.OPEN ? passwordOrPin : null;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        rtspSocket = new ServerSocket(0, 10, loopback);
        mdnsSocket = new DatagramSocket(0, loopback);
        audioSocket = new DatagramSocket(0, loopback);
        controlSocket = new DatagramSocket(0, loopback);
        timingSocket = new DatagramSocket(0, loopback);
        start("rtsp-accept", this::acceptLoop);
        start("mdns", this::mdnsLoop);
        start("audio", this::audioLoop);
    }

    public int getRtspPort() {
        return rtspSocket.getLocalPort();
    }

    /** The "host:port" to give the app's "MdnsQueryAddress" setting. */
    public String getMdnsAddress() {
        return "127.0.0.1:" + mdnsSocket.getLocalPort();
    }

    /** The hex of the receiver's pairing key, as it announces it. */
    public String getPairingKey() {
        return RTSPClient.bytesToHex(identity.generatePublicKey().getEncoded());
    }

    private void start(String label, Runnable r) {
        Thread t = new Thread(r, "AirPlayReceiver-" + label);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    @Override
    public void close() {
        running = false;
        try {
            rtspSocket.close();
        } catch (IOException ignored) {
        }
        mdnsSocket.close();
        audioSocket.close();
        controlSocket.close();
        timingSocket.close();
    }

    // ---- service record ----

    /** The TXT record: model, version, pairing key and flags, and the supported data. */
    public Map<String, String> txtRecord() {
        Map<String, String> txt = new LinkedHashMap<String, String>();
        txt.put("am", mode != Mode.OPEN ? "AppleTV3,2" : "StandInSpeaker1,1");
        txt.put("vs", "366.0");
        if (mode != Mode.OPEN) {
            txt.put("pk", getPairingKey());
            txt.put("sf", "0x4");
        }
        if (mode == Mode.PASSWORD) {
            txt.put("pw", "true");
        }
        txt.put(featuresKey, features);
        return txt;
    }

    private void mdnsLoop() {
        byte[] buf = new byte[9000];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                mdnsSocket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    mdnsSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("AirPlayReceiver mdns: " + e);
                }
            }
        }
    }

    private String instanceName() {
        // A fixed hexadecimal prefix comes before the name, where a real receiver puts its
        // hardware address.
        return "0A1B2C3D4E5F@" + name;
    }

    /** Answers a PTR query for _raop._tcp.local or an ANY query for this receiver's instance. */
    byte[] answer(byte[] query) {
        int id = ((query[0] & 0xff) << 8) | (query[1] & 0xff);
        int qdCount = ((query[4] & 0xff) << 8) | (query[5] & 0xff);
        if (qdCount != 1) {
            return null;
        }
        int[] pos = {12};
        String qname = readName(query, pos);
        int qtype = ((query[pos[0]] & 0xff) << 8) | (query[pos[0] + 1] & 0xff);
        String service = "_raop._tcp.local";
        String instance = instanceName() + "." + service;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<byte[]> answers = new ArrayList<byte[]>();
        // Only a single-question PTR query for the service or an ANY query for this instance gets
        // a reply, always sent unicast to the sender; a PTR answer carries no additional SRV, TXT
        // or A records, so the browser has to ask again for the instance.
        if (qtype == 12 && qname.equalsIgnoreCase(service)) {
            answers.add(record(service, 12, nameBytes(instance)));
        } else if (qtype == 255 && qname.equalsIgnoreCase(instance)) {
            ByteArrayOutputStream srv = new ByteArrayOutputStream();
            short16(srv, 0);
            short16(srv, 0);
            short16(srv, getRtspPort());
            byte[] target = nameBytes("standin.local");
            srv.write(target, 0, target.length);
            answers.add(record(instance, 33, srv.toByteArray()));
            ByteArrayOutputStream txt = new ByteArrayOutputStream();
            for (Map.Entry<String, String> e : txtRecord().entrySet()) {
                byte[] entry = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.UTF_8);
                txt.write(entry.length);
                txt.write(entry, 0, entry.length);
            }
            answers.add(record(instance, 16, txt.toByteArray()));
            answers.add(record("standin.local", 1, new byte[]{127, 0, 0, 1}));
        } else {
            return null;
        }
        short16(out, id);
        short16(out, 0x8400);
        short16(out, 1);
        short16(out, answers.size());
        short16(out, 0);
        short16(out, 0);
        byte[] q = nameBytes(qname);
        out.write(q, 0, q.length);
        short16(out, qtype);
        short16(out, 1);
        for (byte[] a : answers) {
            out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }

    private static byte[] record(String name, int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] n = nameBytes(name);
        out.write(n, 0, n.length);
        short16(out, type);
        short16(out, 1);
        short16(out, 0);
        // The TTL is written as two halves, 0 and 120, so every record lives 120 seconds.
        short16(out, 120);
        short16(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static byte[] nameBytes(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static String readName(byte[] data, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        while (data[p] != 0) {
            int len = data[p] & 0xff;
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(data, p + 1, len, StandardCharsets.UTF_8));
            p += len + 1;
        }
        pos[0] = p + 1;
        return sb.toString();
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }

    // ---- audio ----

    private void audioLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                audioSocket.receive(packet);
                // RTP version 2 with the audio payload type (0x60, marker bit aside).
                if (packet.getLength() > 12 && (buf[0] & 0xc0) == 0x80 && (buf[1] & 0x7f) == 0x60) {
                    audioPackets.incrementAndGet();
                    audioBytes.addAndGet(packet.getLength() - 12);
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("AirPlayReceiver audio: " + e);
                }
            }
        }
    }

    // ---- RTSP ----

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = rtspSocket.accept();
                start("rtsp", () -> serve(s));
            } catch (IOException e) {
                if (running) {
                    System.err.println("AirPlayReceiver accept: " + e);
                }
            }
        }
    }

    /** One connection's state. */
    private final class Connection {
        boolean verified = mode == Mode.OPEN;
        SRP6Server srp;
        byte[] srpKey;
        String pairingUser;
        Cipher verifyCipher;
        byte[] verifyClientKey;
        byte[] serverEphemeral;
        byte[] clientEphemeral;
        /**
         * A connection starts verified only in OPEN mode; the nonce stays fixed for the whole
         * connection, so a digest computed once stays valid for every later request on it with the
         * same method and uri.
         */
        String nonce = Long.toHexString(new SecureRandom().nextLong());
    }

    private void serve(Socket socket) {
        Connection c = new Connection();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (running) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    break;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                byte[] body = new byte[0];
                if (headers.containsKey("Content-Length")) {
                    body = new byte[Integer.parseInt(headers.get("Content-Length"))];
                    int read = 0;
                    while (read < body.length) {
                        int r = in.read(body, read, body.length - read);
                        if (r < 0) {
                            throw new IOException("eof in body");
                        }
                        read += r;
                    }
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String uri = parts.length > 1 ? parts[1] : "*";
                methods.add(method + " " + uri);
                Reply reply = handle(c, method, uri, headers, body);
                StringBuilder sb = new StringBuilder();
                sb.append("RTSP/1.0 ").append(reply.status).append(' ').append(reply.reason).append("\r\n");
                sb.append("CSeq: ").append(headers.containsKey("CSeq") ? headers.get("CSeq") : "0").append("\r\n");
                sb.append("Server: AirPlayReceiver stand-in\r\n");
                for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
                sb.append("Content-Length: ").append(reply.body.length).append("\r\n\r\n");
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                out.write(reply.body);
                out.flush();
            }
        } catch (Exception e) {
            if (running) {
                System.err.println("AirPlayReceiver rtsp: " + e);
            }
        }
    }

    private static final class Reply {
        int status = 200;
        String reason = "OK";
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        Reply status(int status, String reason) {
            this.status = status;
            this.reason = reason;
            return this;
        }

        Reply text(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private Reply handle(Connection c, String method, String uri, Map<String, String> headers, byte[] body) throws Exception {
        Reply reply = new Reply();
        if ("POST".equals(method)) {
            return handlePost(c, uri, body, reply);
        }
        if (mode == Mode.PASSWORD && !"OPTIONS".equals(method) && !digestValid(c, method, headers.get("Authorization"))) {
            reply.headers.put("WWW-Authenticate", "Digest realm=\"raop\", nonce=\"" + c.nonce + "\"");
            return reply.status(401, "Unauthorized");
        }
        if (!c.verified && !"OPTIONS".equals(method)) {
            return reply.status(470, "Connection Authorization Required");
        }
        switch (method) {
            case "OPTIONS":
                reply.headers.put("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST, GET");
                return reply;
            case "ANNOUNCE":
                lastAnnounce = new String(body, StandardCharsets.UTF_8);
                return reply;
            case "SETUP": {
                String d = token("PARAMS_DELIM");
                String kv = token("KEY_VALUE_DELIM");
                reply.headers.put(token("sessionHeader"), "RTP/AVP/UDP" + d + "unicast" + d + "mode" + kv + "record"
                        + d + token("AUDIO_PORT_KEY") + kv + audioSocket.getLocalPort()
                        + d + token("CONTROL_PORT_KEY") + kv + controlSocket.getLocalPort()
                        + d + token("TIMING_PORT_KEY") + kv + timingSocket.getLocalPort());
                reply.headers.put(token("sequenceHeader"), "1");
                sessions++;
                return reply;
            }
            case "RECORD":
                recording = true;
                return reply;
            // FLUSH is accepted with nothing to drop, since no audio is buffered.
            case "FLUSH":
                return reply;
            case "TEARDOWN":
                recording = false;
                // sessions counts SETUPs minus TEARDOWNs across all connections and never drops
                // below zero; a connection closed without a TEARDOWN leaves its count and the
                // recording flag standing.
                sessions = Math.max(0, sessions - 1);
                return reply;
            case "SET_PARAMETER": {
                String type = headers.get("Content-Type");
                if ("text/parameters".equals(type)) {
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            String key = line.substring(0, colon).trim();
                            String value = line.substring(colon + 1).trim();
                            parameters.put(key, value);
                            // The one decimal parameter (attenuation in dB) is the volume.
                            if (value.matches("-?\\d+\\.\\d+")) {
                                volume = value;
                            }
                        }
                    }
                } else {
                    dataByType.put(type != null ? type : "", body);
                }
                return reply;
            }
            case "GET_PARAMETER": {
                StringBuilder sb = new StringBuilder();
                for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
                    String key = line.trim();
                    if (!key.isEmpty()) {
                        String value = parameters.get(key);
                        // A key that was never set is answered with the fixed -15.000000 rather
                        // than any playback state.
                        sb.append(key).append(": ").append(value != null ? value : "-15.000000").append("\r\n");
                    }
                }
                reply.headers.put("Content-Type", "text/parameters");
                return reply.text(sb.toString());
            }
            default:
                return reply.status(501, "Not Implemented");
        }
    }

    private boolean digestValid(Connection c, String method, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Digest")) {
            return false;
        }
        String user = field(authorization, "username");
        String uri = field(authorization, "uri");
        String response = field(authorization, "response");
        // username and uri are taken from the header as sent and not checked against the request
        // line, so any user name passes with the right password.
        String ha1 = md5(user + ":raop:" + password);
        String ha2 = md5(method + ":" + uri);
        return md5(ha1 + ":" + c.nonce + ":" + ha2).equals(response);
    }

    private static String field(String header, String name) {
        int i = header.indexOf(name + "=\"");
        if (i == -1) {
            return null;
        }
        int start = i + name.length() + 2;
        return header.substring(start, header.indexOf('"', start));
    }

    private static String md5(String s) throws Exception {
        return RTSPClient.bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private Reply handlePost(Connection c, String uri, byte[] body, Reply reply) throws Exception {
        switch (uri) {
            case "/auth-setup":
                return reply;
            case "/pair-pin-start":
                // A PIN is picked only if none was given (for example 0042 from a random 42) and
                // is exposed only through the pin field; nothing is shown on a screen the way an
                // Apple TV shows it.
                if (pin == null) {
                    pin = String.format(Locale.US, "%04d", random.nextInt(10000));
                }
                return reply;
            case "/pair-setup-pin":
                return pairSetup(c, RTSPClient.parseForm(new String(body, StandardCharsets.UTF_8)), reply);
            case "/pair-verify":
                return pairVerify(c, body, reply);
            default:
                return reply.status(404, "Not Found");
        }
    }

    private Reply pairSetup(Connection c, Map<String, String> form, Reply reply) throws Exception {
        if (form.containsKey("user")) {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            c.pairingUser = form.get("user");
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
            generator.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
            BigInteger verifier = generator.generateVerifier(salt, c.pairingUser.getBytes(StandardCharsets.UTF_8),
                    (pin != null ? pin : "").getBytes(StandardCharsets.UTF_8));
            c.srp = new SRP6Server();
            c.srp.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA256Digest(), random);
            BigInteger b = c.srp.generateServerCredentials();
            return reply.text("salt=" + RTSPClient.bytesToHex(salt) + "\npk=" + RTSPClient.bytesToHex(b.toByteArray()) + "\n");
        }
        if (form.containsKey("proof")) {
            c.srp.calculateSecret(new BigInteger(1, RTSPClient.hexToBytes(form.get("pk"))));
            if (!c.srp.verifyClientEvidenceMessage(new BigInteger(1, RTSPClient.hexToBytes(form.get("proof"))))) {
                // A wrong proof sets refusedPin and answers 470, and srpKey stays null, so a later
                // epk step on this connection falls through to 400.
                refusedPin = true;
                return reply.status(470, "Connection Authorization Required");
            }
            BigInteger m2 = c.srp.calculateServerEvidenceMessage();
            c.srpKey = c.srp.calculateSessionKey().toByteArray();
            return reply.text("proof=" + RTSPClient.bytesToHex(m2.toByteArray()) + "\n");
        }
        if (form.containsKey("epk") && c.srpKey != null) {
            byte[] key = Arrays.copyOf(RTSPClient.sha256("Pair-Setup-AES-Key", c.srpKey), 16);
            byte[] iv = Arrays.copyOf(RTSPClient.sha256("Pair-Setup-AES-IV", c.srpKey), 12);
            byte[] clientKey = gcm(Cipher.DECRYPT_MODE, key, iv, RTSPClient.hexToBytes(form.get("epk")));
            pairedClientKeys.add(RTSPClient.bytesToHex(clientKey));
            // The last IV byte is bumped so the reply is sealed under a different nonce from the
            // one that opened the client's key under the same AES key.
            iv[11]++;
            byte[] ours = gcm(Cipher.ENCRYPT_MODE, key, iv, identity.generatePublicKey().getEncoded());
            return reply.text("epk=" + RTSPClient.bytesToHex(ours) + "\n");
        }
        return reply.status(400, "Bad Request");
    }

    private Reply pairVerify(Connection c, byte[] body, Reply reply) throws Exception {
        if (body.length >= 68 && body[0] == 1) {
            c.clientEphemeral = Arrays.copyOfRange(body, 4, 36);
            c.verifyClientKey = Arrays.copyOfRange(body, 36, 68);
            X25519PrivateKeyParameters eph = new X25519PrivateKeyParameters(random);
            c.serverEphemeral = eph.generatePublicKey().getEncoded();
            byte[] shared = new byte[32];
            eph.generateSecret(new X25519PublicKeyParameters(c.clientEphemeral, 0), shared, 0);
            c.verifyCipher = Cipher.getInstance("AES/CTR/NoPadding");
            c.verifyCipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(RTSPClient.sha512("Pair-Verify-AES-Key", shared), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(RTSPClient.sha512("Pair-Verify-AES-IV", shared), 16)));
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, identity);
            signer.update(c.serverEphemeral, 0, 32);
            signer.update(c.clientEphemeral, 0, 32);
            byte[] encrypted = c.verifyCipher.update(signer.generateSignature());
            byte[] out = new byte[96];
            System.arraycopy(c.serverEphemeral, 0, out, 0, 32);
            System.arraycopy(encrypted, 0, out, 32, 64);
            reply.headers.put("Content-Type", "application/octet-stream");
            reply.body = out;
            return reply;
        }
        if (body.length >= 68 && body[0] == 0 && c.verifyCipher != null) {
            byte[] signature = c.verifyCipher.update(Arrays.copyOfRange(body, 4, 68));
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(c.verifyClientKey, 0));
            verifier.update(c.clientEphemeral, 0, 32);
            verifier.update(c.serverEphemeral, 0, 32);
            // The client's long-term key must have come through pair-setup on this receiver, on
            // any connection, because pairedClientKeys is shared; the keys live only in memory, so
            // a new receiver must be paired again.
            if (!pairedClientKeys.contains(RTSPClient.bytesToHex(c.verifyClientKey)) || !verifier.verifySignature(signature)) {
                return reply.status(470, "Connection Authorization Required");
            }
            c.verified = true;
            return reply;
        }
        return reply.status(400, "Bad Request");
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') {
                break;
            }
            if (ch != '\r') {
                line.write(ch);
            }
        }
        if (ch == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs a receiver until killed: AirPlayReceiver [name] [open|pin|password] [pin-or-password]. */
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Stand-in Speaker";
        // After upper-casing, "pin" becomes PIN_PAIRING, while "password" and "open" map directly
        // because they contain no PIN; any other word makes valueOf throw.
        Mode mode = args.length > 1 ? Mode.valueOf(args[1].toUpperCase(Locale.US).replace("PIN", "PIN_PAIRING")) : Mode.OPEN;
        AirPlayReceiver receiver = new AirPlayReceiver(name, mode, args.length > 2 ? args[2] : null);
        System.out.println("AirPlay stand-in \"" + name + "\" RTSP 127.0.0.1:" + receiver.getRtspPort()
                + ", mDNS " + receiver.getMdnsAddress());
        Thread.currentThread().join();
    }
}
