package unnamed;

/** The data of a DNS resource record, as raw bytes. */
public class RData {
    private final byte[] bytes;

    public RData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
