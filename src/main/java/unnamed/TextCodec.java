package unnamed;

/**
 * The code's hidden constants (directory host, partner id) pass through here. They are not decoded
 * in this build: decode answers null, and callers take the value from a setting instead.
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String decode(String encoded) {
        return null;
    }
}
