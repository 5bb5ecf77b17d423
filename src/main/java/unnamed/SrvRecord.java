/*
 * Holds the parsed fields of a DNS SRV record next to its raw bytes, which go to the RData base
 * class. Every field is set once in the constructor and only read after that.
 */
package unnamed;

/** SRV record data: priority, weight, port and target host. */
public class SrvRecord extends RData {
    private final int priority;
    private final int weight;
    private final int port;
    private final String target;

    /**
     * The raw bytes and the parsed values are stored as given. Nothing here checks that they
     * agree.
     */
    public SrvRecord(byte[] bytes, int priority, int weight, int port, String target) {
        super(bytes);
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getTarget() {
        return target;
    }
}
