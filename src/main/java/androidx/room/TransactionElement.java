/*
 * Holds a reference count and the interceptor it was built with, and can be placed in a coroutine
 * context. acquire and release move an atomic counter up and down, so every release must follow a
 * matching acquire. Lookup, removal, folding and combining are delegated to the default element
 * implementations, and getKey returns the one shared KEY, so any lookup by that key finds this
 * element.
 */
package androidx.room;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ContinuationInterceptor;
import unnamed.CoroutineContext;
import unnamed.DefaultConstructorMarker;
import unnamed.Function2;

public final class TransactionElement implements CoroutineContext.Element {
    /**
     * Single key instance shared by every element of this class; context lookups compare against
     * it.
     */
    public static final Key KEY = new Key(null);
    public final AtomicInteger activeCount;
    public final ContinuationInterceptor database;

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public Object fold(Object r, Function2 operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, r, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    public static final class Key implements CoroutineContext.Key {
        public Key() {
        }

        public Key(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public TransactionElement(ContinuationInterceptor database) {
        this.database = database;
        // The count starts at zero, so a release before any acquire fails at once.
        this.activeCount = new AtomicInteger(0);
    }

    public final ContinuationInterceptor getDatabase() {
        return this.database;
    }

    public final void acquire() {
        this.activeCount.incrementAndGet();
    }

    public final void release() {
        // The decrement happens before the check, so a failing call still leaves the counter
        // negative; for example, acquire once and release twice gives 1, then 0, then -1 and a
        // throw.
        int it = this.activeCount.decrementAndGet();
        if (it < 0) {
            throw new IllegalStateException("Transaction was never started or was already released.");
        }
    }

    @Override
    public CoroutineContext.Key getKey() {
        return KEY;
    }
}
