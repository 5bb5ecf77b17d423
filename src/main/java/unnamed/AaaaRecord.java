package unnamed;

/** AAAA record data: an IPv6 address (16 bytes). */
public class AaaaRecord extends RData {
    public AaaaRecord(byte[] bytes) {
        super(bytes);
    }
}
