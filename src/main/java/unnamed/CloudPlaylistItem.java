package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** One member of a cloud playlist: the track's signature (s) and its file name (f). */
public class CloudPlaylistItem {
    public String s;
    public String f;

    public CloudPlaylistItem() {
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("s", s);
        if (f != null) map.put("f", f);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudPlaylistItem)) return false;
        CloudPlaylistItem other = (CloudPlaylistItem) o;
        return Objects.equals(s, other.s) && Objects.equals(f, other.f);
    }

    @Override
    public int hashCode() {
        return Objects.hash(s, f);
    }
}
