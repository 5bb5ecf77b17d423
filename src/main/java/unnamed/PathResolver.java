package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State of an incremental cloud scan: the next page link, the change token for the next scan,
 * the folders seen (id to (name, parent id), or to (full path, null) once resolved), and the
 * items and deleted ids of the last page. getPath builds a folder's path from its parent chain.
 */
public class PathResolver {
    public String nextLink;
    public Object changeToken;
    public HashMap<String, Pair> folders = new HashMap<String, Pair>();
    public ArrayList items = new ArrayList();
    public ArrayList<String> deletedIds = new ArrayList<String>();

    /**
     * The path of folder id relative to the root (no leading slash; "" for the root itself), or
     * null when a folder on the way is unknown. root is the full path the root folder resolves to.
     */
    public String getPath(String id, String root) {
        return getPath(id, root, 0);
    }

    private String getPath(String id, String root, int depth) {
        if (id == null || depth > 256) {
            return null;
        }
        Pair entry = folders.get(id);
        if (entry == null) {
            return null;
        }
        String name = (String) entry.first;
        if (entry.second == null) {
            return name.equals(root) ? "" : name;
        }
        String parent = getPath((String) entry.second, root, depth + 1);
        if (parent == null) {
            return null;
        }
        return parent.length() == 0 ? name : parent + "/" + name;
    }
}
