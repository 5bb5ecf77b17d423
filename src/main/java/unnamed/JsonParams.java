package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Query parameters for a web service request, kept in the order they were put. */
public class JsonParams {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public static JsonParams create() {
        return new JsonParams();
    }

    public JsonParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    public int size() {
        return params.size();
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return params.entrySet();
    }
}
