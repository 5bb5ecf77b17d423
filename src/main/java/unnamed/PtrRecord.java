package unnamed;

/** PTR record data: the name pointed to. */
public class PtrRecord extends RData {
    private final String domainName;

    public PtrRecord(byte[] bytes, String domainName) {
        super(bytes);
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
