/*
 * Speaks RTSP/1.0 over one TCP socket to a receiver found through a ZeroConf service record, with
 * password digest authentication and key pairing on top. Every public request goes through
 * request, which calls send. send opens the socket on demand, numbers the request with CSeq, adds
 * session headers and reads the reply with readResponse. A 401 reply with a Digest challenge
 * stores realm and nonce, so request can retry once with an Authorization header. Pairing runs
 * performSrpHandshake to get the receiver's long-term key, then authenticateWithKeys on a
 * connection; a successful verify is remembered so prepareConnection can repeat it after a
 * reconnect.
 */
package com.valreVel.media;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ZeroConfBrowser;

/**
 * RTSP/1.0 client for an AirPlay (RAOP) receiver: one TCP connection, CSeq numbering, extra
 * headers kept for the session, digest authentication with a password, and the receiver's
 * PIN pairing (SRP-6a over the PIN, then Ed25519 long-term keys exchanged under the SRP session
 * key) and pair-verify (X25519 exchange with Ed25519 signatures). A refused PIN, password or key
 * throws AuthRequiredException.
 */
public class RTSPClient {
    /** The receiver's answer to one request. */
    public static class Response {
        /**
         * Numeric code from the status line, e.g. 401 for "RTSP/1.0 401 Unauthorized".
         */
        public final int status;
        /**
         * Text after the status code; empty when the status line has only two fields.
         */
        public final String reason;
        /**
         * Case-insensitive ordering lets "content-length" and "Content-Length" find the same
         * entry; a repeated header keeps only its last value.
         */
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Stays empty when the reply has no Content-Length header.
         */
        public byte[] body = new byte[0];

        public Response(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        public boolean hasHeader(String name) {
            return name != null && headers.containsKey(name);
        }

        public String getHeader(String name) {
            return name != null ? headers.get(name) : null;
        }

        /**
         * Decodes as UTF-8; the parameter reply and the pairing form parsers read the body through
         * this.
         */
        public String getBodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** The receiver asks for a PIN, a password or pairing, or refused the one given. */
    public static class AuthRequiredException extends IOException {
        public AuthRequiredException(String message) {
            super(message);
        }
    }

    /** This device's pairing identity: an id and an Ed25519 key pair (kept as its seed). */
    public static class Credentials {
        /**
         * Upper-case hex of 8 random bytes (16 characters), sent as the user in pair-setup-pin and
         * as the SRP identity.
         */
        public final String clientId;
        /**
         * 32-byte Ed25519 private seed; privateKey and publicKey derive the key pair from it on
         * every call.
         */
        public final byte[] seed;

        public Credentials(String clientId, byte[] seed) {
            this.clientId = clientId;
            this.seed = seed;
        }

        public static Credentials generate() {
            SecureRandom random = new SecureRandom();
            byte[] id = new byte[8];
            random.nextBytes(id);
            byte[] seed = new byte[32];
            random.nextBytes(seed);
            return new Credentials(bytesToHex(id).toUpperCase(Locale.US), seed);
        }

        /** Reads the form written by toString ("id:seed-hex"). */
        public static Credentials fromString(String s) {
            // No colon, or a colon at index 0 (empty id), is refused; e.g. "A1B2:00ff" gives id
            // "A1B2" and seed bytes 0x00, 0xff.
            int colon = s.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("invalid credentials");
            }
            return new Credentials(s.substring(0, colon), hexToBytes(s.substring(colon + 1)));
        }

        public Ed25519PrivateKeyParameters privateKey() {
            return new Ed25519PrivateKeyParameters(seed, 0);
        }

        public byte[] publicKey() {
            // Encoded 32-byte Ed25519 public key, recomputed from the seed each call.
            return privateKey().generatePublicKey().getEncoded();
        }

        @Override
        public String toString() {
            // Round-trips with fromString, since the hex seed contains no colon.
            return clientId + ":" + bytesToHex(seed);
        }
    }

    /**
     * User name placed both in HA1 and in the Authorization header of digest authentication.
     */
    public static final String DIGEST_USER = "iTunes";

