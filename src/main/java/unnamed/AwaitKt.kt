package unnamed

/**
 * An empty array returns an empty list without creating an AwaitAll.
 */
suspend fun <T> awaitAll(deferreds: Array<Deferred<T>>): List<T> =
    if (deferreds.isEmpty()) emptyList()
    else AwaitAll(deferreds).await()

/**
 * Calls [Joinable.join] on each element of the collection in turn, suspending until each call returns.
 */
suspend fun Collection<Joinable>.forEachSuspending(): Unit =
    forEach { it.join() }
