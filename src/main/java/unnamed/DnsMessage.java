/*
 * Encodes DNS queries and decodes DNS responses in RFC 1035 wire format. parse reads the header
 * counts, then the questions, then the answer, authority and additional sections, all through one
 * shared ByteBuffer, so each step starts where the last one stopped. readName resolves compression
 * pointers against the whole packet array, which is why that array is passed alongside the buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DNS message in wire format (RFC 1035), as used by multicast DNS: header, questions, answers,
 * authority and additional records. Names are written without compression and read with it;
 * names carry no trailing dot.
 */
public class DnsMessage {
    private int id;
    private int flags;
    /**
     * Sections start empty, so a message built without parse encodes zero questions and the
     * getters never return null.
     */
    private DnsQuestion[] questions = new DnsQuestion[0];
    private DnsRecord[] answers = new DnsRecord[0];
    private DnsRecord[] authorityRecords = new DnsRecord[0];
    private DnsRecord[] additionalRecords = new DnsRecord[0];

    public void setId(int id) {
        // Only the low 16 bits fit the header field, so 70000 is stored as 4464.
        this.id = id & 0xffff;
    }

    public int getId() {
        return id;
    }

    public void setQuestions(DnsQuestion[] questions) {
        this.questions = questions;
    }

    public DnsQuestion[] getQuestions() {
        return questions;
    }

    public DnsRecord[] getAnswers() {
        return answers;
    }

    public DnsRecord[] getAdditionalRecords() {
        return additionalRecords;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is id, flags and four section counts, each a 16-bit big-endian value; only
        // questions are encoded, so the other three counts are zero.
        writeShort(out, id);
        writeShort(out, flags);
        writeShort(out, questions.length);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        for (DnsQuestion q : questions) {
            writeName(out, q.getName());
            writeShort(out, q.getType().value);
            writeShort(out, q.getDnsClass().value);
        }
        return out.toByteArray();
    }

    public static DnsMessage parse(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        DnsMessage msg = new DnsMessage();
        msg.id = in.getShort() & 0xffff;
        msg.flags = in.getShort() & 0xffff;
        int qd = in.getShort() & 0xffff;
        int an = in.getShort() & 0xffff;
        int ns = in.getShort() & 0xffff;
        int ar = in.getShort() & 0xffff;
        msg.questions = new DnsQuestion[qd];
        for (int i = 0; i < qd; i++) {
            DnsQuestion q = new DnsQuestion();
            q.setName(readName(data, in));
            q.setType(DnsRecord.DnsType.of(in.getShort() & 0xffff));
            // The class's top bit is masked away because mDNS uses it as the unicast-response
            // flag, so IN with that bit set still maps to IN.
            q.setDnsClass(DnsRecord.DnsClass.of(in.getShort() & 0x7fff));
            msg.questions[i] = q;
        }
        // Sections are read in header order, and each readRecords call continues from the position
        // the previous one left.
        msg.answers = readRecords(data, in, an);
        msg.authorityRecords = readRecords(data, in, ns);
        msg.additionalRecords = readRecords(data, in, ar);
        return msg;
    }

    private static DnsRecord[] readRecords(byte[] data, ByteBuffer in, int count) {
        DnsRecord[] records = new DnsRecord[count];
        for (int i = 0; i < count; i++) {
            String name = readName(data, in);
            int type = in.getShort() & 0xffff;
            int cls = in.getShort() & 0x7fff;   // top bit is the mDNS cache-flush bit
            // The TTL is an unsigned 32-bit value, widened to long so large values stay positive.
            long ttl = in.getInt() & 0xffffffffL;
            int length = in.getShort() & 0xffff;
            int start = in.position();
            byte[] raw = new byte[length];
            in.get(raw);
            RData rdata;
            DnsRecord.DnsType dnsType = DnsRecord.DnsType.of(type);
            // rd covers only this rdata (position start, limit start + length) but over the whole
            // array, so typed parsing leaves the main buffer alone and names can still follow
            // pointers elsewhere in the packet.
            ByteBuffer rd = ByteBuffer.wrap(data, start, length);
            switch (dnsType) {
                case PTR:
                    rdata = new PtrRecord(raw, readName(data, rd));
                    break;
                case SRV: {
                    int priority = rd.getShort() & 0xffff;
                    int weight = rd.getShort() & 0xffff;
                    int port = rd.getShort() & 0xffff;
                    rdata = new SrvRecord(raw, priority, weight, port, readName(data, rd));
                    break;
                }
                case TXT:
                    rdata = new TxtRecord(raw, parseTxt(raw));
                    break;
                case A:
                    rdata = new ARecord(raw);
                    break;
                case AAAA:
                    rdata = new AaaaRecord(raw);
                    break;
                default:
                    rdata = new RData(raw);
                    break;
            }
            records[i] = new DnsRecord(name, dnsType, DnsRecord.DnsClass.of(cls), ttl, rdata);
        }
        return records;
    }

