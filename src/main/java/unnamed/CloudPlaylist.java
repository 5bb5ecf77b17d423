/*
 * Turns a playlist into the key/value map it is stored as. Each item becomes its own map through
 * CloudPlaylistItem.toMap, in list order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A playlist as stored in the cloud (field names are the stored keys). */
public class CloudPlaylist {
    public String name;
    public String owner;
    public Long dateCreated;
    public Long dateModified;
    public Boolean trashed;
    public List<CloudPlaylistItem> items = new ArrayList<>();

    public CloudPlaylist() {
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("owner", owner);
        map.put("dateCreated", dateCreated);
        map.put("dateModified", dateModified);
        // A null trashed leaves the key out rather than storing null; name, owner and the two
        // dates are stored even when null.
        if (trashed != null) map.put("trashed", trashed);
        List<Map<String, Object>> list = new ArrayList<>();
        // A null items list is stored as an empty list, so "items" is always present.
        if (items != null) {
            for (CloudPlaylistItem item : items) list.add(item.toMap());
        }
        map.put("items", list);
        return map;
    }
}
