/*
 * Wraps a coroutine context as a coroutine scope: the constructor stores the context,
 * getCoroutineContext returns it unchanged, and toString prints it for debugging.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final class ContextScope implements CoroutineScope {
    public final CoroutineContext context;

    @Override
    public String toString() {
        return "CoroutineScope(coroutineContext=" + getCoroutineContext() + ')';
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }

    public ContextScope(CoroutineContext context) {
        this.context = context;
    }
}
