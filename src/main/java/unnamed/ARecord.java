package unnamed;

/** A record data: an IPv4 address (4 bytes). */
public class ARecord extends RData {
    public ARecord(byte[] bytes) {
        super(bytes);
    }
}
