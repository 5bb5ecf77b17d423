package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.BitWriter;
import unnamed.ZeroConfBrowser;

/**
 * Keeps its own connection state on top of RTSPClient. socket2 serves as the connected flag, and
 * the three receiver addresses are valid only while it is set.
 */
public class RtspStreamClient extends RTSPClient {
    /**
     * Output layout is the key bytes, then the value's byte length as an int, then the value
     * bytes. The key carries no length of its own. For a 4-byte key and a 2-byte value, the buffer
     * is 4 + 4 + 2 = 10 bytes.
     */
    public static byte[] encodePair(String key, String value) throws UnsupportedEncodingException {
        byte[] key_out = key.getBytes(NAME_ENCODING_CS);
        byte[] value_out = value.getBytes(NAME_ENCODING_CS);
        // The extra 4 in the size leaves room for the int length that writeInt adds between key
        // and value.
        BitWriter bw = new BitWriter(4 + key_out.length + value_out.length);
        bw.writeBytes(key_out);
        bw.writeInt(value_out.length);
        bw.writeBytes(value_out);
        return bw.toByteArray();
    }

    /**
     * Wraps already encoded pairs behind a caption and one int holding their combined length. With
     * three fields of 10, 12 and 9 bytes, the length written is 31. An empty list gives just the
     * caption bytes plus 4.
     */
    public static byte[] encodeFieldList(String caption, ArrayList<byte[]> fields) throws UnsupportedEncodingException {
        // Field lengths are summed first so the buffer can be sized and the total written before
        // any field bytes.
        int length = 0;
        for (byte[] field : fields) {
            length += field.length;
        }
        byte[] caption_out = caption.getBytes(NAME_ENCODING_CS);
        BitWriter bw = new BitWriter(4 + caption_out.length + length);
        bw.writeBytes(caption_out);
        bw.writeInt(length);
        for (byte[] field: fields) {
            bw.writeBytes(field);
        }
        return bw.toByteArray();
    }

    /**
     * The value -1 means not yet set. connect refuses to start while either port still holds it.
     */
    public int rtpClientPort = -1;
    public int rtcpClientPort = -1;

    /**
     * Read only by connect, and only when the DESCRIBE reply showed that authentication is
     * required.
     */
    public String username2 = null;
    public String password = null;

    /**
     * Set by connect from the DESCRIBE reply. resetState does not clear it, so it keeps the result
     * of the last attempt.
     */
    public boolean authRequired = false;

    /**
     * When null, connect falls back to InetAddress.getLocalHost() for the address it places in the
     * ANNOUNCE body.
     */
    public InetAddress localAddress = null;

    /**
     * These three addresses are filled by connect from the SETUP reply, using the receiver host
     * and its advertised ports, and are cleared by resetState.
     */
    public InetSocketAddress rtpAddress = null;
    public InetSocketAddress rtcpAddress = null;
    public InetSocketAddress feedbackAddress = null;

    /**
     * Non-null exactly while a session is up. It is created as the last step of connect, so a
     * half-finished handshake never looks connected.
     */
    public DatagramSocket socket2 = null;

    /**
     * Stays 0 unless the SETUP reply carried the timeout header. resetState leaves it unchanged.
     */
    public int keepAliveTimeout = 0;

    /**
     * The address given here is the local interface address reported to the receiver, not the
     * receiver's own address.
     */
    public RtspStreamClient(ZeroConfBrowser.ServiceInfo service, InetAddress address) {
        super(service);
        this.localAddress = address;
    }

    public void setCredentials(String username, String password) { this.username2 = username; this.password = password; }
    public void setClientPorts(int rtp, int rtcp) { rtpClientPort = rtp; rtcpClientPort = rtcp; }

    public boolean isAuthRequired() { return authRequired; }

    public boolean isConnected2() { return socket2 != null; }

    /**
     * Adds the connected check before the inherited range request.
     */
    @Override
    public void setSendRange(int start, long duration) throws IOException {
        ensureConnected();
        super.setSendRange(start, duration);
    }

    /**
     * Any destination already on the packet is overwritten, so every packet goes to the receiver's
     * audio port through socket2.
     */
    public void sendPacket(DatagramPacket packet) throws IOException {
        ensureConnected();
        packet.setSocketAddress(rtpAddress);
        socket2.send(packet);
    }