    /**
     * Splits TXT rdata into length-prefixed strings and splits each at its first '='; the bytes
     * 5,'a','=','b','c','d' give key "a" and the 3-byte value "bcd". A string without '=' maps to
     * an empty value, and a repeated key replaces the earlier value.
     */
    private static Map<String, byte[]> parseTxt(byte[] raw) {
        Map<String, byte[]> attributes = new LinkedHashMap<String, byte[]>();
        int i = 0;
        while (i < raw.length) {
            int len = raw[i++] & 0xff;
            // Empty strings are skipped; a length past the end pushes i beyond raw.length, which
            // ends the loop.
            if (len == 0 || i + len > raw.length) {
                i += len;
                continue;
            }
            String entry = new String(raw, i, len, StandardCharsets.UTF_8);
            int eq = entry.indexOf('=');
            if (eq == -1) {
                attributes.put(entry, new byte[0]);
            } else {
                // The key's length is counted in UTF-8 bytes, so the value offset stays right for
                // non-ASCII keys.
                int keyBytes = entry.substring(0, eq).getBytes(StandardCharsets.UTF_8).length;
                byte[] value = new byte[len - keyBytes - 1];
                System.arraycopy(raw, i + keyBytes + 1, value, 0, value.length);
                attributes.put(entry.substring(0, eq), value);
            }
            i += len;
        }
        return attributes;
    }

    /** Reads a possibly compressed name at the buffer's position and moves past it. */
    static String readName(byte[] data, ByteBuffer in) {
        // pos walks the array separately from the buffer. A length byte with both top bits set
        // starts a 14-bit pointer, so 0xC0 0x0C jumps to offset 12.
        StringBuilder sb = new StringBuilder();
        int pos = in.position();
        boolean jumped = false;
        int jumps = 0;
        while (true) {
            int len = data[pos] & 0xff;
            if ((len & 0xc0) == 0xc0) {
                int pointer = ((len & 0x3f) << 8) | (data[pos + 1] & 0xff);
                if (!jumped) {
                    // The buffer stops just past the first pointer's two bytes, where the name
                    // ends in the record; later jumps leave it there.
                    in.position(pos + 2);
                }
                jumped = true;
                // More than 64 jumps is taken as a pointer loop and rejected.
                if (++jumps > 64) {
                    throw new IllegalArgumentException("name pointer loop");
                }
                pos = pointer;
                continue;
            }
            pos++;
            if (len == 0) {
                break;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(data, pos, len, StandardCharsets.UTF_8));
            pos += len;
        }
        if (!jumped) {
            in.position(pos);
        }
        return sb.toString();
    }

    /**
     * Writes each label as a length byte followed by its UTF-8 bytes, then a zero byte. "a.b."
     * becomes 1 'a' 1 'b' 0, and an empty name is just the zero byte.
     */
    static void writeName(ByteArrayOutputStream out, String name) {
        String n = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (n.length() > 0) {
            for (String label : n.split("\\.")) {
                byte[] b = label.getBytes(StandardCharsets.UTF_8);
                out.write(b.length);
                out.write(b, 0, b.length);
            }
        }
        out.write(0);
    }

    /**
     * Writes big-endian, so 0x1234 writes 0x12 then 0x34; bits above 16 are dropped.
     */
    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
