package unnamed;

/**
 * Big-endian reader over a byte array. seek takes a bit offset; skip moves on to the next byte
 * boundary (a no-op when already aligned).
 */
public class BitReader {
    private final byte[] data;
    private int bitPosition;

    public BitReader(byte[] data) {
        this.data = data;
    }

    public void seek(int bitOffset) {
        this.bitPosition = bitOffset;
    }

    public void skip() {
        bitPosition = (bitPosition + 7) & ~7;
    }

    public long readBits(int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
            value = (value << 1) | bit;
            bitPosition++;
        }
        return value;
    }

    public byte readByte() {
        return (byte) readBits(8);
    }

    public short readShort() {
        return (short) readBits(16);
    }

    /** An unsigned 32-bit value. */
    public long readInt() {
        return readBits(32);
    }
}
