/*
 * Streams PCM audio to one or more network receivers as ALAC-encoded RTP-style packets. Callers
 * push raw bytes through feedAudio into a byte ring buffer. A playback thread cuts it into
 * 1408-byte chunks, encodes each into a slot of a fixed ring of packets and queues it. A scheduled
 * writer sends one queued packet per frame period to every connected session, encrypting with AES
 * when a session requires it. Two UDP sockets answer resend and timing requests from receivers,
 * and a handler thread applies stop, reset, volume, metadata and progress to all sessions.
 * addSession sets up sockets and keys lazily; startPlayback called before any session exists is
 * deferred until one is added.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.media.ALACEncoder;
import com.valreVel.media.RtspStreamClient;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

public class RaopClient {
    /**
     * Byte table read only through decodeText, which turns a start offset, a length and a seed
     * into a string; log messages, cipher and key-factory names and the RSA key parts in
     * rsaEncrypt are all produced from slices of it, so any edit to the table or to a call's
     * arguments changes those strings.
     */
    private static final byte[] encodedTable = new byte[]
            {99, 114, 16, 1, 19, 1, 97, 117, 18, 6, 101, 113, 96, 126, 96, 4, 20, 113, 102, 6, 21, 6, 97, 119, 105, 10, 110,
                    127, 105, 122, 104, 122, 29, 3, 99, 4, 21, 10, 24, 11, 108, 11, 21, 113, 18, 2, 103, 119, 99, 6, 101, 118, 22,
                    5, 18, 119, 19, 113, 19, 1, 99, 6, 22, 8, 26, 14, 110, 13, 24, 122, 109, 123, 101, 112, 18, 112, 100, 7, 101,
                    6, 99, 116, 16, 112, 18, 0, 20, 7, 19, 113, 20, 2, 22, 117, 101, 5, 16, 15, 17, 117, 23, 119, 97, 2, 18, 5, 23,
                    9, 106, 13, 19, 1, 31, 12, 31, 124, 104, 11, 25, 11, 31, 125, 26, 10, 104, 120, 108, 124, 108, 126, 30, 14, 31,
                    13, 106, 125, 29, 8, 30, 12, 19, 7, 24, 127, 29, 126, 108, 12, 28, 2, 29, 8, 107, 11, 31, 125, 29, 13, 110, 127,
                    104, 127, 24, 6, 99, 114, 99, 4, 18, 112, 111, 120, 29, 2, 96, 127, 97, 119, 105, 125, 105, 10, 25, 15, 109,
                    122, 110, 113, 101, 113, 22, 118, 21, 114, 96, 118, 21, 114, 109, 13, 27, 120, 111, 125, 24, 14, 110, 127, 111,
                    112, 101, 123, 30, 13, 109, 120, 102, 120, 108, 12, 105, 127, 106, 126, 107, 9, 107, 116, 20, 119, 100, 119, 96,
                    115, 96, 0, 19, 4, 96, 4, 23, 8, 28, 11, 110, 122, 108, 123, 107, 127, 96, 0, 98, 115, 102, 115, 96, 116, 22, 5,
                    102, 114, 17, 113, 22, 113, 21, 117, 106, 14, 105, 127, 109, 115, 17, 0, 100, 122, 109, 120, 31, 11, 111, 127,
                    110, 126, 111, 15, 31, 122, 111, 10, 111, 15, 24, 123, 31, 13, 104, 11, 27, 10, 31, 125, 107, 126, 111, 11, 29,
                    127, 107, 8, 111, 122, 108, 9, 26, 122, 26, 122, 25, 125, 107, 123, 27, 5, 103, 113, 111, 8, 106, 8, 107, 121,
                    111, 112, 99, 114, 101, 2, 29, 120, 104, 118, 105, 9, 106, 10, 29, 11, 26, 14, 16, 14, 29, 14, 108, 14, 16, 117,
                    21, 113, 110, 9, 23, 115, 16, 112, 99, 6, 24, 7, 21, 0, 99, 3, 22, 114, 97, 1, 102, 1, 22, 5, 103, 5, 102, 118,
                    105, 119, 19, 112, 18, 112, 16, 5, 22, 9, 22, 6, 16, 5, 102, 2, 23, 116, 100, 4, 20, 3, 22, 7, 19, 119, 19, 3,
                    23, 9, 105, 121, 106, 121, 102, 6, 21, 10, 21, 114, 99, 125, 25, 121, 106, 124, 106, 122, 100, 117, 18, 117,
                    100, 4, 22, 9, 24, 8, 109, 123, 104, 120, 108, 14, 28, 11, 31, 0, 19, 3, 99, 125, 98, 124, 99, 0, 23, 9, 110,
                    126, 107, 120, 107, 15, 109, 115, 100, 119, 104, 121, 103, 115, 96, 3, 21, 117, 16, 14, 31, 12, 25, 11, 30,
                    125, 24, 9, 23, 3, 20, 3, 18, 2, 22, 5, 96, 2, 102, 6, 25, 7, 21, 7, 22, 114, -79, 69, -73, 67, -69, 92, -88,
                    93, -20, 30, -32, 31, -6, 25, -25, 26, -85, 74, -70, 72, -78, 70, -93, 18, -27, 6, -8, 4, -75, 81, -82, 84,
                    -85, 85, -77, 76, -3, 31, -31, 5, -26, 20, -32, 75, -6, -123, -10, -124, -20, -126, -15, -127, -99, -43, -111,
                    -115, -44, -102, -44, -121, -55, -43, -60, -40, -105, -50, -125, -15, -94, -66, -20, -65, -9, -21, -79, -30,
                    -85, -7, -95, -89, -69, 65, -70, 83, -44, 50, -11, 51, -2, 121, -98, 119, -102, 98, -99, 92, -128, 64, -69, 91,
                    -78, 43, -62, 4, -56, 45, -62, 44, -75, 77, -124, 72, -124, 69, -125, 76, 14, 119, 11, 114, 10, 106, 19, 36, 71,
                    57, 67, 61, 68, 52, 3, 100, 18, 102, 26, 104, 11, 38, 17, 35, 6, 105, 94, 108, 73, 38, 84, 13, 89, 1, 82, 0, 69,
                    82, 17, 78, 11, 89, 15, 92, 75, 15, 76, 26, 95, 28, 78, 29, -12, 35, -5, 44, -34, 15, -46, 7, -103, 70, -101,
                    84, -97, 72, -124, 95, -63, 26, -42, 26, -53, 7, 34, 43, 35, 49, 37, 44, 38, 96, 114, 124, 104, 107, 108, 110,
                    40, 61, 47, 40, 60, 46, 45, 47, -21, 17, -28, 30, -63, 61, -51, 53, -122, 103, -111, 110, -104, 106, -118, 124,
                    -49, 57, -40, 57, -59, 36, -56, 25, -52, 29, -53, 20, -116, 64, -112, 90, -121, 94, -126, 26, -47, 29, -60, 14,
                    -62, 31, -61, -24, -17, -23, -11, -17, -24, -20, -92, -72, -72, -94, -81, -90, -86, -30, -17, -11, -17, -24,
                    -14, -127, -27, -127, -8, -100, -86, -37, -88, -54, -88, -41, -81, -34, -24, -120, -15, -117, -24, -109, -32,
                    -72, -53, -75, -57, -66, -58, -87, -108, -3, -120, -25, -97, -29, -102, -89, -33, -84, -43, -83, -44, -6, -8,
                    -5, -30, -3, -1, -2, -77, -86, -81, -80, -72, -76, -67, -16, -8, -5, -14, -6, -13, -85, -50, -81, -54, -88, -61,
                    -17, -105, -13, -115, -28, -119, -31, -51, -92, -58, -82, -57, -81, -123, -110, -127, -106, -122, -97, -63, -53,
                    -35, -47, -54, -43, -49, -111, -118, -122, -118, -101, -105, -17, -93, -2, -82, -8, -31, -84, -3, -74, -22, -78,
                    -17, -10, -86, -31, -86, -4, -73, 77, -13, 64, -23, 80, -27, 81, -27, 90, -29, 77, -73, 25, -84, 25, -88, 72,
                    -78, 38, -92, 55, -99, 31, -116, 10, -119, 15, -100, 26, -35, 95, -54, 95, -41, 66, 78, 16, 89, 22, 85, 23, 85,
                    28, 83, 11, 7, 95, 28, 95, 24, 14, 2, -84, 20, -67, 48, -97, 45, -105, 56, -128, 46, -128, 125, -59, 106, -59,
                    119, -40, 72, -36, 94, -96, 50, -95, 51, -51, 82, -20, 109, -35, 104, -35, 101, -38, 108, 32, 122, 49, 79, 2,
                    73, 1, 81, 28, 72, 87, 13, 64, 13, 93, 16, 22, 36, 7, 41, 1, 102, 82, 112, 89, 122, 29, 63, 10, 63, 23, 34,
                    112, 0, 127, 73, 44, 29, 99, 2, 118, 9, 56, 89, 39, 68, 33, 67, -51, 31, -111, 82, -107, 72, -107, 94, -108,
                    105, -94, 125, -99, 92, -49, 57, -31, 57, -12, 8, -39, 13, -58, 30, -16, 40, -5, 34, -6, 53, -46, 29, -55, 59,
                    -24, 32, -29, 54, -40, 27, -47, 7, -60, 16, -56, 6, -61, 12, -12, 38, -29, 43, -48, 26, -46, 18, -36, 3, 35,
                    20, 48, 20, 51, 3, 97, 86, 122, 92, 123, 75, 124, 80, -39, 80, -59, 93, -127, 19, -128, 8, -44, 78, -35, 84,
                    -58, 94, 117, 24, 127, 1, 121, 26, 49, 78, 42, 78, 46, 31, 52, 59, 37, 48, 44, 52, 55, 123, 114, 108, 114,
                    113, 111, -48, 68, -35, 72, -42, 73, -25, 117, -3, 98, -7, 103, -109, 113, -126, 85, -96, 72, -88, 93, -65, 75,
                    -65, 51, -73, 120, -95, 127, -95, 104, -86, 114, -28, 104, -29, 111, -8, 112, -88, 36, -77, 36, -73, 117, -83,
                    -70, -89, -93, -95, -72, -23, -3, -2, -3, -29, -32, -40, -20, -39, -10, -33, -21, -36, -121, -120, -117, -48,
                    -8, -58, -23, -1, -63, -18, -44, -21, -47, -2, -60, -68, -56, -67, -46, -69, -49, -72, -93, -22, -87, -78, -97,
                    -122, -114, -117, -120, -73, -66, -68, -76, -67, -93, -105, -88, -100, -71, -99, -94, -127, -75, -123, -73,
                    -114, -29, -117, -27, -116, -85, -55, -68, -55, -95, -44, 82, -39, 72, -55, 68, -56, 68, -61, 66, -44, -62, -55,
                    -58, -63, -47, -77, -123, -65, -35, 82, -45, 82, -58, 99, -21, 102, -12, 117, -38, 99, -53, 65, -14, 66, -21,
                    90, -29, 108, -12, 106, -8, 107, -8, 96, -2, 119, 110, 106, 106, 98, 125, 16, 47, 26, 119, -83, 125, -70, 112,
                    -39, 112, -115, 124, -43, 27, -39, 88, -43, 66, -50, 88, -121, -72, -117, -71, -111, -88, -102, -78, 20, -67,
                    23, -95, 1, -96, -40, -27, -49, -27, -46, -8, -30, -14, -5, -12, -32, -49, -29, -49, -27, -53, 117, -54, 103,
                    118, 99, 96, 60, 105, -120, 119, -63, -72, 110, -114, 7};

    /**
     * Used as the log tag, the handler thread name and the wifi lock tag.
     */
    private static final String logTag = decodeText(1067, 14, (byte) -90);
    /**
     * Timestamps and progress values count samples at this rate, not milliseconds.
     */
    static final int sampleRate = 44100;
    static final int channels = 2;
    static final int bitsPerSample = 16;
    /**
     * Samples per packet; the RTP timestamp advances by this much per packet, and 352 stereo
     * 16-bit samples make the 1408-byte chunk the playback loop reads.
     */
    static final int framesPerBuffer = 352;
    /**
     * Number of packet slots kept for resending; at one packet every 352 samples, 250 slots hold
     * about two seconds of audio.
     */
    static final int bufferSize = 250;
    /**
     * Capacity of each packet buffer: a 12-byte header plus the encoder output.
     */
    static final int packetSize = 1428;
    /**
     * Also sets the queue capacity (prefetch + 2), the writer offset used for the SSRC in each
     * slot (8 * prefetch) and the sync period (prefetch * 16 - 2 packets), so changing it affects
     * all three.
     */
    static final int prefetch = 8;

    private final Context context;
    /**
     * Runs the blocking connect and disconnect work of addSession and removeSession off the
     * caller's thread.
     */
    private final ListeningExecutorService executor;

    /**
     * Session commands queued through handler run one at a time on this thread, in the order they
     * were posted.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Message codes understood by messageCallback.
     */
    private static final int ACTION_STOP = 1;
    private static final int ACTION_RESET = 2;
    private static final int ACTION_SET_VOLUME = 3;
    private static final int ACTION_SET_ARTWORK = 4;
    private static final int ACTION_SET_PROGRESS = 5;

    /**
     * Guards playbackThread, startPending and the metadata and position reads in currentProgress;
     * startPlayback, stopPlaybackThread and restartPlayback nest inside it, which works because
     * Java monitors are reentrant.
     */
    private final Object stateLock = new Object();

    /**
     * Not reference counted, so a single release undoes any number of acquires made by repeated
     * starts.
     */
    private final WifiManager.WifiLock wifiLock;
    /**
     * Progress snapshot taken in startPlayback and sent with the artwork message when the playback
     * thread starts.
     */
    private volatile Progress lastProgress = null;
    /**
     * currentProgress reads the duration from this bundle, so setMetadata must run before
     * startPlayback or updatePosition.
     */
    private volatile Bundle metadata = null;
    /**
     * Current playback position in microseconds, set by updatePosition and converted to samples in
     * currentProgress.
     */
    private volatile long playbackStartUs = -1;

    /**
     * Keyed by the id given to addSession; every access locks the map itself.
     */
    private HashMap<String, Session> sessions = new HashMap<String, Session>();

    /**
     * Per-receiver state: the stream client, the feature flags read in addSession, the last volume
     * and liveness tracking.
     */
    static class Session {
        String name;
        RtspStreamClient player;
        /**
         * Refreshed by touch whenever the receiver sends a control or timing packet, or after a
         * reconnect.
         */
        long lastSeen = System.currentTimeMillis();
        /**
         * The three support flags come from tokens in a parameter fetched in addSession.
         */
        boolean supportsMetadata = false;
        boolean supportsArtwork = false;
        boolean supportsProgress = false;
        /**
         * Set once metadata has been sent successfully; ACTION_SET_ARTWORK skips the session while
         * it is true, and setMetadata and reconnects clear it.
         */
        boolean metadataSent = false;
        byte volume = 50;
        /**
         * Set by sendLoop after a particular socket error while the network is unavailable;
         * sendLoop then skips this session.
         */
        boolean failed = false;

        public Session(String name, RtspStreamClient player) {
            this.name = name;
            this.player = player;
        }

        /**
         * A session with no touch for more than six seconds counts as stale; applyToSessions with
         * ready set skips it and playbackLoop reconnects it.
         */
        boolean isStale() {
            return System.currentTimeMillis() - lastSeen > 6000L;
        }

        void touch() {
            lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * One step applied to a session by applyToSessions; anything it throws is caught and logged
     * there.
     */
    private interface SessionAction {
        void apply(Session session) throws Exception;
    }

    /**
     * Runs on handlerThread; returning false for unknown codes lets the Handler pass them on.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_STOP:
                    applyToAllSessions(new SessionAction() {
                        @Override
                        public void apply(Session session) throws IOException {
                            long time = System.currentTimeMillis();
                            // Sends the current sequence and timestamp as the point where sending
                            // stopped.
                            session.player.setSendRange(sequence, timestamp);
                            Log.d(logTag, session.name + decodeText(1123, 13, (byte) 11) + (System.currentTimeMillis() - time) + decodeText(1378, 2, (byte) -116));
                        }
                    }, decodeText(1360, 5, (byte) 124));
                    break;
                case ACTION_RESET:
                    applyToAllSessions(new SessionAction() {
                        @Override
                        public void apply(Session session) throws IOException {
                            long time = System.currentTimeMillis();
                            // Closes the stream session; posted two seconds after playback ends
                            // unless a new playback start removes it first.
                            session.player.disconnect();
                            Log.d(logTag, session.name + decodeText(903, 18, (byte) -38) + (System.currentTimeMillis() - time) + decodeText(1378, 2, (byte) -116));
                        }
                    }, decodeText(1269, 10, (byte) -30));
                    break;
                case ACTION_SET_VOLUME:
                    applyToAllSessions(new SessionAction() {
                        @Override
                        public void apply(Session session) throws IOException {
                            // Uses the level setVolume stored on the session, so only the latest
                            // value is applied however many messages were coalesced.
                            session.player.setVolume(session.volume);
                        }
                    }, decodeText(1297, 9, (byte) -36));
                    break;
                case ACTION_SET_ARTWORK: {
                    // The message carries an array of the metadata Bundle followed by the Progress
                    // snapshot.
                    final Object[] objs = (Object[]) msg.obj;
                    final Bundle bundle = (Bundle) objs[0];
                    final Progress progress = (Progress) objs[1];
                    applyToAllSessions(new SessionAction() {
                        @Override
                        public void apply(Session session) {
                            // metadataSent is set only after metadata succeeds, so a session that
                            // does not support metadata gets progress and artwork again on every
                            // such message.
                            if (session.metadataSent) {
                                return;
                            }
                            if (session.supportsMetadata) {
                                String songName = bundle.getString("android.media.metadata.TITLE");
                                String albumName = bundle.getString("android.media.metadata.ALBUM_TITLE");
                                // The artist shown is read from the album-artist key.
                                String artistName = bundle.getString("android.media.metadata.ALBUM_ARTIST");
                                try {
                                    // Metadata is tagged with the current RTP timestamp so the
                                    // receiver can line it up with the audio.
                                    session.player.sendMetadata(progress.current, songName, artistName, albumName);
                                    session.metadataSent = true;
                                } catch (Exception e) {
                                    Log.e(logTag, decodeText(921, 17, (byte) -25), e);
                                }
                            }
                            if (session.supportsProgress) {
                                try {
                                    session.player.sendTimestamps(progress.start, progress.current, progress.end);
                                } catch (Exception e) {
                                    Log.e(logTag, decodeText(955, 17, (byte) -35), e);
                                }
                            }
                            if (session.supportsArtwork) {
                                InputStream is = null;
                                byte[] art = null;
                                try {
                                    String url = bundle.getString("android.media.metadata.ARTWORK_URI");
                                    // With an empty or missing URI no image is read, and an empty
                                    // byte array is still sent below.
                                    if (!TextUtils.isEmpty(url)) {
                                        final Uri artUri = Uri.parse(url);
                                        // URIs with this one scheme are opened through the
                                        // ContentResolver; any other URI is opened as a
                                        // java.net.URL stream.
                                        if (decodeText(1341, 7, (byte) 92).equals(artUri.getScheme())) {
                                            final ContentResolver resolver = context.getContentResolver();
                                            is = resolver.openInputStream(artUri);
                                        } else {
                                            is = new URL(url).openStream();
                                        }
                                        art = StreamUtils.readAll(is);
                                    }
                                    // An empty array is sent when there is no artwork.
                                    session.player.sendRtpData(progress.current, art != null ? art : new byte[0]);
                                } catch (Exception e) {
                                    Log.e(logTag, decodeText(989, 16, (byte) 63), e);
                                } finally {
                                    // Runs even when the read fails; is may still be null here.
                                    CursorUtils.closeQuietly(is);
                                }
                            }
                        }
                    }, decodeText(1215, 11, (byte) 91));
                    break;
                }
                case ACTION_SET_PROGRESS:
                    final Progress progress = (Progress) msg.obj;
                    applyToAllSessions(new SessionAction() {
                        @Override
                        public void apply(Session session) throws IOException {
                            // Progress goes only to sessions that already got metadata and that
                            // declared progress support.
                            if (session.metadataSent && session.supportsProgress) {
                                session.player.sendTimestamps(progress.start, progress.current, progress.end);
                            }
                        }
                    }, decodeText(1160, 11, (byte) -121));
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * 20 bytes hold a sync packet: a 4-byte header, a 4-byte timestamp, an 8-byte NTP time and a
     * 4-byte timestamp.
     */
    private byte[] syncSendBuf = new byte[20];
    private BitWriter syncWriter = new BitWriter(syncSendBuf);
    private DatagramPacket syncPacket = new DatagramPacket(syncSendBuf, syncSendBuf.length);

    /**
     * Scratch copy for encrypted audio, so ring slots stay unencrypted for later resends.
     */
    private byte[] audioSendBuf = new byte[packetSize];
    private BitWriter audioWriter = new BitWriter(audioSendBuf);
    private DatagramPacket audioPacket = new DatagramPacket(audioSendBuf, audioSendBuf.length);
    /**
     * 352800 bytes is two seconds of 44.1 kHz stereo 16-bit audio (44100 * 2 * 2 * 2).
     */
    private ByteRingBuffer ringBuffer = new ByteRingBuffer(352800);
    /**
     * Hands encoded packets from the playback thread to the writer; its bounded capacity makes the
     * playback thread wait when the writer falls behind.
     */
    private ArrayBlockingQueue<AudioPacket> packetQueue = null;
    /**
     * Slots are reused in a cycle; the array also serves as the lock for ringIndex and the slots'
     * stored sequence numbers.
     */
    private AudioPacket[] packetRing = null;
    /**
     * Index of the next slot the playback thread will fill; handleControl searches backward from
     * it.
     */
    private volatile int ringIndex = 0;
    private DatagramSocket controlSocket = null;
    private DatagramSocket timingSocket = null;
    private Thread timingThread = null;
    private Thread controlThread = null;
    private int controlPort = 0;
    private int timingPort = 0;
    /**
     * 16-bit packet sequence number; sendLoop wraps it from 0xffff to 0.
     */
    private volatile int sequence = 0;
    /**
     * RTP timestamp in samples, advanced by framesPerBuffer per packet sent.
     */
    private volatile long timestamp = 0;
    /**
     * Packets sent since playback started; zero marks the first packet and drives the sync-packet
     * schedule.
     */
    private volatile int frameCount = 0;
    private ALACEncoder encoder = null;
    private Thread playbackThread = null;
    /**
     * Created in startSockets; the key and IV are handed to each client as Base64 text by
     * addSession.
     */
    private Cipher aesCipher = null;
    private String encryptedKey = null;
    private String aesIv = null;
    /**
     * Makes startSockets a no-op until closeSockets clears it.
     */
    private volatile boolean started = false;
    private final Object socketLock = new Object();

    /**
     * One ring slot: the full packet bytes with a 12-byte header followed by encoded audio, and
     * its used length.
     */
    class AudioPacket {
        byte[] data;
        int length;
        /**
         * sendLoop stores the packet's sequence number here; -1 marks a slot being refilled so
         * resend lookups skip it.
         */
        int timestamp;

        AudioPacket() {
            data = new byte[packetSize];
            // The first header byte is fixed; sendLoop rewrites only the bytes after it.
            data[0] = (byte) 0x80;
            length = 0;
            timestamp = -1;
        }
    }

    /**
     * Only the first 8 bytes of a control request are read: a 2-byte header, a sequence field, the
     * first missing number and the count.
     */
    private byte[] controlRecvBuf = new byte[8];
    /**
     * Four extra bytes make room for the resend header in front of a copied packet.
     */
    private byte[] controlSendBuf = new byte[packetSize + 4];
    private BitReader controlReader = new BitReader(controlRecvBuf);
    private BitWriter controlWriter = new BitWriter(controlSendBuf);
    private DatagramPacket controlRecvPacket = new DatagramPacket(controlRecvBuf, controlRecvBuf.length);
    /**
     * One 32-byte buffer is both read and overwritten in place, so the reply goes out through the
     * same packet to the same sender address.
     */
    private byte[] timingRecvBuf = new byte[32];
    private BitReader timingReader = new BitReader(timingRecvBuf);
    private BitWriter timingWriter = new BitWriter(timingRecvBuf);
    private DatagramPacket timingRecvPacket = new DatagramPacket(timingRecvBuf, timingRecvBuf.length);
    /**
     * Set when startPlayback finds no sessions; addSession clears it and starts playback.
     */
    private volatile boolean startPending = false;
    /**
     * When false at the end of the playback loop, no ACTION_STOP is posted; stopPlaybackThread
     * sets it from its argument.
     */
    private volatile boolean keepRunning = true;

    /**
     * Starts the handler thread at once, so stop must be called later to end it.
     */
    public RaopClient(Context context, ListeningExecutorService executor) {
        this.context = context;
        this.executor = executor;
        handlerThread = new HandlerThread(logTag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Produces 64-bit NTP-style timestamps from the system clock for timing replies and sync
     * packets.
     */
    private static class NtpClock {
        static final long ntpEpoch = -2085978496000L;
        /**
         * Fixed at construction; getNtpTime subtracts it from the current time, so the result is
         * ntpEpoch plus the milliseconds since this clock was made.
         */
        private long epochOffset = System.currentTimeMillis() - ntpEpoch;

        // Seconds in the upper 32 bits, fraction of a second in the lower 32 bits.
        long getNtpTime() {
            long elapsedMillis = System.currentTimeMillis() - epochOffset;
            // elapsedMillis / 1000 is integer division, so floor receives a value that is already
            // whole.
            long seconds = (long) Math.floor(elapsedMillis / 1000);
            // The fraction multiplies the leftover milliseconds by 2^32/1000; for 1500 ms, seconds
            // is 1 and 500 * 4294967.296 = 2147483648, which is half of 2^32.
            return (seconds << 32) + (long) Math.floor((elapsedMillis - (seconds * 1000)) * 4.294967296E06);
        }
    }

    private NtpClock ntpClock = new NtpClock();

    /**
     * Runs on controlThread until interrupted, serving one control packet per call.
     */
    private Runnable controlLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeText(702, 22, (byte) 102));
            Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                try {
                    handleControl();
                } catch (SocketException e) {
                    // A SocketException with this message text is expected when closeSockets
                    // closes the socket, so it is not logged; any SocketException ends the loop.
                    if (!e.getMessage().contains(decodeText(1348, 6, (byte) -59))) {
                        Log.e(logTag, decodeText(767, 20, (byte) 104), e);
                    }
                    thread.interrupt();
                } catch (Exception e) {
                    // Other errors are logged and the loop keeps receiving.
                    Log.d(logTag, decodeText(767, 20, (byte) 104), e);
                }
            }
            Log.d(logTag, decodeText(827, 20, (byte) 109));
        }
    };

    /**
     * Blocks for one control packet and answers only resend requests from a known session's
     * feedback address.
     */
    private void handleControl() throws IOException {
        // The resend path points this packet at controlSendBuf, so the receive buffer must be
        // restored before every receive.
        controlRecvPacket.setData(controlRecvBuf);
        controlSocket.receive(controlRecvPacket);

        Session client = null;
        synchronized (sessions) {
            for (Session s : sessions.values()) {
                if (controlRecvPacket.getSocketAddress().equals(s.player.getFeedbackAddress())) {
                    client = s;
                    break;
                }
            }
        }

        if (client == null) {
            // Packets from unknown addresses are dropped without a reply.
            Log.d(logTag, decodeText(512, 45, (byte) -111) + controlRecvPacket.getSocketAddress());
            return;
        }

        client.touch();

        // Resent packets are encrypted only for receivers that require it, because ring slots are
        // stored in plain form.
        boolean rtspAuth = client.player.isAuthRequired();
        controlReader.seek(0);
        int byte0 = controlReader.readByte() & 0xff;
        // Masks off the marker bit so the payload type compares the same with or without it.
        int byte1 = controlReader.readByte() & 0x7f;

        // Resend request: send the buffered packets again.
        if (byte0 == 0x80 && byte1 == 0x55) {
            // Skips the request's own sequence field.
            controlReader.readShort();

            // Despite the name, this is compared with the sequence numbers stored in the ring
            // slots.
            int firstTimestamp = controlReader.readShort() & 0xffff;
            int count = controlReader.readShort() & 0xffff;

            Log.d(logTag, decodeText(1226, 11, (byte) 59) + describe(controlRecvBuf) + decodeText(1037, 15, (byte) -82) + firstTimestamp + decodeText(1333, 8, (byte) -30) + count);
            // The playback thread reassigns slots under the same lock, so slots cannot change
            // while they are searched and copied.
            synchronized (packetRing) {
                int position = ringIndex;
                int foundIndex = -1;
                int foundTime = 0;
                // Walks every slot once, newest first; with 250 slots and ringIndex 3 it visits 3,
                // 2, 1, 0, then 249 down to 4, keeping the oldest match unless the exact first
                // number is found.
                for (int i = position; i > position - packetRing.length; i--) {
                    int index = i >= 0 ? i : packetRing.length + i;
                    AudioPacket packet = packetRing[index];
                    if (packet.timestamp >= firstTimestamp && packet.timestamp < firstTimestamp + count) {
                        foundIndex = index;
                        foundTime = packet.timestamp;
                        if (packet.timestamp == firstTimestamp) {
                            break;
                        }
                    }
                }
                // None of the requested packets is still held, so nothing is sent.
                if (foundIndex == -1) {
                    Log.d(logTag, decodeText(557, 36, (byte) 60) + firstTimestamp + decodeText(1171, 11, (byte) -84) + sequence + decodeText(1381, 1, (byte) 80));
                    return;
                }
                // Shortens the request by the numbers that are no longer held. Example: first 100,
                // count 5, oldest held slot 102 gives actualCount 3, and the loop then walks 3
                // slots from that one, sending those whose stored number lies in [100, 105).
                int actualCount = (count - (foundTime - firstTimestamp));
                for (int i = foundIndex; i < foundIndex + actualCount; i++) {
                    // Wraps indices past the end back to the start of the ring.
                    AudioPacket packet = packetRing[i < packetRing.length ? i : i - packetRing.length];
                    // Slots between matches can hold other numbers after reuse, so each slot is
                    // checked again.
                    if (packet.timestamp >= firstTimestamp && packet.timestamp < firstTimestamp + count) {
                        // Writes a 4-byte resend header in front of the original packet.
                        controlWriter.wrap(controlSendBuf, 0);
                        controlWriter.writeByte(0x80);
                        controlWriter.writeByte(0xd6);
                        controlWriter.writeShort(0);

                        System.arraycopy(packet.data, 0, controlSendBuf, 4, packet.length);
                        if (rtspAuth) {
                            encryptInPlace(controlSendBuf, 4, packet.length);
                        }
                        // The packet still holds the requester's address from receive, so the
                        // resend goes back to it.
                        controlRecvPacket.setData(controlSendBuf, 0, packet.length + 4);

                        controlSocket.send(controlRecvPacket);
                        Log.d(logTag, decodeText(1204, 11, (byte) 123) + packet.timestamp);
                    }
                }
            }
        }
    }

    /**
     * Runs on timingThread until interrupted, answering one timing request per call.
     */
    private Runnable timingLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeText(746, 21, (byte) -72));
            Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                try {
                    handleTiming();
                } catch (SocketException e) {
                    if (!e.getMessage().contains(decodeText(1348, 6, (byte) -59))) {
                        Log.e(logTag, decodeText(866, 19, (byte) 126), e);
                    }
                    thread.interrupt();
                } catch (Exception e) {
                    // After an interrupt, errors from the closed socket are expected and not
                    // logged.
                    if (!thread.isInterrupted()) {
                        Log.e(logTag, decodeText(866, 19, (byte) 126), e);
                    }
                }
            }
            Log.d(logTag, decodeText(847, 19, (byte) 12));
        }
    };

    /**
     * Blocks for one timing packet, refreshes the matching session and answers timing requests in
     * place.
     */
    private void handleTiming() throws IOException {
        timingSocket.receive(timingRecvPacket);
        timingReader.seek(0);
        int byte1 = timingReader.readByte() & 0xff;
        int byte2 = timingReader.readByte() & 0x7f;
        // Timing request: answer in place with the reference time and our clock.
        if (byte1 == 0x80 && byte2 == 0x52) {
            synchronized (sessions) {
                for (Session s : sessions.values()) {
                    SocketAddress client = timingRecvPacket.getSocketAddress();
                    InetSocketAddress rtcpAddr = s.player.getRtcpAddress();
                    // Matches by exact address or, failing that, by IP alone, since the request
                    // may come from a port other than the one recorded.
                    if (client.equals(rtcpAddr)
                            || (rtcpAddr != null && client instanceof InetSocketAddress
                            && ((InetSocketAddress) client).getAddress().equals(rtcpAddr.getAddress()))) {
                        s.touch();
                        break;
                    }
                }
            }
            // Skips the earlier request fields; the value then read becomes the reference time
            // echoed in the reply.
            timingReader.readShort();
            timingReader.skip();
            timingReader.readInt();
            timingReader.readInt();
            long reftime = timingReader.readInt();

            // The reply overwrites the request: an 8-byte header, then the echoed reference time
            // and the local NTP time as both receive and send time, 32 bytes in all.
            timingWriter.reset(0);
            timingWriter.writeByte(0x80);
            timingWriter.writeByte(0xd3);
            timingWriter.writeByte(0);
            timingWriter.writeByte(7);
            timingWriter.writeByte(0);
            timingWriter.writeByte(0);
            timingWriter.writeByte(0);
            timingWriter.writeByte(0);

            timingWriter.writeLong(reftime);
            long now = ntpClock.getNtpTime();
            timingWriter.writeLong(now);
            timingWriter.writeLong(now);

            // timingRecvPacket keeps the sender's address, so the reply returns to the requester.
            timingSocket.send(timingRecvPacket);
        } else {
            Log.d(logTag, String.format(decodeText(628, 30, (byte) 23), byte1, byte2));
        }
    }

    /**
     * Sends a 20-byte sync packet pairing the current NTP time with RTP timestamps to every ready
     * session.
     */
    private void sendSyncPacket(boolean isFirst) {
        syncWriter.reset(0);
        // The first packet of a playback run uses a different first byte so the receiver can tell
        // a fresh start.
        syncWriter.writeByte(isFirst ? 0x90 : 0x80);
        syncWriter.writeByte(0xd4);
        syncWriter.writeByte(0);
        syncWriter.writeByte(7);
        // 88200 samples is two seconds at 44.1 kHz, the timestamp written ahead of the NTP time.
        syncWriter.writeInt(timestamp - 88200L);
        syncWriter.writeLong(ntpClock.getNtpTime());
        syncWriter.writeInt(timestamp);

        applyToSessions(new SessionAction() {
            @Override
            public void apply(Session session) throws IOException {
                syncPacket.setSocketAddress(session.player.getFeedbackAddress());
                controlSocket.send(syncPacket);
            }
        }, true, false, decodeText(1081, 14, (byte) -85));
    }

    /**
     * Does nothing once started; otherwise it creates the AES key, IV and RSA-wrapped key, random
     * sequence, timestamp and SSRC, the packet ring, queue and encoder, then binds both UDP
     * sockets and starts their threads.
     */
    private void startSockets() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (socketLock) {
            if (started)
                return;

            final SecureRandom random = new SecureRandom();
            byte[] aesKey = new byte[16];
            byte[] aesIV = new byte[16];
            random.nextBytes(aesKey);
            random.nextBytes(aesIV);
            aesCipher = Cipher.getInstance(decodeText(972, 17, (byte) -47));
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, decodeText(1373, 3, (byte) 80)), new IvParameterSpec(aesIV));

            // Both values are Base64 without line breaks or padding, ready for addSession to give
            // each client.
            encryptedKey = Base64.encodeToString(rsaEncrypt(aesKey), Base64.NO_WRAP | Base64.NO_PADDING);
            aesIv = Base64.encodeToString(aesIV, Base64.NO_WRAP | Base64.NO_PADDING);

            frameCount = 0;
            // Random starting sequence in [0, 0xffff) and a random 32-bit starting timestamp.
            sequence = random.nextInt(0xffff);
            timestamp = BytesCipher.nextLong(random, 0xffffffffL);

            BitWriter bitWriter = new BitWriter(null);
            // One SSRC is written into every slot's header once, since sendLoop never rewrites
            // those bytes.
            final long ssrc = BytesCipher.nextLong(random, 0xffffffffL);

            packetRing = new AudioPacket[bufferSize];
            for (int c = 0; c < packetRing.length; c++) {
                AudioPacket packet = new AudioPacket();
                bitWriter.wrap(packet.data, 8 * prefetch);
                bitWriter.writeInt(ssrc);
                packetRing[c] = packet;
            }
            ringIndex = 0;

            // Capacity prefetch + 2 is 10 packets, about 80 ms of audio.
            packetQueue = new ArrayBlockingQueue<AudioPacket>(prefetch + 2);

            encoder = new ALACEncoder();
            encoder.configure(sampleRate, channels, bitsPerSample, framesPerBuffer);

            // Tries ports from 6001 upward until a bind succeeds or 65000 is reached.
            int port = 6001;
            do {
                try {
                    controlSocket = new DatagramSocket(port);
                } catch (Exception e) {
                    port++;
                }
            } while (controlSocket == null && port < 65000);
            // Timing port search starts one above the bound control port.
            port++;
            do {
                try {
                    timingSocket = new DatagramSocket(port);
                } catch (Exception e) {
                    port++;
                }
            } while (timingSocket == null && port < 65000);
            // Both sockets are required; failure leaves started false.
            if (controlSocket == null || timingSocket == null) {
                throw new IllegalStateException(decodeText(1021, 16, (byte) 17));
            }
            // Actual bound ports, sent to each client by addSession.
            controlPort = ((InetSocketAddress) controlSocket.getLocalSocketAddress()).getPort();
            timingPort = ((InetSocketAddress) timingSocket.getLocalSocketAddress()).getPort();
            controlThread = new Thread(controlLoop);
            controlThread.start();
            timingThread = new Thread(timingLoop);
            timingThread.start();
            started = true;
        }
    }


    /**
     * Closes each socket before joining its thread, because receive only returns once the socket
     * closes; joining first would wait forever.
     */
    private void closeSockets() {
        synchronized (socketLock) {
            if (controlSocket != null) {
                controlSocket.close();
            }
            try {
                if (controlThread != null) {
                    controlThread.join();
                }
            } catch (InterruptedException e) {
                Log.e(logTag, decodeText(1259, 10, (byte) 7), e);
            } finally {
                controlSocket = null;
                controlThread = null;
            }

            if (timingSocket != null) {
                timingSocket.close();
            }
            try {
                if (timingThread != null) {
                    timingThread.join();
                }
            } catch (InterruptedException e) {
                Log.e(logTag, decodeText(1259, 10, (byte) 7), e);
            } finally {
                timingSocket = null;
                timingThread = null;
            }

            // Nulling the ring, queue and keys means the next startSockets builds a fresh setup,
            // including a new AES key.
            packetRing = null;
            packetQueue = null;

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            encryptedKey = null;
            aesIv = null;
            aesCipher = null;
            started = false;
        }
    }


    /**
     * Start, current and end positions, all in RTP timestamp samples.
     */
    static class Progress {
        Progress(long start, long current, long end) {
            this.start = start;
            this.current = current;
            this.end = end;
        }

        long start;
        long current;
        long end;
    }

    /**
     * Maps the media position onto the RTP clock: for duration 180000 ms, position 2000000 us and
     * timestamp 1000000, start is 1000000 - 88200 = 911800 and end is 911800 + 7938000 = 8849800.
     */
    private Progress currentProgress() {
        final long itemDuration, time, startTime, endTime;
        synchronized (stateLock) {
            long duration = metadata.getLong("android.media.metadata.DURATION");
            itemDuration = (long) ((duration / 1000.0) * sampleRate);
            time = timestamp;
            startTime = time - ((long) ((playbackStartUs / 1000000.0) * sampleRate));
            endTime = startTime + itemDuration;
        }
        return new Progress(startTime, time, endTime);
    }

    /**
     * Runs once per frame period on the writer thread, sending at most one queued packet.
     */
    private Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            AudioPacket packet = packetQueue.poll();
            // With nothing queued it wakes anything waiting on the queue's monitor and returns
            // without advancing sequence, timestamp or frameCount.
            if (packet == null) {
                Log.d(logTag, decodeText(1095, 14, (byte) 66));
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
                return;
            }

            try {
                // Sends a sync packet on the first packet and then every 126 packets, about once a
                // second (126 * 352 = 44352 samples).
                if (frameCount % (prefetch * 16 - 2) == 0) {
                    sendSyncPacket(frameCount == 0);
                }
                // Fills header bytes 1 to 7: marker and payload byte, sequence and timestamp,
                // after the fixed first byte.
                audioWriter.wrap(packet.data, 8);
                byte first = (byte) (frameCount == 0 ? 0xe0 : 0x60);
                audioWriter.writeByte(first);
                audioWriter.writeShort(sequence);
                audioWriter.writeInt(timestamp);

                // Records the sequence number so handleControl can find this slot for resends.
                packet.timestamp = sequence;

                boolean encryptNeeded = false;
                boolean encrypted = false;
                for (Session client : getSessionsArray()) {
                    if (client.player.isConnected2() && !client.failed) {
                        // Encryption is done at most once per packet and the encrypted copy is
                        // shared by every session that needs it.
                        encryptNeeded = client.player.isAuthRequired();
                        if (encryptNeeded) {
                            if (!encrypted) {
                                System.arraycopy(packet.data, 0, audioSendBuf, 0, packet.length);
                                encryptInPlace(audioSendBuf, 0, packet.length);
                                encrypted = true;
                            }
                            audioPacket.setData(audioSendBuf, 0, packet.length);
                        } else {
                            audioPacket.setData(packet.data, 0, packet.length);
                        }
                        try {
                            client.player.sendPacket(audioPacket);
                        } catch (SocketException e) {
                            Log.e(logTag, decodeText(1005, 16, (byte) 71), e);
                            // Marks the session failed only when the error text matches and the
                            // network is also down; other send errors are only logged.
                            if (e.getMessage().contains(decodeText(1248, 11, (byte) 113))
                                    && !ArtworkSupport.isNetworkAvailable(context)) {
                                client.failed = true;
                            }
                        }
                    }

                }
                // Keeps the sequence within 16 bits.
                if (sequence == 0xffff) {
                    sequence = 0;
                } else {
                    sequence++;
                }
                timestamp = timestamp + framesPerBuffer;
                frameCount++;
            } catch (Exception e) {
                Log.e(logTag, decodeText(885, 18, (byte) 57), e);
            }
        }
    };

    /**
     * Runs on playbackThread: reconnects sessions, starts the writer and keep-alive executors,
     * then encodes audio until interrupted and tears both down.
     */
    private Runnable playbackLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeText(658, 22, (byte) 55));
            // Drops the delayed reset left by the previous run so it cannot disconnect sessions
            // reconnected here, along with stale artwork messages.
            handler.removeMessages(ACTION_RESET);
            handler.removeMessages(ACTION_SET_ARTWORK);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // ready is false so every session is examined, and sessions that are disconnected or
            // stale are reconnected at the current sequence and timestamp.
            applyToSessions(new SessionAction() {
                @Override
                public void apply(Session client) throws Exception {
                    if (!client.player.isConnected2() || client.isStale()) {
                        if (client.player.isSessionOpen()) {
                            try {
                                client.player.disconnect();
                            } catch (Exception ignore) {
                            }
                        }
                        long time = System.currentTimeMillis();
                        client.player.setTimeout(10000);
                        client.player.prepareConnection();
                        client.player.connect(sequence, timestamp);
                        Log.d(logTag, client.name + decodeText(938, 17, (byte) 44) + (System.currentTimeMillis() - time) + decodeText(1378, 2, (byte) -116));

                        client.touch();
                        // Forces metadata to be resent after a reconnect.
                        client.metadataSent = false;
                    }
                }
            }, false, true, decodeText(1306, 9, (byte) -3));
            handler.sendMessage(
                    handler.obtainMessage(ACTION_SET_ARTWORK, new Object[]{metadata, lastProgress}));

            // One ALAC frame of 352 samples at 44.1 kHz
            long frameNanos = 7981859L;
            // A single writer thread at audio priority keeps packets in order.
            ScheduledThreadPoolExecutor writer = new ScheduledThreadPoolExecutor(1,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(final Runnable runnable) {
                            final Runnable thread = new Runnable() {
                                @Override
                                public void run() {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                                    runnable.run();
                                }
                            };
                            return new Thread(null, thread, decodeText(1237, 11, (byte) 108));
                        }
                    });
            // Fixed-rate scheduling keeps the average send rate at one packet per 352 samples even
            // when a run is late.
            writer.scheduleAtFixedRate(sendLoop, frameNanos, frameNanos, TimeUnit.NANOSECONDS);

            // Separate thread sends keep-alives every KEEPALIVE_SLEEP seconds to sessions that are
            // still open.
            ScheduledThreadPoolExecutor keepAlive = new ScheduledThreadPoolExecutor(1,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(final Runnable runnable) {
                            Thread thread = new Thread(null, runnable, decodeText(1052, 15, (byte) -67));
                            thread.setPriority(Thread.NORM_PRIORITY);
                            return thread;
                        }
                    });
            keepAlive.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    applyToSessions(new SessionAction() {
                        @Override
                        public void apply(Session client) throws IOException {
                            if (client.player.isSessionOpen()) {
                                client.player.sendKeepAlive();
                            }
                        }
                    }, false, true, decodeText(1288, 9, (byte) -28));
                }
            }, KEEPALIVE_SLEEP, KEEPALIVE_SLEEP, TimeUnit.SECONDS);

            Thread playbackThread = Thread.currentThread();

            // 1408 bytes is one 352-sample stereo 16-bit frame, the encoder's input size.
            byte[] buffer = new byte[1408];
            while (!playbackThread.isInterrupted()) {
                // Waits on the ring buffer until a whole chunk is available; an interrupt breaks
                // out.
                while (!playbackThread.isInterrupted() && ringBuffer.getAvailable() < buffer.length
                        && ringBuffer.awaitData(buffer.length)) ;
                if (playbackThread.isInterrupted()) {
                    break;
                }

                ringBuffer.read(buffer, 0, buffer.length);
                AudioPacket encodeChunk;

                // Claims the next slot and sets it to -1 before encoding so resend lookups ignore
                // its old contents.
                synchronized (packetRing) {
                    encodeChunk = packetRing[ringIndex];
                    ringIndex = (ringIndex + 1) % packetRing.length;
                    encodeChunk.timestamp = -1;
                }

                // Encoded audio starts after the 12-byte header.
                int encodedLength = encoder.encode(buffer, encodeChunk.data, 12);
                encodeChunk.length = 12 + encodedLength;

                try {
                    // Blocks while the queue is full, pacing encoding to the writer; an interrupt
                    // here sets the flag again so the loop ends.
                    packetQueue.put(encodeChunk);
                } catch (InterruptedException e) {
                    playbackThread.interrupt();
                }
            }

            // Unsent packets are dropped when playback stops.
            packetQueue.clear();

            writer.shutdown();
            keepAlive.shutdown();

            // Clears the interrupt flag so awaitTermination waits instead of throwing at once.
            Thread.interrupted();
            try {
                // Gives the writer at most one frame period to finish a send in progress.
                writer.awaitTermination(frameNanos, TimeUnit.NANOSECONDS);
            } catch (InterruptedException es) {
            }

            // The next run starts with first-packet markers and an immediate sync.
            frameCount = 0;

            // ACTION_STOP goes out only when stopping with reset; the reset always follows two
            // seconds later unless a new run removes it.
            if (keepRunning) {
                handler.sendEmptyMessage(ACTION_STOP);
            }
            handler.sendEmptyMessageDelayed(ACTION_RESET, 2000L);

            Log.d(logTag, decodeText(807, 20, (byte) 29));
        }
    };

    /**
     * Accepts all of buf or none of it: with too little free space it returns 0 and leaves buf's
     * position unchanged, so the caller must retry later.
     */
    public int feedAudio(ByteBuffer buf) {
        if (!buf.hasRemaining()) return 0;

        int inputSize = buf.remaining();

        if (ringBuffer.getFreeSpace() < inputSize) {
            return 0;
        }
        byte[] inputArray = new byte[inputSize];
        buf.get(inputArray);
        ringBuffer.write(inputArray, 0, inputSize);
        return inputSize;
    }

    /**
     * True once at least one encoder chunk is buffered.
     */
    public boolean hasBufferedAudio() {
        return ringBuffer.getAvailable() >= 1408;
    }

    /**
     * Starts the playback thread once; with no sessions it only records startPending, and
     * addSession starts playback later.
     */
    public void startPlayback() {
        synchronized (stateLock) {
            if (playbackThread == null) {
                synchronized (sessions) {
                    if (sessions.size() == 0) {
                        startPending = true;
                        return;
                    }
                }

                try {
                    wifiLock.acquire();
                } catch (Exception e) {
                    Log.e(logTag, decodeText(680, 22, (byte) -66), e);
                }
                keepRunning = true;
                // Needs metadata to be set, because currentProgress reads the duration from it.
                lastProgress = currentProgress();
                playbackThread = new Thread(playbackLoop, decodeText(1148, 12, (byte) -6));
                playbackThread.start();
            }
        }
    }

    public void stopPlayback() {
        stopPlaybackThread(true);
    }

    /**
     * Interrupts and joins the playback thread while holding stateLock, so the call blocks until
     * the loop has shut down its executors.
     */
    public void stopPlaybackThread(boolean reset) {
        synchronized (stateLock) {
            if (playbackThread != null) {
                keepRunning = reset;
                long time = System.currentTimeMillis();
                playbackThread.interrupt();
                try {
                    playbackThread.join();
                } catch (InterruptedException e) {
                    Log.e(logTag, decodeText(1259, 10, (byte) 7), e);
                }
                Log.d(logTag, decodeText(1182, 11, (byte) -8) + (System.currentTimeMillis() - time));
                playbackThread = null;
                try {
                    wifiLock.release();
                } catch (Exception e) {
                    Log.e(logTag, decodeText(724, 22, (byte) -109), e);
                }
            }
        }
    }

    /**
     * Always clears buffered audio, but restarts the thread only if it was running.
     */
    public void restartPlayback() {
        synchronized (stateLock) {
            ringBuffer.clear();
            if (playbackThread != null) {
                stopPlayback();
                startPlayback();
            }
        }
    }

    /**
     * Frequent updates send only progress; others resend metadata, progress and artwork. Removing
     * queued messages first leaves at most one pending update of each kind.
     */
    public void updatePosition(long us, boolean frequent) {
        synchronized (stateLock) {
            playbackStartUs = us;
            if (frequent) {
                handler.removeMessages(ACTION_SET_PROGRESS);
                handler.sendMessage(
                        handler.obtainMessage(ACTION_SET_PROGRESS, 0, 0, currentProgress()));
            } else {
                handler.removeMessages(ACTION_SET_ARTWORK);
                handler.sendMessage(
                        handler.obtainMessage(ACTION_SET_ARTWORK, new Object[]{metadata, currentProgress()}));
            }
        }
    }

    /**
     * Clearing metadataSent makes the next artwork message resend metadata to every session.
     */
    public void setMetadata(Bundle bundle) {
        synchronized (stateLock) {
            metadata = bundle;
            for (Session session : getSessionsArray()) {
                session.metadataSent = false;
            }
        }
    }

    /**
     * Returns 0 for an unknown id.
     */
    public byte getVolume(String id) {
        synchronized (sessions) {
            Session client = sessions.get(id);
            return client != null ? client.volume : 0;
        }
    }

    /**
     * Stores the same level on every session; the byte cast keeps only the low 8 bits, so values
     * outside -128 to 127 change.
     */
    public void setVolume(int level) {
        for (Session client : getSessionsArray()) {
            client.volume = (byte) level;
        }
        handler.removeMessages(ACTION_SET_VOLUME);
        handler.sendEmptyMessage(ACTION_SET_VOLUME);
    }

    /**
     * Builds an RSA public key from a hex modulus and a decimal exponent and encrypts the given
     * bytes with it in one block.
     */
    private byte[] rsaEncrypt(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final BigInteger modulus = new BigInteger(decodeText(0, 512, (byte) 0x26), 16);
        final BigInteger exponent = new BigInteger(decodeText(1365, 5, (byte) 0x19));
        KeyFactory keyFactory = KeyFactory.getInstance(decodeText(1370, 3, (byte) 0xEC));
        PublicKey key = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher cipher = Cipher.getInstance(decodeText(593, 35, (byte) 0xA8));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(bytes);
    }

    // Encrypts the whole blocks after the 12-byte header; the tail stays plain.
    private void encryptInPlace(byte[] data, int offset, int length) {
        // For length 1000 the payload is 988 bytes, 988 % 16 = 12, so 976 bytes are encrypted and
        // the last 12 stay as they were.
        final int payloadLength = length - 12;
        final int encryptedLength = payloadLength - payloadLength % AES_BLOCKSIZE;
        try {
            // The writer and control threads share the cipher; doFinal returns it to its
            // initialized state, so every packet is encrypted from the same IV.
            synchronized (aesCipher) {
                aesCipher.doFinal(data, offset + 12, encryptedLength, data, offset + 12);
            }
        } catch (Exception e) {
            Log.e(logTag, decodeText(1136, 12, (byte) 0x6C), e);
        }
    }

    /**
     * Copies the sessions so callers can iterate and do network work without holding the map's
     * lock.
     */
    private Session[] getSessionsArray() {
        synchronized (sessions) {
            return sessions.values().toArray(new Session[0]);
        }
    }

    /**
     * Applies the action only to connected, fresh sessions while holding each session's lock.
     */
    private void applyToAllSessions(final SessionAction action, final String errorMessage) {
        applyToSessions(action, true, true, errorMessage);
    }

    /**
     * ready skips disconnected or stale sessions; sync holds the session's monitor during the
     * action. Each session's errors are logged and do not stop the rest.
     */
    private void applyToSessions(final SessionAction action, final boolean ready, final boolean sync,
                                 final String errorMessage) {
        final SessionAction wrapper = new SessionAction() {
            @Override
            public void apply(Session client) {
                if (ready && (!client.player.isConnected2() || client.isStale())) {
                    return;
                }
                try {
                    action.apply(client);
                } catch (Exception e) {
                    Log.e(logTag, errorMessage + decodeText(1354, 6, (byte) 88), e);
                }
            }
        };
        for (Session session : getSessionsArray()) {
            try {
                if (sync) {
                    synchronized (session) {
                        wrapper.apply(session);
                    }
                } else {
                    wrapper.apply(session);
                }
            } catch (Exception e) {
                // Catches errors thrown by the readiness checks, which run outside the inner try.
                Log.e(logTag, errorMessage + decodeText(1354, 6, (byte) 88), e);
            }
        }
    }

    /**
     * Runs on the executor: sets up sockets and keys if needed, gives the client its credentials
     * and ports, connects at the current stream position, records the session's features and
     * starts any deferred playback.
     */
    public ListenableFuture<Void> addSession(final String id, final RtspStreamClient client) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                startSockets();
                client.setCredentials(encryptedKey, aesIv);
                client.setClientPorts(controlPort, timingPort);
                try {
                    client.connect(sequence, timestamp);
                } catch (Exception e) {
                    // On a failed connect the client is disconnected, and sockets close again if
                    // no session remains, before the error is rethrown through the future.
                    try {
                        client.disconnect();
                    } catch (Exception ignore) {
                    }
                    synchronized (sessions) {
                        if (sessions.size() == 0) {
                            closeSockets();
                        }
                    }
                    throw e;
                }

                Session session = new Session(id, client);
                try {
                    // A failed volume query is logged and the session keeps the default of 50.
                    session.volume = client.getVolume();
                } catch (Exception e) {
                    Log.e(logTag, decodeText(787, 20, (byte) 22), e);
                }

                // The parameter's value is split into tokens, and the presence of each of three
                // one-character tokens sets one support flag.
                String xftValue = client.getParameter(decodeText(1376, 2, (byte) 49));
                if (xftValue != null) {
                    final List<String> parameters = Arrays.asList(xftValue.split(decodeText(1380, 1, (byte) -102)));
                    session.supportsMetadata = parameters.contains(decodeText(1384, 1, (byte) -71));
                    session.supportsArtwork = parameters.contains(decodeText(1383, 1, (byte) -47));
                    session.supportsProgress = parameters.contains(decodeText(1382, 1, (byte) -28));
                }
                synchronized (sessions) {
                    sessions.put(id, session);
                }

                synchronized (stateLock) {
                    if (startPending) {
                        startPending = false;
                        startPlayback();
                    }
                }

                return null;
            }
        });
    }

    /**
     * Removes the session at once and throws IllegalStateException for an unknown id; the network
     * shutdown runs later on the executor.
     */
    public ListenableFuture<Void> removeSession(final String id) {
        synchronized (sessions) {
            final Session session = sessions.remove(id);
            if (session == null) {
                throw new IllegalStateException(decodeText(1109, 14, (byte) -4));
            }
            return executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    if (session.player.isSessionOpen()) {
                        // Live sessions are told where sending stopped before the disconnect;
                        // failure there is logged and the disconnect still happens.
                        if (session.player.isConnected2() && !session.isStale()) {
                            try {
                                long time = System.currentTimeMillis();
                                session.player.setSendRange(sequence, timestamp);
                                Log.d(logTag, session.name + decodeText(1123, 13, (byte) 11) + (System.currentTimeMillis() - time) + decodeText(1378, 2, (byte) -116));
                            } catch (Exception e) {
                                Log.e(logTag, decodeText(1193, 11, (byte) 113), e);
                            }
                        }
                        long time = System.currentTimeMillis();
                        session.player.disconnect();
                        Log.d(logTag, id + decodeText(903, 18, (byte) -38) + (System.currentTimeMillis() - time) + decodeText(1378, 2, (byte) -116));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Stops playback before closing sockets, because closeSockets nulls the packet ring and queue
     * the playback thread uses; removeSession futures are not awaited.
     */
    public void stop() {
        synchronized (sessions) {
            for (String name : new ArrayList<String>(sessions.keySet())) {
                removeSession(name);
            }
        }
        stopPlayback();
        closeSockets();
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    // Always returns an empty string.
    private static String describe(byte[] bytes) {
        return "";
    }

    /**
     * Builds each output byte from the end backward as the table byte XOR the previous table byte
     * XOR seed, or table byte XOR seed at index 0; the bytes become a String in the platform
     * default charset.
     */
    private static String decodeText(final int start, final int length, final byte seed) {
        final byte[] buf = new byte[length];
        int si = start + length - 1;
        for (int i = length - 1; i >= 0; i--, si--) {
            int j = si;
            buf[i] = (byte) (encodedTable[j] ^ (si > 0 ? (encodedTable[j - 1] ^ seed) : seed));
        }
        return new String(buf);
    }

    /**
     * Seconds between keep-alives, also used as the first delay.
     */
    private final static int KEEPALIVE_SLEEP = 25;
    /**
     * encryptInPlace encrypts only whole blocks of this size.
     */
    private static final int AES_BLOCKSIZE = 16;
}
