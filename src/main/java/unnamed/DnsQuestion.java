/*
 * Holds one question's name, type and class, which DnsMessage encodes or fills while parsing.
 * Without setters, a question asks for type ANY in class IN, and its name stays null until set.
 */
package unnamed;

/** A question of a DNS message: name, type and class. */
public class DnsQuestion {
    private String name;
    private DnsRecord.DnsType type = DnsRecord.DnsType.ANY;
    private DnsRecord.DnsClass dnsClass = DnsRecord.DnsClass.IN;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(DnsRecord.DnsType type) {
        this.type = type;
    }

    public DnsRecord.DnsType getType() {
        return type;
    }

    public void setDnsClass(DnsRecord.DnsClass dnsClass) {
        this.dnsClass = dnsClass;
    }

    public DnsRecord.DnsClass getDnsClass() {
        return dnsClass;
    }
}