    /**
     * Maps 0..100 onto the dB scale. 0 gives VOLUME_MUTED, 100 gives VOLUME_MAX, and 50 gives 0.5
     * * 30 - 30 = -15. The byte can also be negative or above 100: -10 gives -33, which is clamped
     * to -30, and 120 gives 6, which is clamped to 0.
     */
    public void setVolume(byte volume) throws IOException {
        ensureConnected();
        float newVolume = (volume == 0)? VOLUME_MUTED : (volume == 100)? VOLUME_MAX : (float) (volume / 100.0) * VOLUME_RANGE + VOLUME_MIN;
        // The clamp is skipped for the muted value, because -144 lies below VOLUME_MIN and
        // clamping would turn mute into the quietest audible level.
        if (newVolume != VOLUME_MUTED) {
            newVolume = Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, newVolume));
        }
        // English symbols keep the decimal separator a point whatever the device locale is.
        DecimalFormat formatter = new DecimalFormat(QUERY_STRING_VOLUME_FORMAT, new DecimalFormatSymbols(Locale.ENGLISH));
        sendParameter(RTSP_STREAM_VOLUME_PARAM, formatter.format(newVolume));
    }

    /**
     * Inverse of setVolume. A reply of exactly -144 gives 0 and exactly 0 gives 100. Other values
     * are clamped to [-30, 0], shifted and scaled, then truncated toward zero: -15 gives 50, -15.3
     * gives 49, and -60 clamps to -30 and gives 0.
     */
    public byte getVolume() throws Exception {
        ensureConnected();
        // A reply that is not a number makes Float.valueOf throw NumberFormatException.
        float vol = Float.valueOf(sendCommandAndReadReply(RTSP_STREAM_VOLUME_PARAM));
        return (vol == VOLUME_MUTED)? 0 : (vol == VOLUME_MAX)? 100 : (byte) (int) (float) ((Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, vol)) - VOLUME_MIN) / VOLUME_RANGE * 100.0);
    }

    /**
     * Fields are always encoded in the order title, artist, album, and the list is wrapped under
     * METADATA_ID_FIELD_NAME before it is sent at the given timestamp.
     */
    public void sendMetadata(long timestamp, String title, String artist, String album) throws IOException {
        ensureConnected();
        // TextUtils.isEmpty is true for null, so missing fields become empty strings and getBytes
        // in encodePair never sees null.
        String titleLocal = TextUtils.isEmpty(title)? "" : title;
        String artistLocal = TextUtils.isEmpty(artist)? "" : artist;
        String albumLocal = TextUtils.isEmpty(album)? "" : album;
        ArrayList<byte[]> fields = new ArrayList<byte[]>();
        fields.add(encodePair(CONTENT_FIELD_NAME_TITLE, titleLocal));
        fields.add(encodePair(CONTENT_FIELD_NAME_ARTIST, artistLocal));
        fields.add(encodePair(CONTENT_FIELD_NAME_ALBUM, albumLocal));
        byte[] data = encodeFieldList(METADATA_ID_FIELD_NAME, fields);
        sendDataAtOffset(timestamp, data, LISTENER_NOTIFICATION_METADATA);
    }

    /**
     * Sends the payload as is, tagged with the RTP notification name rather than the metadata one.
     */
    public void sendRtpData(long timestamp, byte[] data) throws IOException {
        ensureConnected();
        sendDataAtOffset(timestamp, data, LISTENER_NOTIFICATION_RTP);
    }

    /**
     * The three values are joined into one parameter string, in the order timestamp, srcTimestamp,
     * srcClock, with TIMESTAMP_ARG_DELIM between them.
     */
    public void sendTimestamps(long timestamp, long srcTimestamp, long srcClock) throws IOException {
        ensureConnected();
        sendParameter(TIMESTAMP_BASE, timestamp + TIMESTAMP_ARG_DELIM + srcTimestamp + TIMESTAMP_ARG_DELIM + srcClock);
    }

    public InetSocketAddress getRtcpAddress() {
        return rtcpAddress;
    }

    public InetSocketAddress getFeedbackAddress() {
        return feedbackAddress;
    }

    /**
     * Guards every operation that needs an open session. It throws IllegalStateException rather
     * than IOException, so callers catching only I/O errors will not catch it.
     */
    public final void ensureConnected() {
        if (socket2 == null) {
            throw new IllegalStateException(CLIENT_NOT_YET_CONNECTED);
        }
    }

    /**
     * Steps run in a fixed order: build the request URI and client id, send DESCRIBE with a random
     * challenge, optionally send the client key, then ANNOUNCE, SETUP and a playback update, and
     * finally open the socket. Any failure after DESCRIBE resets all state and rethrows.
     */
    public void connect(int status, long jvtPosition) throws Exception {
        if (socket2 != null) {
            throw new IllegalStateException(CLIENT_ALREADY_CONNECTED);
        }
        // Both ports are sent in the SETUP request, so they must be set with setClientPorts first.
        if (rtpClientPort == -1 || rtcpClientPort == -1) {
            throw new IllegalStateException(CLIENT_PORTS_NOT_SET);
        }

        // One SecureRandom supplies the request number, the session id and the challenge bytes.
        SecureRandom random = new SecureRandom();

        DecimalFormat fmt = new DecimalFormat(REQUEST_KEY_FMT);
        // The int is widened to long before Math.abs, so Integer.MIN_VALUE becomes 2147483648
        // instead of staying negative.
        String requestHash = fmt.format(Math.abs((long) random.nextInt()));
        this.setBaseUri(String.format(DEFAULT_REQUEST_URI_FORMAT, address.getHostAddress(), requestHash));

        // The prefix is decoded from 16 bytes, which keeps the string long enough for the
        // substring below. A positive long needs at most 16 hex digits.
        String sessionHash = REQUEST_HASH_PREFIX + Long.toString(Math.abs(random.nextLong()), 16);
        // Takes the last 16 characters, so the whole hex value survives and prefix characters fill
        // any shortfall. The result is then uppercased.
        String sessionId = sessionHash.substring(sessionHash.length() - 16).toUpperCase();
        this.setExtraHeader(clientIdHeader, sessionId);

        // 16 random bytes give 24 Base64 characters. Dropping the two padding characters leaves
        // 22, with no line breaks.
        byte[] appleChallenge = new byte[16];
        random.nextBytes(appleChallenge);
        String appleChallengeStr = Base64.encodeToString(appleChallenge, Base64.NO_WRAP | Base64.NO_PADDING);

        // This reply is reused for two checks: whether authentication is required, and which
        // options the receiver advertises.
        Response response = describeWithHeaders(ImmutableMap.of(APPLE_CHALLENGE_KEY, appleChallengeStr));
        authRequired = response.hasHeader(authenticationHeader);
        String rtspOptions = response.getHeader(rtspOptionsHeader);
        boolean useParameter = false;

        // Options are split on RTSP_OPTIONS_DELIM and trimmed so that an entry written with spaces
        // still matches. The client-key step runs only when APPLE_PARAMETER_KEY is among them.
        if (rtspOptions == null) {
            useParameter = false;
        } else {
            ArrayList<String> options = new ArrayList<String>();
            String [] optionsRaw = rtspOptions.split(RTSP_OPTIONS_DELIM);
            for (String optionRaw: optionsRaw) {
                options.add(optionRaw.trim());
            }
            useParameter = options.contains(APPLE_PARAMETER_KEY);
        }

        String localAddr = (this.localAddress != null)? this.localAddress.getHostAddress() : InetAddress.getLocalHost().getHostAddress();

        // Eight format pieces are joined and then filled positionally with requestHash, localAddr
        // and localAddr. Their specifiers must consume the arguments in that order, and a piece
        // needing a fourth argument would throw MissingFormatArgumentException.
        String requestString = String.format(DEFAULT_REQUEST_SDP_CONTENT + REQUEST_SDP_FMTP_PREFIX + REQUEST_SDP_SESSION_INFO +
                DEFAULT_REQUEST_EXTRA_SDP_HEADER + REQUEST_SDP_JACK_STATUS + REQUEST_SDP_REQUEST_KIND + REQUEST_SDP_MEDIA_DESC +
                REQUEST_SDP_FORMAT, requestHash, localAddr, localAddr);

        // Credentials are appended to the ANNOUNCE body only when DESCRIBE reported
        // authentication.
        if (authRequired) {
            requestString = requestString + String.format(AUTHORIZATION_HEADER_FMT, username2, password);
        }

        try {
            // The client key has to be sent before ANNOUNCE when the receiver advertises the
            // option.
            if (useParameter) {
                sendClientKey();
            }

            sendAnnounce(requestString);

            // Locale.US keeps the port numbers in plain ASCII digits whatever the default locale
            // is.
            response = sendSetup(String.format(Locale.US, REQUEST_SETUP_HEADER_FMT, rtpClientPort, rtcpClientPort));

            // A missing server-port header is accepted. The header is rejected only when it is
            // present but lacks the timing key.
            if (response.hasHeader(serverPortHeader) && parseParameters(response.getHeader(serverPortHeader)).containsKey(SERVER_PORT_TIMING_KEY) == false) {
                throw new Exception(MISSING_SERVER_PORT_TIMING_KEY);
            }
            if (response.hasHeader(sequenceHeader) == false) {
                throw new Exception(REQUIRED_HEADER_MISSING_PREFIX + sequenceHeader);
            }

            // The sequence value from SETUP is stored as an extra header, so later requests repeat
            // it until resetState clears it.
            setExtraHeader(sequenceHeader, response.getHeader(sequenceHeader));

            // A timeout value that is not an integer throws NumberFormatException, which the catch
            // below turns into a reset.
            if (response.hasHeader(timeoutHeader)) {
                this.keepAliveTimeout = Integer.parseInt(response.getHeader(timeoutHeader));
            }
            if (response.hasHeader(sessionHeader) == false) {
                throw new Exception(REQUIRED_HEADER_MISSING_PREFIX + sessionHeader);
            }
            // The Transport value is split into key/value pairs by parseParameters, and all three
            // port keys must be present.
            Map<String, String> sessionHeaderValue = parseParameters(response.getHeader(sessionHeader));

            if (sessionHeaderValue.containsKey(AUDIO_PORT_KEY) == false || sessionHeaderValue.containsKey(CONTROL_PORT_KEY) == false ||
                    sessionHeaderValue.containsKey(TIMING_PORT_KEY) == false) {
                throw new Exception(MISSING_REQUIRED_PORTS);
            }

            // Sent before the addresses and socket exist, so a failure here still leaves the
            // client disconnected.
            sendPlaybackUpdate(status, jvtPosition);

            // Ports are parsed from the Transport values. A non-numeric value throws and leads to
            // a reset.
            this.rtpAddress = new InetSocketAddress(this.address, Integer.parseInt(sessionHeaderValue.get(AUDIO_PORT_KEY)));
            this.rtcpAddress = new InetSocketAddress(this.address, Integer.parseInt(sessionHeaderValue.get(CONTROL_PORT_KEY)));
            this.feedbackAddress = new InetSocketAddress(this.address, Integer.parseInt(sessionHeaderValue.get(TIMING_PORT_KEY)));

            // Created last, so ensureConnected passes only after every check above has succeeded.
            // The socket binds to any free local port.
            this.socket2 = new DatagramSocket();
        } catch (Exception ex) {
            // Undoes the base URI and extra headers set earlier, then rethrows the original
            // exception unchanged.
            resetState();
            throw ex;
        }
    }

    /**
     * Safe to call at any time, connected or not. Teardown is attempted only when a socket exists,
     * while headers, URI and addresses are always cleared.
     */
    public final void resetState() {
        if (socket2 != null) {
            try {
                // A failed teardown is only logged, so the socket is still closed and the state
                // still cleared.
                sendTeardown();
            } catch (Exception ex) {
                Log.e(CLIENT_TAG, CONNECTION_DROPPED_UNEXPECTED, ex);
            }
            socket2.close();
            socket2 = null;
        }

        // Passing null clears the headers that connect added, so they are not carried into the
        // next session.
        setExtraHeader(clientIdHeader, null);
        setExtraHeader(sequenceHeader, null);
        setBaseUri(null);

        rtpAddress = null;
        rtcpAddress = null;
        feedbackAddress = null;
    }

    /**
     * resetState runs first, so its teardown attempt happens before the inherited disconnect.
     */
    @Override
    public void disconnect() throws IOException {
        resetState();
        super.disconnect();
    }

    // Encoded string table, read by decodeObfuscated
    public static final byte [] ENCODED_STRINGS = {
            (byte)0xef, (byte)0x6, (byte)0xeb, (byte)0x79, (byte)0x85, (byte)0x6e, (byte)0x83, (byte)0x11, (byte)0xf9, (byte)0x0, (byte)0xed, (byte)0x6b, (byte)0xa3, (byte)0x70, (byte)0xa4, (byte)0x7a, (byte)0xa6, (byte)0x68, (byte)0xa1, (byte)0x27, (byte)0xf3, (byte)0x20, (byte)0xe9, (byte)0x31, (byte)0xfe, (byte)0x2f, (byte)0xf7, (byte)0x2b, (byte)0xe0, (byte)0x38, (byte)0xe1, (byte)0x61, (byte)0xec, (byte)0x7c, (byte)0xf0, (byte)0x76, (byte)0xa6, (byte)0x74, (byte)0xad, (byte)0x75, (byte)0xf5, (byte)0x3a, (byte)0xe2, (byte)0x3c, (byte)0xee, (byte)0x21, (byte)0xf8, (byte)0x7e, (byte)0xa0, (byte)0x72, (byte)0xa1, (byte)0x68, (byte)0xa7, (byte)0x75, (byte)0xa4, (byte)0x46, (byte)0x8b, (byte)0x59, (byte)0x96, (byte)0x5f, (byte)0xdf, (byte)0x47, (byte)0x9e, (byte)0x18, (byte)0xd1, (byte)0x5, (byte)0xd5, (byte)0x1, (byte)0xd2, (byte)0x8, (byte)0xea, (byte)0x27, (byte)0xf5, (byte)0x3a, (byte)0xf3, (byte)0x73, (byte)0xeb, (byte)0x32, (byte)0x42, (byte)0x6e, (byte)0x19, (byte)0x65, (byte)0x0, (byte)0x61, (byte)0x4a, (byte)0x62, (byte)0x45, (byte)0x74, (byte)0x56, (byte)0x72, (byte)0x51, (byte)0x60, (byte)0x41, (byte)0x70, (byte)0x50, (byte)0x77, (byte)0x46, (byte)0x63, (byte)0x42, (byte)0x73, (byte)0x53, (byte)0x72, (byte)0x43, (byte)0x63, (byte)0x46, (byte)0x77, (byte)0x54, (byte)0x65, (byte)0x46, (byte)0x62, (byte)0x46, (byte)0x77, (byte)0x56, (byte)0x67, (byte)0x46, (byte)0x77, (byte)0x52, (byte)0x77, (byte)0x57, (byte)0x76, (byte)0x57, (byte)0x4b, (byte)0x50, (byte)0xff, (byte)0x46, (byte)0xee, (byte)0x47, (byte)0xeb, (byte)0x17, (byte)0xb9, (byte)0x0, (byte)0xaf, (byte)0x3, (byte)0xb0, (byte)0x2, (byte)0xad, (byte)0x14, (byte)0xe8, (byte)0x5d, (byte)0xf2, (byte)0xe, (byte)0xbf, (byte)0xa, (byte)0xa5, (byte)0xa, (byte)0xbf, (byte)0xd, (byte)0xb6, (byte)0x4a, (byte)0xf9, (byte)0x4b, (byte)0xf2, (byte)0xe, (byte)0xbd, (byte)0x13, (byte)0xef, (byte)0x5e, (byte)0xed, (byte)0x43, (byte)0xfa, (byte)0x6, (byte)0xaa, (byte)0x19, (byte)0xb7, (byte)0x1f, (byte)0xb0, (byte)0x3d, (byte)0xa6, (byte)0x2c, (byte)0x82, (byte)0x13, (byte)0x9f, (byte)0x15, (byte)0x98, (byte)0x46, (byte)0xd5, (byte)0x5e, (byte)0xd3, (byte)0x59, (byte)0x87, (byte)0x1b, (byte)0x80, (byte)0x5e, (byte)0xc3, (byte)0x5c, (byte)0xce, (byte)0x5c, (byte)0xc7, (byte)0x5d, (byte)0x83, (byte)0xd, (byte)0x81, (byte)0x16, (byte)0x87, (byte)0xb, (byte)0xd5, (byte)0x5f, (byte)0xce, (byte)0x10, (byte)0x9c, (byte)0x7, (byte)0x9a, (byte)0xb, (byte)0x87, (byte)0x1d, (byte)0x1e, (byte)0x20, (byte)0x3f, (byte)0x3b, (byte)0x34, (byte)0x2d, (byte)0x68, (byte)0x33, (byte)0x6b, (byte)0x2f, (byte)0x73, (byte)0x39, (byte)0x7b, (byte)0x5c, (byte)0x57, (byte)0x5e, (byte)0x5d, (byte)0x59, (byte)0x47, (byte)0x42, (byte)0x5b, (byte)0x59, (byte)0x8, (byte)0x42, (byte)0x67, (byte)0x5e, (byte)0x14, (byte)0x26, (byte)0x6c, (byte)0x37, (byte)0x6d, (byte)0x29, (byte)0x72, (byte)0x2a, (byte)0x6e, (byte)0x37, (byte)0x74, (byte)0xfc, (byte)0x28, (byte)0xb3, (byte)0x29, (byte)0xa1, (byte)0x29, (byte)0xa5, (byte)0x3f, (byte)0xbd, (byte)0x31, (byte)0xa1, (byte)0x72, (byte)0xbe, (byte)0x24, (byte)0xc0, (byte)0x23, (byte)0xab, (byte)0x7f, (byte)0xf7, (byte)0x7b, (byte)0xe1, (byte)0x61, (byte)0xfe, (byte)0x2d, (byte)0xe1, (byte)0x7b, (byte)0x9f, (byte)0x7c, (byte)0xa5, (byte)0x20, (byte)0xea, (byte)0x26, (byte)0xee, (byte)0x3b, (byte)0xe2, (byte)0x2a, (byte)0xa8, (byte)0x29, (byte)0xa7, (byte)0x3f, (byte)0xc6, (byte)0xe, (byte)0xc6, (byte)0x12, (byte)0xcf, (byte)0x3b, (byte)0xec, (byte)0x27, (byte)0xec, (byte)0x38, (byte)0xe5, (byte)0x2e, (byte)0xe5, (byte)0x50, (byte)0xe2, (byte)0x11, (byte)0xb0, (byte)0x45, (byte)0x8d, (byte)0x64, (byte)0x96, (byte)0x6f, (byte)0x80, (byte)0x3c, (byte)0x85, (byte)0x6a, (byte)0xd6, (byte)0x7a, (byte)0xc6, (byte)0x13, (byte)0xc1, (byte)0x7d, (byte)0xa8, (byte)0x64, (byte)0xcc, (byte)0x70, (byte)0xc9, (byte)0x26, (byte)0xb7, (byte)0x21, (byte)0x17, (byte)0x35, (byte)0x6, (byte)0x38, (byte)0x0, (byte)0x77, (byte)0x4a, (byte)0x7c, (byte)0x48, (byte)0x74, (byte)0x3, (byte)0x3d, (byte)0x19, (byte)0x6e, (byte)0x57, (byte)0x6f, (byte)0x4c, (byte)0x3b, (byte)0xf, (byte)0x37, (byte)0xe, (byte)0x37, (byte)0x5, (byte)0x31, (byte)0x12, (byte)0x20, (byte)0x13, (byte)0x5b, (byte)0x5, (byte)0x4a, (byte)0x4, (byte)0x4f, (byte)0x54, (byte)0x1d, (byte)0x43, (byte)0xb, (byte)0x40, (byte)0x14, (byte)0x41, (byte)0x9, (byte)0x57, (byte)0x4c, (byte)0x1e, (byte)0x56, (byte)0x4d, (byte)0x1b, (byte)0x49, (byte)0x1, (byte)0x49, (byte)0x1b, (byte)0x4e, (byte)0x12, (byte)0x9, (byte)0x65, (byte)0x18, (byte)0x65, (byte)0x4, (byte)0x60, (byte)0xe, (byte)0x62, (byte)0x1b, (byte)0x7f, (byte)0x1d, (byte)0x7e, (byte)0x5c, (byte)0x29, (byte)0x9, (byte)0x60, (byte)0x0, (byte)0x6c, (byte)0x11, (byte)0x31, (byte)0x48, (byte)0x24, (byte)0x4e, (byte)0x24, (byte)0x4c, (byte)0x25, (byte)0x4c, (byte)0x75, (byte)0x10, (byte)0x61, (byte)0x1, (byte)0x6c, (byte)0x7, (byte)0x23, (byte)0x17, (byte)0x33, (byte)0x65, (byte)0x35, (byte)0x61, (byte)0x4a, (byte)0xf, (byte)0x5d, (byte)0x9, (byte)0x2d, (byte)0x10, (byte)0x22, (byte)0x2b, (byte)0x25, (byte)0x27, (byte)0x28, (byte)0x39, (byte)0x3f, (byte)0x3d, (byte)0x3a, (byte)0x20, (byte)0x63, (byte)0x72, (byte)0x74, (byte)0x74, (byte)0x78, (byte)0x69, (byte)0x6e, (byte)0x64, (byte)0x69, (byte)0x6d, (byte)0x50, (byte)0x59, (byte)0x41, (byte)0x54, (byte)0x47, (byte)0x16, (byte)0x20, (byte)0x3d, (byte)0x22, (byte)0x35, (byte)0x64, (byte)0x4b, (byte)0x43, (byte)0x5e, (byte)0x56, (byte)0x5f, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x58, (byte)0x50, (byte)0x75, (byte)0xe, (byte)0x1, (byte)0x9, (byte)0x6f, (byte)0x60, (byte)0x76, (byte)0x4, (byte)0x62, (byte)0x1, (byte)0x34, (byte)0x7f, (byte)0x33, (byte)0x99, (byte)0x2, (byte)0x99, (byte)0x1e, (byte)0x90, (byte)0x56, (byte)0xfe, (byte)0x7d, (byte)0xf7, (byte)0x70, (byte)0xf7, (byte)0x79, (byte)0xfc, (byte)0x70, (byte)0xfe, (byte)0xdb, (byte)0xd1, (byte)0xde, (byte)0xdd, (byte)0xd5, (byte)0xc7, (byte)0x8c, (byte)0xa3, (byte)0xab, (byte)0xbe, (byte)0xac, (byte)0xab, (byte)0xa3, (byte)0xa6, (byte)0xa5, (byte)0x38, (byte)0x94, (byte)0x38, (byte)0x88, (byte)0x31, (byte)0xc0, (byte)0x4e, (byte)0xf7, (byte)0x58, (byte)0xf4, (byte)0x47, (byte)0xf5, (byte)0x5a, (byte)0xe3, (byte)0x11, (byte)0xf2, (byte)0x15, (byte)0xe1, (byte)0x3, (byte)0xea, (byte)0x1b, (byte)0xf3, (byte)0x55, (byte)0xb6, (byte)0x42, (byte)0xb6, (byte)0x5f, (byte)0xab, (byte)0x67, (byte)0x9f, (byte)0x76, (byte)0x92, (byte)0x70, (byte)0xd0, (byte)0x11, (byte)0xfd, (byte)0x4, (byte)0xec, (byte)0xf, (byte)0xe1, (byte)0x15, (byte)0x67, (byte)0x14, (byte)0x7c, (byte)0x40, (byte)0x2e, (byte)0x57, (byte)0x28, (byte)0x5b, (byte)0x35, (byte)0x4d, (byte)0x38, (byte)0x4a, (byte)0x31, (byte)0xb7, (byte)0x7f, (byte)0xe3, (byte)0x42, (byte)0xc2, (byte)0x59, (byte)0xc9, (byte)0x4f, (byte)0xb7, (byte)0x48, (byte)0xc2, (byte)0x44, (byte)0xc3, (byte)0x5e, (byte)0xc5, (byte)0x43, (byte)0xc6, (byte)0x70, (byte)0xe9, (byte)0x6f, (byte)0xf4, (byte)0x69, (byte)0xf3, (byte)0x6f, (byte)0xf4, (byte)0x6c, (byte)0xbe, (byte)0x79, (byte)0xbe, (byte)0x73, (byte)0xe8, (byte)0x2f, (byte)0xe2, (byte)0x79, (byte)0xa7, (byte)0x6f, (byte)0xb0, (byte)0x6b, (byte)0xa3, (byte)0x7c, (byte)0x8e, (byte)0x53, (byte)0x91, (byte)0x4e, (byte)0x97, (byte)0x65, (byte)0x8a, (byte)0x61, (byte)0x8e, (byte)0x66, (byte)0x87, (byte)0x5e, (byte)0xa8, (byte)0x41, (byte)0xb5, (byte)0x47, (byte)0xd2, (byte)0x47, (byte)0xd2, (byte)0x47, (byte)0xd2, (byte)0x47, (byte)0xd2, (byte)0x47, (byte)0xd2, (byte)0x47, (byte)0x7c, (byte)0x54, (byte)0x72, (byte)0x4b, (byte)0x61, (byte)0x64, (byte)0x64, (byte)0x68, (byte)0x6f, (byte)0x72, (byte)0xca, (byte)0x76, (byte)0xc6, (byte)0x70, (byte)0xc4, (byte)0x3a, (byte)0x81, (byte)0x20, (byte)0x94, (byte)0x22, (byte)0x66, (byte)0x31, (byte)0x78, (byte)0x2f, (byte)0x78, (byte)0x2f, (byte)0x78, (byte)0x2f, (byte)0x78, (byte)0x36, (byte)0x74, (byte)0x37, (byte)0x74, (byte)0x3c, (byte)0x72, (byte)0x2b, (byte)0x63, (byte)0x2a, (byte)0xb7, (byte)0x63, (byte)0xba, (byte)0x73, (byte)0xaa, (byte)0x4e, (byte)0xad, (byte)0xbc, (byte)0xaf, (byte)0xa1, (byte)0xa7, (byte)0xb4, (byte)0xb0, (byte)0xa2, (byte)0xb0, (byte)0x2c, (byte)0xfb, (byte)0x21, (byte)0xc6, (byte)0x26, (byte)0x57, (byte)0x10, (byte)0x41, (byte)0x10, (byte)0x5b, (byte)0x16, (byte)0x5a, (byte)0xac, (byte)0x7f, (byte)0xbb, (byte)0x71, (byte)0xbe, (byte)0x7b, (byte)0xe1, (byte)0x62, (byte)0xe2, (byte)0x7b, (byte)0xfa, (byte)0x73, (byte)0x9, (byte)0x72, (byte)0x1b, (byte)0x19, (byte)0xe, (byte)0x1f, (byte)0xf, (byte)0x1a, (byte)0x12, (byte)0x28, (byte)0x16, (byte)0x2f, (byte)0x15, (byte)0x48, (byte)0xa, (byte)0x54, (byte)0xd, (byte)0x71, (byte)0x1f, (byte)0x63, (byte)0xc, (byte)0x7f, (byte)0x1e, (byte)0x6d, (byte)0x13, (byte)0x9b, (byte)0xbd, (byte)0xea, (byte)0xc3
    };

    public static final String CLIENT_TAG = decodeObfuscated(635, 10, (byte)0x69);
    public static final String CLIENT_STRING = decodeObfuscated(205, 37, (byte)0x6a);
    public static final String APPLE_CHALLENGE_KEY = decodeObfuscated(485, 15, (byte)0xeb);
    public static final String authenticationHeader = decodeObfuscated(515, 14, (byte)0xdc);
    private static final String rtspOptionsHeader = decodeObfuscated(700, 6, (byte)0xa6);
    public static final String clientIdHeader = decodeObfuscated(500, 15, (byte)0x66);
    public static final String serverPortHeader = decodeObfuscated(439, 17, (byte)0x7c);
    public static final String sequenceHeader = decodeObfuscated(693, 7, (byte)0x22);
    private static final String REQUEST_SETUP_HEADER_FMT = decodeObfuscated(0, 78, (byte)0xbd);
    private static final String REQUEST_HASH_PREFIX = decodeObfuscated(456, 16, (byte)0x38);
    private static final String REQUEST_SDP_FORMAT = decodeObfuscated(78, 45, (byte)0x11);
    private static final String DEFAULT_REQUEST_URI_FORMAT = decodeObfuscated(591, 12, (byte)0xe8);
    private static final String CLIENT_NOT_YET_CONNECTED = decodeObfuscated(556, 13, (byte)0x1c);
    private static final String RTSP_OPTIONS_DELIM = decodeObfuscated(739, 1, (byte)0x7b);
    public static final String timeoutHeader = decodeObfuscated(543, 13, (byte)0x8d);
    public static final String CONTROL_PORT_KEY = decodeObfuscated(614, 11, (byte)0x86);
    public static final String AUDIO_PORT_KEY = decodeObfuscated(603, 11, (byte)0xad);
    private static final String SERVER_PORT_TIMING_KEY = decodeObfuscated(664, 9, (byte)0x2d);
    public static final String TIMING_PORT_KEY = decodeObfuscated(579, 12, (byte)0xe9);
    private static final String LISTENER_NOTIFICATION_RTP = decodeObfuscated(645, 10, (byte)0xd1);
    public static final String RTSP_STREAM_VOLUME_PARAM = decodeObfuscated(706, 6, (byte)0xec);
    private static final String MISSING_REQUIRED_PORTS = decodeObfuscated(123, 43, (byte)0xdc);
    private static final String MISSING_SERVER_PORT_TIMING_KEY = decodeObfuscated(322, 27, (byte)0x57);
    private static final String CLIENT_PORTS_NOT_SET = decodeObfuscated(166, 39, (byte)0xfe);
    public static final String METADATA_ID_FIELD_NAME = decodeObfuscated(717, 4, (byte)0x7c);
    public static final String CONTENT_FIELD_NAME_TITLE = decodeObfuscated(721, 4, (byte)0x57);
    public static final String CONTENT_FIELD_NAME_ALBUM = decodeObfuscated(733, 4, (byte)0x12);
    private static final String REQUEST_SDP_SESSION_INFO = decodeObfuscated(569, 10, (byte)0xf5);
    private static final String REQUEST_SDP_MEDIA_DESC = decodeObfuscated(270, 27, (byte)0xb8);
    private static final String APPLE_PARAMETER_KEY = decodeObfuscated(725, 4, (byte)0xd);
    private static final String NAME_ENCODING_CS = decodeObfuscated(712, 5, (byte)0x2f);
    public static final String CONTENT_FIELD_NAME_ARTIST = decodeObfuscated(729, 4, (byte)0x1d);
    private static final String LISTENER_NOTIFICATION_METADATA = decodeObfuscated(375, 25, (byte)0xd);
    private static final String CLIENT_ALREADY_CONNECTED = decodeObfuscated(422, 17, (byte)0x63);
    private static final String AUTHORIZATION_HEADER_FMT = decodeObfuscated(242, 28, (byte)0xe9);
    private static final String REQUEST_SDP_FMTP_PREFIX = decodeObfuscated(297, 25, (byte)0x9c);
    private static final String REQUEST_SDP_REQUEST_KIND = decodeObfuscated(400, 22, (byte)0x4);
    private static final String REQUEST_SDP_JACK_STATUS = decodeObfuscated(673, 7, (byte)0xe9);
    private static final String DEFAULT_REQUEST_EXTRA_SDP_HEADER = decodeObfuscated(472, 13, (byte)0x46);
    private static final String DEFAULT_REQUEST_SDP_CONTENT = decodeObfuscated(688, 5, (byte)0xea);
    private static final String TIMESTAMP_BASE = decodeObfuscated(680, 8, (byte)0x61);
    private static final String QUERY_STRING_VOLUME_FORMAT = decodeObfuscated(655, 9, (byte)0x67);
    private static final String REQUEST_KEY_FMT = decodeObfuscated(625, 10, (byte)0xa5);
    private static final String CONNECTION_DROPPED_UNEXPECTED = decodeObfuscated(529, 14, (byte)0x86);
    private static final String REQUIRED_HEADER_MISSING_PREFIX = decodeObfuscated(349, 26, (byte)0x3b);
    private static final String PARAMS_DELIM = decodeObfuscated(740, 1, (byte)0x12);
    private static final String KEY_VALUE_DELIM = decodeObfuscated(738, 1, (byte)0x1b);
    /**
     * The SETUP answer's header that carries the receiver's audio, control and timing ports
     * (RTSP's Transport header, RFC 2326).
     */
    public static final String sessionHeader = "Transport";

    // Volume is sent as attenuation in dB; muted is a separate value below the range
    private static final float VOLUME_MUTED = -144.0F;
    /**
     * Setting VOLUME_MUTED apart from this range lets setVolume and getVolume tell mute from the
     * quietest level.
     */
    private static final float VOLUME_MIN = -30.0F;
    private static final float VOLUME_MAX = 0.0F;
    /**
     * Must equal VOLUME_MAX - VOLUME_MIN, that is 0 - (-30) = 30. Both volume conversions depend
     * on this.
     */
    private static final float VOLUME_RANGE = 30.0F;

    // Each byte is XORed with the previous table byte and the key
    public static String decodeObfuscated(int offset, int len, byte key) {
        // offset + len must stay within ENCODED_STRINGS, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] dst = new byte[len];
        for (int i = len - 1; i >= 0; --i) {
            int offs = offset + i;
            // Each output byte mixes in the stored byte just before it, not a decoded one, so the
            // loop direction does not change the result. At table offset 0 only the key is used.
            // With table bytes 0x10, 0x35 and key 0x01, the byte at the second position decodes to
            // 0x35 ^ 0x10 ^ 0x01 = 0x24.
            byte previous = (byte)(offs > 0? ENCODED_STRINGS[offs - 1] ^ key : key);
            dst[i] = (byte)(ENCODED_STRINGS[offs] ^ previous);
        }
        // Converted with the platform default charset.
        return new String(dst);
    }

    /**
     * Turns a header value into an ordered map of pairs. A LinkedHashMap keeps the order of
     * appearance, and a repeated key keeps its first position but takes the later value.
     */
    public static Map<String, String> parseParameters(String paramsString) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // String.split takes a regular expression, so both delimiters are treated as patterns.
        // Trailing empty segments are dropped.
        String [] params = paramsString.split(PARAMS_DELIM);
        for (int i = 0; i < params.length; i++) {
            String [] param = params[i].split(KEY_VALUE_DELIM);
            // Only exactly two pieces count as a pair. A bare key, or a segment that splits into
            // three or more pieces, maps to null and loses any text after the key.
            if (param.length == 2) {
                result.put(param[0], param[1]);
            } else {
                // A segment that ends with the delimiter also lands here, because split drops the
                // empty trailing piece.
                result.put(param[0], null);
            }
        }
        return result;
    }

    private static final String TIMESTAMP_ARG_DELIM = decodeObfuscated(737, 1, (byte)0xa7);
}
