/*
 * Immutable record built by parse, holding the owner name, type, class, unsigned TTL and rdata;
 * the rdata subclass follows the type. The two enums map wire codes to constants.
 */
package unnamed;

/** A resource record of a DNS message. */
public class DnsRecord {
    public enum DnsType {
        A(1), PTR(12), TXT(16), AAAA(28), SRV(33), ANY(255), OTHER(-1);

        public final int value;

        DnsType(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order, so any unlisted code, such as 5, yields OTHER. Codes from
         * parse lie in 0..65535, so OTHER's -1 never matches them.
         */
        public static DnsType of(int value) {
            for (DnsType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return OTHER;
        }
    }

    public enum DnsClass {
        IN(1), ANY(255), OTHER(-1);

        public final int value;

        DnsClass(int value) {
            this.value = value;
        }

        /**
         * Works the same way for classes. parse masks off the top bit before calling, so 0x8001
         * arrives as 1 and maps to IN.
         */
        public static DnsClass of(int value) {
            for (DnsClass c : values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return OTHER;
        }
    }

    private final String name;
    private final DnsType type;
    private final DnsClass dnsClass;
    private final long ttl;
    private final RData data;

    public DnsRecord(String name, DnsType type, DnsClass dnsClass, long ttl, RData data) {
        this.name = name;
        this.type = type;
        this.dnsClass = dnsClass;
        this.ttl = ttl;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public DnsType getType() {
        return type;
    }

    public DnsClass getDnsClass() {
        return dnsClass;
    }

    public long getTtl() {
        return ttl;
    }

    public RData getData() {
        return data;
    }
}
