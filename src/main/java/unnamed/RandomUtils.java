package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stable name-based UUIDs. */
public final class RandomUtils {
    private RandomUtils() {
    }

    /** The same text always gives the same UUID (type 3, from its UTF-8 bytes); null gives null. */
    public static UUID fromString(String text) {
        return text == null ? null : UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
