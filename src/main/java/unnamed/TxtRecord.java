/*
 * Keeps a TXT record's raw bytes in RData and its key-to-bytes attribute map, which is stored and
 * returned as passed in.
 */
package unnamed;

import java.util.Map;

/** TXT record data: its key=value strings. */
public class TxtRecord extends RData {
    private final Map<String, byte[]> attributes;

    public TxtRecord(byte[] bytes, Map<String, byte[]> attributes) {
        super(bytes);
        this.attributes = attributes;
    }

    public Map<String, byte[]> getAttributes() {
        return attributes;
    }
}
