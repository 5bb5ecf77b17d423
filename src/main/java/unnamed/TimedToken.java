package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Token with an owner, a key, an expiry time and a priority that can be cancelled.
 */
public final class TimedToken {

    public final Session owner;
    public final String key;
    public final long expiresAt;
    public final int priority;

    /**
     * Atomic so that a cancel() on one thread is seen by isCancelled() on another without further
     * locking.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TimedToken(Session owner, String key, long expiresAt, int priority) {
        this.owner = owner;
        this.key = key;
        this.expiresAt = expiresAt;
        this.priority = priority;
    }

    public final int getPriority() {
        return priority;
    }

    public final Session getOwner() {
        return owner;
    }

    public final String getKey() {
        return key;
    }

    public final void cancel() {
        cancelled.set(true);
    }

    /** True once the current time has reached the expiry time. */
    public final boolean isExpired() {
        long now = SystemClock2.getInstance().currentTimeMillis();
        // Expiry is inclusive: a token whose expiresAt equals the current millisecond already
        // counts as expired.
        return expiresAt <= now;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
