package unnamed;

/** Reads the media ids that MediaIds builds. */
public final class MediaIdParser {
    private MediaIdParser() {
    }

    /** The category path, e.g. ["__BY_ALBUM__", "12"]; null for a null id. */
    public static String[] parseParts(String mediaId) {
        return mediaId != null ? MediaIds.getHierarchy(mediaId) : null;
    }

    /** The playable item's id; null when the id has none. */
    public static String parseId(String mediaId) {
        return mediaId != null ? MediaIds.leaf(mediaId) : null;
    }
}
