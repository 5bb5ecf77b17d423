package unnamed;

import java.util.Arrays;

/**
 * Big-endian writer over a byte array. Offsets (wrap, reset) are given in bits, so wrap(data, 64)
 * starts at byte 8; every write here is whole bytes.
 */
public class BitWriter {
    private byte[] data;
    private int bitPosition;

    public BitWriter(byte[] data) {
        this.data = data;
    }

    public BitWriter(int size) {
        this(new byte[size]);
    }

    public void wrap(byte[] data, int bitOffset) {
        this.data = data;
        this.bitPosition = bitOffset;
    }

    public void reset(int bitOffset) {
        this.bitPosition = bitOffset;
    }

    public void writeBits(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int index = bitPosition >> 3;
            int shift = 7 - (bitPosition & 7);
            if (((value >>> i) & 1L) != 0) {
                data[index] |= (byte) (1 << shift);
            } else {
                data[index] &= (byte) ~(1 << shift);
            }
            bitPosition++;
        }
    }

    public void writeByte(int value) {
        writeBits(value & 0xffL, 8);
    }

    public void writeShort(int value) {
        writeBits(value & 0xffffL, 16);
    }

    public void writeInt(long value) {
        writeBits(value & 0xffffffffL, 32);
    }

    public void writeLong(long value) {
        writeBits(value, 64);
    }

    public void writeBytes(byte[] bytes) {
        for (byte b : bytes) {
            writeByte(b);
        }
    }

    /** The bytes written so far (from the start of the array, rounded up to whole bytes). */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, (bitPosition + 7) >> 3);
    }
}
