package unnamed;

/**
 * Media ids of the media browser: a category path joined with '/', e.g. "__BY_ALBUM__/12", and
 * for a playable leaf the item id after '|', e.g. "__BY_ALBUM__/12|345".
 */
public final class MediaIds {
    public static final char CATEGORY_SEPARATOR = '/';
    public static final char LEAF_SEPARATOR = '|';

    private MediaIds() {
    }

    /** A browsable id: the category with one parameter, e.g. build("__BY_ALBUM__", "12"). */
    public static String build(String category, String param) {
        return category + CATEGORY_SEPARATOR + param;
    }

    /** The same as build. */
    public static String create(String category, String param) {
        return build(category, param);
    }

    /** A playable id: the category path, then the leaf id, e.g. compose("345", "__BY_ALBUM__", "12"). */
    public static String compose(String leafId, String... hierarchy) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hierarchy.length; i++) {
            if (i > 0) {
                sb.append(CATEGORY_SEPARATOR);
            }
            sb.append(hierarchy[i]);
        }
        if (leafId != null) {
            sb.append(LEAF_SEPARATOR).append(leafId);
        }
        return sb.toString();
    }

    /** The category path of an id, e.g. ["__BY_ALBUM__", "12"]. */
    public static String[] getHierarchy(String mediaId) {
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        String path = pos >= 0 ? mediaId.substring(0, pos) : mediaId;
        if (path.isEmpty()) {
            return new String[0];
        }
        return path.split(String.valueOf(CATEGORY_SEPARATOR));
    }

    /** The category's parameter (second path part), or null when there is none. */
    public static String param(String mediaId) {
        String[] hierarchy = getHierarchy(mediaId);
        return hierarchy.length > 1 ? hierarchy[1] : null;
    }

    /** The leaf id, or null for a browsable id. */
    public static String leaf(String mediaId) {
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaId.substring(pos + 1) : null;
    }
}