    public final ZeroConfBrowser.ServiceInfo service;
    public final InetAddress address;
    public final int port;

    /**
     * Socket and its streams are set together by open and cleared together by disconnect.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout; a change
     * takes effect at the next open.
     */
    private int timeout = 10000;
    /**
     * Reset to zero on every new socket, so the first request on a connection carries CSeq 1.
     */
    private int cseq = 0;
    /**
     * Request URI for ANNOUNCE, SETUP, RECORD, FLUSH, TEARDOWN and parameter requests; when null,
     * send writes "*".
     */
    private String baseUri;
    /**
     * Insertion order is kept, so headers go out in the order they were first set.
     */
    private final Map<String, String> extraHeaders = new LinkedHashMap<String, String>();
    private String password;
    /**
     * Realm and nonce come from the latest 401 Digest challenge; request retries with
     * authentication only while a nonce is held.
     */
    private String digestRealm;
    private String digestNonce;
    /**
     * Both are set only after authenticateWithKeys succeeds; prepareConnection uses them to repeat
     * pair-verify.
     */
    private Credentials verifiedCredentials;
    private byte[] verifiedServerKey;

    public RTSPClient(ZeroConfBrowser.ServiceInfo service) {
        this.service = service;
        // Prefers the first IPv4 address, otherwise the first address of any family; stays null
        // when the record lists none.
        InetAddress chosen = null;
        for (InetAddress a : service.addresses) {
            if (a instanceof Inet4Address) {
                chosen = a;
                break;
            }
        }
        if (chosen == null && service.addresses.length > 0) {
            chosen = service.addresses[0];
        }
        this.address = chosen;
        this.port = service.port;
    }

    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    /** Opens the connection. */
    public synchronized void connect(int timeoutMs) throws IOException {
        // The timeout is stored before opening, so both connect and the read timeout use it.
        setTimeout(timeoutMs);
        open();
    }

    private void open() throws IOException {
        // A live socket is reused, which lets send call open before every request.
        if (isSessionOpen()) {
            return;
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address, port), timeout);
        // A read waiting longer than timeout throws, and send then drops the socket.
        s.setSoTimeout(timeout);
        // Disables Nagle's algorithm so small requests go out at once.
        s.setTcpNoDelay(true);
        socket = s;
        in = s.getInputStream();
        out = s.getOutputStream();
        cseq = 0;
    }

    /**
     * Opens the connection again after a disconnect; a connection that was verified with pairing
     * keys runs pair-verify again.
     */
    public synchronized void prepareConnection() throws IOException {
        open();
        // Pair-verify runs again only if an earlier one succeeded; it runs even when open found
        // the socket still live.
        if (verifiedCredentials != null && verifiedServerKey != null) {
            authenticateWithKeys(verifiedCredentials, verifiedServerKey);
        }
    }

    public synchronized boolean isSessionOpen() {
        // A socket closed by the peer but not yet seen by a read still counts as open here.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized void disconnect() throws IOException {
        // Fields are cleared before close, so a close that throws still leaves the client closed
        // and the next open builds a new socket.
        Socket s = socket;
        socket = null;
        in = null;
        out = null;
        if (s != null) {
            s.close();
        }
    }

    public void setBaseUri(String uri) {
        this.baseUri = uri;
    }

