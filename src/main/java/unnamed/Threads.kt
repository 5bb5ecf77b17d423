package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The app's shared background threads: one pool for short jobs (database, files, network), used
 * both as a plain executor and as a coroutine dispatcher.
 */
object Threads {

    private val count = AtomicInteger()

    private val executor: ExecutorService = Executors.newFixedThreadPool(4, ThreadFactory { r ->
        Thread(r, "Background-" + count.incrementAndGet()).apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    })

    /** Coroutine dispatcher running on the background pool. */
    @JvmField
    val backgroundDispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /** Runs the block on the background pool. */
    @JvmStatic
    fun runInBackground(block: () -> Unit) {
        executor.execute { block() }
    }
}
