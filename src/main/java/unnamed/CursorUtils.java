/*
 * Gives null-tolerant close helpers for cursors and Closeables, plus shuffled index orders.
 * Several methods only forward to another helper: closeCursor and closeSafely to closeQuietly, and
 * shuffledIndices to randomPermutation.
 */
package unnamed;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Random;

/** Null-safe closing of cursors and streams, and random orders for shuffling. */
public final class CursorUtils {
    /**
     * One shared generator, so orders differ from call to call.
     */
    private static final Random RANDOM = new Random();

    private CursorUtils() {
    }

    public static void close(Cursor c) {
        // A cursor already closed is left alone, and null does nothing.
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    public static void closeQuietly(Cursor c) {
        // Any failure while closing is swallowed, so callers can use this in finally blocks.
        try {
            close(c);
        } catch (Exception ignored) {
        }
    }

    /** Closes a stream (or any Closeable), ignoring errors. */
    public static void closeQuietly(Closeable c) {
        closeStream(c);
    }

    public static void closeCursor(Cursor c) {
        closeQuietly(c);
    }

    public static void closeSafely(Cursor c) {
        closeQuietly(c);
    }

    public static void closeStream(Closeable stream) {
        // Null is ignored, and close errors are dropped.
        if (stream == null) return;
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /** The numbers 0..size-1 in random order (Fisher-Yates). */
    public static int[] randomPermutation(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) order[i] = i;
        // Walks down from the last slot, swapping each with a random slot at or below it. For size
        // 3: i=2 picks j in 0..2, then i=1 picks j in 0..1. Sizes 0 and 1 come back unchanged, and
        // a negative size fails at the array allocation.
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }
        return order;
    }

    public static int[] shuffledIndices(int size) {
        return randomPermutation(size);
    }
}