    /** A header sent with every later request; null removes it. */
    public synchronized void setExtraHeader(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            extraHeaders.remove(name);
        } else {
            extraHeaders.put(name, value);
        }
    }

    /** The password used when the receiver asks for digest authentication. */
    public void setUsername(String password) {
        this.password = password;
    }

    // ---- requests ----

    public synchronized Response request(String method, String uri, Map<String, String> headers,
                                         String contentType, byte[] body) throws IOException {
        // The first attempt carries no Authorization; a 401 with a Digest challenge stores realm
        // and nonce during readResponse.
        Response response = send(method, uri, headers, contentType, body, false);
        // At most one retry, and only with a password and a stored nonce; e.g. a 401 with
        // "WWW-Authenticate: Digest realm=..., nonce=..." and a password set leads to a second
        // send with Authorization.
        if (response.status == 401 && password != null && digestNonce != null) {
            response = send(method, uri, headers, contentType, body, true);
        }
        // 401 (also one left after the retry), 403 and 470 become AuthRequiredException, so
        // callers can tell them from other failures.
        if (response.status == 401 || response.status == 403 || response.status == 470) {
            throw new AuthRequiredException(method + " refused: " + response.status + " " + response.reason);
        }
        // Any other non-2xx status, 1xx and 3xx included, throws a plain IOException.
        if (response.status < 200 || response.status >= 300) {
            throw new IOException(method + " failed: " + response.status + " " + response.reason);
        }
        return response;
    }

    private Response send(String method, String uri, Map<String, String> headers, String contentType,
                          byte[] body, boolean withAuth) throws IOException {
        // Reopens the socket if an earlier read failure or disconnect closed it; CSeq then starts
        // again at 1.
        open();
        StringBuilder sb = new StringBuilder();
        // A null uri becomes "*", the form OPTIONS uses.
        sb.append(method).append(' ').append(uri != null ? uri : "*").append(" RTSP/1.0\r\n");
        // Pre-increment, so the first request on a socket sends CSeq 1.
        sb.append("CSeq: ").append(++cseq).append("\r\n");
        // Session headers go first, then per-call headers; a name present in both is written
        // twice.
        for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        // The digest response is computed over the same method and uri text written on the request
        // line.
        if (withAuth) {
            sb.append("Authorization: ").append(digestAuthorization(method, uri != null ? uri : "*")).append("\r\n");
        }
        // A null or empty body sends neither Content-Type nor Content-Length, even when
        // contentType is given.
        if (body != null && body.length > 0) {
            if (contentType != null) {
                sb.append("Content-Type: ").append(contentType).append("\r\n");
            }
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null && body.length > 0) {
            out.write(body);
        }
        out.flush();
        // After a failed or timed-out read the stream position is unknown, so the socket is
        // dropped and the error rethrown; the next request opens a fresh one.
        try {
            return readResponse();
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    private Response readResponse() throws IOException {
        String statusLine = readLine();
        if (statusLine == null) {
            throw new IOException("connection closed");
        }
        // Limit 3 keeps a reason phrase with spaces whole: "RTSP/1.0 401 Unauthorized Access"
        // gives reason "Unauthorized Access".
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("invalid status line: " + statusLine);
        }
        // A non-numeric code throws NumberFormatException.
        Response response = new Response(Integer.parseInt(parts[1].trim()), parts.length > 2 ? parts[2] : "");
        String line;
        // Headers end at the first empty line or at end of stream; lines with no colon, or
        // starting with one, are skipped.
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        // Without Content-Length no body is read, even if bytes follow.
        String length = response.getHeader("Content-Length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            byte[] body = new byte[n];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until n bytes have arrived.
            while (read < n) {
                int r = in.read(body, read, n - read);
                if (r < 0) {
                    throw new IOException("connection closed in body");
                }
                read += r;
            }
            response.body = body;
        }
        String authenticate = response.getHeader("WWW-Authenticate");
        // Saved for request's retry; a realm or nonce missing from the header becomes null.
        if (response.status == 401 && authenticate != null && authenticate.startsWith("Digest")) {
            digestRealm = digestField(authenticate, "realm");
            digestNonce = digestField(authenticate, "nonce");
        }
        return response;
    }

    /**
     * Reading one byte at a time leaves the body bytes that follow the headers in the stream for
     * readResponse.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // Carriage returns are dropped anywhere in the line, so both CRLF and bare LF endings
            // work.
            if (c != '\r') {
                line.write(c);
            }
        }
        // null only when the stream ends before any byte; a last line without a newline is still
        // returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Finds name="value": for 'Digest realm="r", nonce="abc"' and "nonce", start is just past
     * 'nonce="' and end at the next quote, giving "abc". Unquoted values give null.
     */
    private static String digestField(String header, String name) {
        int i = header.indexOf(name + "=\"");
        if (i == -1) {
            return null;
        }
        int start = i + name.length() + 2;
        int end = header.indexOf('"', start);
        return end == -1 ? null : header.substring(start, end);
    }

    /**
     * Digest without qop: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response =
     * MD5(HA1:nonce:HA2), each as lowercase hex.
     */
    private String digestAuthorization(String method, String uri) {
        String ha1 = md5Hex(DIGEST_USER + ":" + digestRealm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);
        String response = md5Hex(ha1 + ":" + digestNonce + ":" + ha2);
        return "Digest username=\"" + DIGEST_USER + "\", realm=\"" + digestRealm + "\", nonce=\"" + digestNonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    }

    private static String md5Hex(String s) {
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // A missing algorithm becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** OPTIONS with the given headers; the answer's headers tell what the receiver wants. */
    public Response describeWithHeaders(Map<String, String> headers) throws IOException {
        return request("OPTIONS", "*", headers, null, null);
    }

    /** Sends this session's Curve25519 public key to the receiver's auth-setup endpoint. */
    public void sendClientKey() throws IOException {
        // A new key each call; the body is one byte of value 1 followed by the 32-byte X25519
        // public key, 33 bytes in all.
        X25519PrivateKeyParameters key = new X25519PrivateKeyParameters(new SecureRandom());
        byte[] body = new byte[33];
        body[0] = 1;
        System.arraycopy(key.generatePublicKey().getEncoded(), 0, body, 1, 32);
        request("POST", "/auth-setup", null, "application/octet-stream", body);
    }

    public void sendAnnounce(String sdp) throws IOException {
        // Sent to baseUri; the SDP text goes out UTF-8 encoded with its byte length.
        request("ANNOUNCE", baseUri, null, "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));
    }

    public Response sendSetup(String transport) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        // The caller supplies the whole Transport value.
        headers.put("Transport", transport);
        return request("SETUP", baseUri, headers, null, null);
    }

    /** RECORD: the stream starts at this RTP sequence number and timestamp. */
    public void sendPlaybackUpdate(int sequence, long rtpTime) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Range", "npt=0-");
        // E.g. sequence 100 and rtpTime 44100 give "seq=100;rtptime=44100".
        headers.put("RTP-Info", "seq=" + sequence + ";rtptime=" + rtpTime);
        request("RECORD", baseUri, headers, null, null);
    }

    /** FLUSH: the receiver drops audio queued from this sequence number and timestamp on. */
    public void setSendRange(int sequence, long rtpTime) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("RTP-Info", "seq=" + sequence + ";rtptime=" + rtpTime);
        request("FLUSH", baseUri, headers, null, null);
    }

    public void sendTeardown() throws IOException {
        request("TEARDOWN", baseUri, null, null, null);
    }

    /** SET_PARAMETER "name: value". */
    public void sendParameter(String name, String value) throws IOException {
        // The body is one CRLF-ended line, e.g. "volume: -20.0\r\n".
        request("SET_PARAMETER", baseUri, null, "text/parameters",
                (name + ": " + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** GET_PARAMETER name; returns the value of the "name: value" answer, or null. */
    public String sendCommandAndReadReply(String name) throws IOException {
        Response response = request("GET_PARAMETER", baseUri, null, "text/parameters",
                (name + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Accepts CRLF or LF lines; the first line whose key equals name exactly (case-sensitive)
        // gives the value.
        for (String line : response.getBodyText().split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** A property the receiver announces in its service record, or null. */
    public String getParameter(String name) {
        // Read from the service record; no request is sent.
        return service.getPropertyString(name);
    }

    /** SET_PARAMETER carrying data of a content type, for the audio at this RTP timestamp. */
    public void sendDataAtOffset(long rtpTime, byte[] data, String contentType) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        // Here RTP-Info carries only the timestamp.
        headers.put("RTP-Info", "rtptime=" + rtpTime);
        request("SET_PARAMETER", baseUri, headers, contentType, data);
    }

    public void sendKeepAlive() throws IOException {
        // Also reopens a dropped socket, because send calls open.
        request("OPTIONS", "*", null, null, null);
    }

    // ---- pairing ----

    /**
     * Pairs with the PIN the receiver shows: SRP-6a (RFC 5054 2048-bit group, SHA-256) with the
     * client id as user and the PIN as password, then the two Ed25519 public keys are exchanged,
     * encrypted with AES-GCM under the SRP session key. Returns the receiver's public key. A wrong
     * PIN throws AuthRequiredException.
     */
    public byte[] performSrpHandshake(Credentials credentials, String pin) throws IOException {
        // Order: pin-start, then method and user, then pk and proof, then epk. A reply missing
        // salt or pk throws IllegalArgumentException from hexToBytes.
        request("POST", "/pair-pin-start", null, null, null);
        Map<String, String> step1 = postForm("/pair-setup-pin", "method", "pin", "user", credentials.clientId);
        byte[] salt = hexToBytes(step1.get("salt"));
        // Signum 1 reads the hex as an unsigned number.
        BigInteger serverPublic = new BigInteger(1, hexToBytes(step1.get("pk")));
        try {
            SRP6Client srp = new SRP6Client();
            srp.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), new SecureRandom());
            // Client id bytes are the SRP identity, PIN bytes the SRP password.
            BigInteger clientPublic = srp.generateClientCredentials(salt,
                    credentials.clientId.getBytes(StandardCharsets.UTF_8), pin.getBytes(StandardCharsets.UTF_8));
            srp.calculateSecret(serverPublic);
            BigInteger m1 = srp.calculateClientEvidenceMessage();
            // toByteArray is two's complement, so a value with its top bit set gains a leading
            // zero byte in the hex sent.
            Map<String, String> step2 = postForm("/pair-setup-pin", "pk", bytesToHex(clientPublic.toByteArray()),
                    "proof", bytesToHex(m1.toByteArray()));
            // A receiver proof that does not match the shared secret throws AuthRequiredException.
            if (!srp.verifyServerEvidenceMessage(new BigInteger(1, hexToBytes(step2.get("proof"))))) {
                throw new AuthRequiredException("receiver proof refused");
            }
            byte[] sessionKey = srp.calculateSessionKey().toByteArray();
            // AES-128 key is the first 16 bytes of SHA-256(label || session key); the GCM IV is
            // the first 12 bytes of a second hash with another label.
            byte[] aesKey = Arrays.copyOf(sha256("Pair-Setup-AES-Key", sessionKey), 16);
            byte[] aesIv = Arrays.copyOf(sha256("Pair-Setup-AES-IV", sessionKey), 12);
            // GCM output is the 32-byte public key followed by a 16-byte tag, 48 bytes.
            byte[] encrypted = gcm(Cipher.ENCRYPT_MODE, aesKey, aesIv, credentials.publicKey());
            Map<String, String> step3 = postForm("/pair-setup-pin", "epk", bytesToHex(encrypted));
            // The receiver's reply is decrypted with the IV's last byte raised by one; e.g. 0x3f
            // becomes 0x40, and 0xff wraps to 0x00 without carrying into byte 10.
            aesIv[11]++;
            // A tag mismatch raises AEADBadTagException, a GeneralSecurityException, reported as
            // AuthRequiredException.
            return gcm(Cipher.DECRYPT_MODE, aesKey, aesIv, hexToBytes(step3.get("epk")));
        } catch (CryptoException e) {
            throw new AuthRequiredException("pairing failed: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new AuthRequiredException("pairing failed: " + e.getMessage());
        }
    }

    /**
     * Pair-verify with stored keys: ephemeral X25519 keys are exchanged, the receiver's signature
     * is checked against its paired public key, and ours is sent back; both signatures travel
     * AES-CTR encrypted under the shared secret. A refusal on either side throws
     * AuthRequiredException.
     */
    public void authenticateWithKeys(Credentials credentials, byte[] serverPublicKey) throws IOException {
        // A fresh ephemeral key on every verify.
        X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
        byte[] ourEphemeral = ephemeral.generatePublicKey().getEncoded();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Body: header bytes 1,0,0,0, our ephemeral key, then our Ed25519 public key, 68 bytes.
        body.write(new byte[]{1, 0, 0, 0}, 0, 4);
        body.write(ourEphemeral, 0, 32);
        body.write(credentials.publicKey(), 0, 32);
        Response first = request("POST", "/pair-verify", null, "application/octet-stream", body.toByteArray());
        // The reply holds the receiver's ephemeral key in bytes 0-31 and its encrypted 64-byte
        // signature in bytes 32-95.
        if (first.body.length < 96) {
            throw new AuthRequiredException("short pair-verify answer");
        }
        byte[] theirEphemeral = Arrays.copyOfRange(first.body, 0, 32);
        byte[] shared = new byte[32];
        ephemeral.generateSecret(new X25519PublicKeyParameters(theirEphemeral, 0), shared, 0);
        try {
            Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
            // Key and IV are the first 16 bytes of SHA-512 over the label then the shared secret.
            ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha512("Pair-Verify-AES-Key", shared), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(sha512("Pair-Verify-AES-IV", shared), 16)));
            // update, not doFinal, keeps the CTR counter running; since CTR encryption and
            // decryption are the same operation, the same cipher later encrypts our signature.
            byte[] theirSignature = ctr.update(Arrays.copyOfRange(first.body, 32, 96));
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(serverPublicKey, 0));
            // The receiver's signature covers its ephemeral key then ours; ours below covers ours
            // then its, so swapping the order breaks verification.
            verifier.update(theirEphemeral, 0, 32);
            verifier.update(ourEphemeral, 0, 32);
            if (!verifier.verifySignature(theirSignature)) {
                throw new AuthRequiredException("receiver key does not match the paired key");
            }
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, credentials.privateKey());
            signer.update(ourEphemeral, 0, 32);
            signer.update(theirEphemeral, 0, 32);
            // Encrypted with keystream bytes 64-127, right after the 64 used for the receiver's
            // signature.
            byte[] ourSignature = ctr.update(signer.generateSignature());
            // Four zero bytes then the encrypted 64-byte signature, 68 bytes.
            byte[] second = new byte[4 + ourSignature.length];
            System.arraycopy(ourSignature, 0, second, 4, ourSignature.length);
            request("POST", "/pair-verify", null, "application/octet-stream", second);
        } catch (GeneralSecurityException e) {
            throw new AuthRequiredException("pair-verify failed: " + e.getMessage());
        }
        // Stored only after both posts succeed; a throw above leaves earlier values in place.
        verifiedCredentials = credentials;
        verifiedServerKey = serverPublicKey;
    }

    /** POSTs "key=value" lines and reads the answer in the same form. */
    private Map<String, String> postForm(String path, String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Arguments pair up as key, value; an odd trailing key is dropped. E.g. ("method", "pin",
        // "user", "AB") gives "method=pin\nuser=AB\n".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        }
        Response response = request("POST", path, null, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
        return parseForm(response.getBodyText());
    }

    /**
     * Splits at the first '=', so values may contain '='; lines with no '=' or starting with one
     * are skipped, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended on encryption and checked on decryption.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    public static byte[] sha256(String label, byte[] data) {
        return digest("SHA-256", label, data);
    }

    public static byte[] sha512(String label, byte[] data) {
        return digest("SHA-512", label, data);
    }

    /**
     * The label is hashed before the data, e.g. sha256("Pair-Setup-AES-Key", k) is SHA-256 of the
     * label bytes followed by k.
     */
    private static byte[] digest(String algorithm, String label, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(label.getBytes(StandardCharsets.UTF_8));
            md.update(data);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; byte -1 gives "ff" because the masks
     * drop the sign bits.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Odd-length input drops its last character, e.g. "0a1" gives the single byte 0x0a; a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("no hex value");
        }
        int n = hex.length() / 2;
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
