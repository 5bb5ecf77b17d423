/*
 * Fixed-size circular byte queue shared between threads: write copies bytes in at writePos and
 * read copies them out at readPos, each index wrapping to 0 at capacity, while available counts
 * the bytes held. All state changes happen while holding the instance monitor. A write then
 * notifies readLock, where awaitData blocks, and a read or clear notifies writeLock. Neither read
 * nor write blocks; each moves at most what fits and returns the count.
 */
package unnamed;

public class ByteRingBuffer {
    public byte[] buffer;

    public Object readLock = null;
    public Object writeLock = null;
    public Object stateLock = null;

    public int capacity = 0;
    public int available = 0;
    public int readPos = 0;
    public int writePos = 0;
    public int reserved = 0;

    public ByteRingBuffer(int capacity) {
        this.buffer = new byte[capacity];
        this.capacity = capacity;

        readLock = new Object();
        writeLock = new Object();
        stateLock = new Object();
    }

    public void clear() {
        synchronized (this) {
            available = 0;
            readPos = 0;
            writePos = 0;
            reserved = 0;

            synchronized (writeLock) {
                writeLock.notify();
            }
        }
    }

    public int getAvailable() {
        synchronized (this) {
            return available;
        }
    }

    public int getFreeSpace() {
        synchronized (this) {
            return capacity - available;
        }
    }

    public int read(byte[] b, int off, int len) {
        int bytesToRead = 0;

        synchronized (this) {
            if ((b == null || b.length == 0) || ((off + len) > b.length))
                return 0;

            // When the buffer is empty this is 0, so nothing is copied and 0 is returned, though
            // writeLock is still notified.
            bytesToRead = Math.min(len, available);

            // Example of the wrapped case: capacity 8, readPos 6, available 5 and len 5 give
            // bytesToRead 5, more than the 2 bytes before the end, so 2 come from indexes 6 and 7,
            // 3 from indexes 0 to 2, and readPos ends at 3.
            if (bytesToRead <= capacity - readPos) {
                System.arraycopy(buffer, readPos, b, off, bytesToRead);

                readPos += bytesToRead;

                if (readPos == capacity) {
                    readPos = 0;
                }
            } else {
                // data wraps around the end of the buffer
                int firstPart = capacity - readPos;

                System.arraycopy(buffer, readPos, b, off, firstPart);
                System.arraycopy(buffer, 0, b, off + firstPart, bytesToRead - firstPart);

                readPos = bytesToRead - firstPart;
            }

            available -= bytesToRead;

            synchronized (writeLock) {
                writeLock.notify();
            }
        }

        return bytesToRead;
    }

    /** Blocks until at least minBytes are available; returns false if interrupted. */
    public boolean awaitData(int minBytes) {
        synchronized (readLock) {
            try {
                while (available < minBytes) {
                    readLock.wait();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }

            return true;
        }
    }

    public int write(byte[] b, int off, int len) {
        int bytesToWrite = 0;
        synchronized (this) {
            if ((b == null || b.length == 0) || ((off + len) > b.length))
                return 0;

            // A full buffer or len 0 returns 0 before any index moves or readers are notified; for
            // example, capacity 8, available 3 and len 10 write only 5 bytes.
            bytesToWrite = Math.min(len, capacity - available);

            if (bytesToWrite == 0) {
                return 0;
            }

            if (bytesToWrite <= (capacity - writePos)) {
                System.arraycopy(b, off, buffer, writePos, bytesToWrite);

                writePos += bytesToWrite;

                if (writePos == capacity) {
                    writePos = 0;
                }
            } else {
                // free space wraps around the end of the buffer
                int firstPart = capacity - writePos;

                System.arraycopy(b, off, buffer, writePos, firstPart);
                System.arraycopy(b, off + firstPart, buffer, 0, bytesToWrite - firstPart);

                writePos = bytesToWrite - firstPart;
            }

            available += bytesToWrite;

            synchronized (readLock) {
                readLock.notify();
            }
        }

        return bytesToWrite;
    }
}
