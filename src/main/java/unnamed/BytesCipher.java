package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Ids from strings and bytes: the 32-character lower-case hex MD5 digest of the data (strings as
 * UTF-8). It hides nothing; it only turns a value into a fixed-length key (song signatures,
 * artwork keys, document ids). Also a bounded random long.
 */
public final class BytesCipher {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private BytesCipher() {
    }

    /** The hex MD5 digest of the bytes, e.g. an artwork key or a song signature. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hex MD5 digest of the string's UTF-8 bytes. */
    public static String encode(String value) {
        return value == null ? null : encode(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Same as {@link #encode(byte[])}. */
    public static String hashBytes(byte[] data) {
        return encode(data);
    }

    /** Same as {@link #encode(String)}. */
    public static String hashString(String value) {
        return encode(value);
    }

    /** Same as {@link #encode(String)}. */
    public static String hash(String value) {
        return encode(value);
    }

    /**
     * The code's encrypted constants are not decoded in this build: this always throws, and the
     * callers fall back to (or are given) the values of their settings.
     */
    public static byte[] decrypt(byte[] key, byte[] data) {
        throw new UnsupportedOperationException("encrypted constants are not decoded in this build");
    }

    /** A uniformly distributed long in [0, bound). */
    public static long nextLong(Random random, long bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }
        long bits;
        long value;
        do {
            bits = random.nextLong() >>> 1;
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0L);
        return value;
    }
}
