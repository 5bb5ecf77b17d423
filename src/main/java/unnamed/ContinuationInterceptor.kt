@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Context element stored under Key; get and minusKey also answer polymorphic keys whose base key
 * covers this element's key.
 */
interface ContinuationInterceptor : Element {
    /**
     * The key that defines *the* context interceptor.
     */
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> J0(continuation: Continuation<T>): Continuation<T>

    fun d1(continuation: Continuation<*>)

    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun <E : Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // Check if this.key is a subkey of the passed key and that the element is actually of type E.
            @Suppress("UNCHECKED_CAST")
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        /**
         * A plain key matches only when it is Key itself; any other key yields null.
         */
        @Suppress("UNCHECKED_CAST")
        return if (Key === key) this as Element as E else null
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // Check if this.key is a subkey of the passed key and that the element is actually of type E.
            @Suppress("UNCHECKED_CAST")
            return if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        }
        // Removing by any other plain key leaves this element in place.
        return if (Key === key) EmptyCoroutineContext else this
    }
}
