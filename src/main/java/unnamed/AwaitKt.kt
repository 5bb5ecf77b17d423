package unnamed

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * An empty array returns an empty list without creating an AwaitAll.
 */
suspend fun <T> awaitAll(deferreds: Array<Deferred<T>>): List<T> =
    if (deferreds.isEmpty()) emptyList()
    else kotlinx.coroutines.awaitAll(*deferreds)

/**
 * Calls [Job.join] on each element of the collection in turn, suspending until each call returns.
 */
suspend fun Collection<Job>.forEachSuspending(): Unit =
    forEach { it.join() }
