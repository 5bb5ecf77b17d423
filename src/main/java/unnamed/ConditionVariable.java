package unnamed;

import androidx.media3.common.util.Clock;

/**
 * A {@code ConditionVariable} implements a condition variable, as documented in
 * {@link Object#wait()}, {@link Object#notify()} and {@link Object#notifyAll()}.
 * <p>
 * A condition variable maintains a boolean state, and provides the capability to open and close, block
 * on the closed state, and return from blocking when the opened state is reached.
 */
public class ConditionVariable {

    /*
     * A {@code ConditionVariable} instance uses itself as the Java {@link Object} instance upon
     * which synchronization occurs.
     */

    public final Clock clock;

    /**
     * Read and written only while holding this instance's monitor within this class.
     */
    public boolean opened;

    /**
     * Creates a new instance, representing the initial closed state.
     */
    public ConditionVariable() {
        this(Clock.DEFAULT);
    }

    /**
     * @param clock The {@link Clock} held by this instance.
     */
    public ConditionVariable(Clock clock) {
        this.clock = clock;
    }

    /**
     * Opens the condition, releases all threads that are blocked and returns {@code true} if the
     * condition was closed, otherwise returns {@code false}.
     *
     * @return True if the condition was closed and has now been opened; false if it was already open.
     */
    public boolean open() {
        synchronized (this) {
            if (opened) {
                return false;
            }
            opened = true;
            // Wakes every waiter, and each one re-checks opened in its loop before returning.
            notifyAll();
            return true;
        }
    }

    /**
     * Closes the condition. Any threads that subsequently invoke {@link #block} will be blocked.
     *
     * @return True if the condition was opened and has now been closed; false if it was already closed.
     */
    public synchronized boolean close() {
        boolean wasOpened = opened;
        // Does not wake anyone. Blocked threads stay blocked until the next open.
        opened = false;
        return wasOpened;
    }

    /**
     * Blocks until the condition is opened.
     *
     * @throws InterruptedException If the current thread is interrupted whilst waiting for the
     *                              condition to open.
     */
    public synchronized void block() throws InterruptedException {
        // The loop re-checks after each wake-up, because wait can return spuriously or after a
        // close has raced in.
        while (!opened) {
            wait();
        }
    }

    /**
     * Blocks until the condition is opened. If the current thread is interrupted whilst waiting for the
     * condition to open, this method will continue to block until the condition is actually opened,
     * but the interrupt status of the thread will remain set when the method returns.
     */
    public synchronized void blockUninterruptibly() {
        boolean wasInterrupted = false;
        while (!opened) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is recorded and waiting continues until the condition opens.
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            // The flag is restored only after the loop. Setting it inside would make each later
            // wait throw at once and spin.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns whether the condition is opened.
     *
     * @return Whether the condition is opened.
     */
    public synchronized boolean isOpen() {
        return opened;
    }
}
