/*
 * Hands every caller the same cached thread pool, built on the first get; because get is
 * synchronized, concurrent first calls cannot build two pools.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool for short background jobs. */
public final class BackgroundExecutor {
    private static ExecutorService executor;

    private BackgroundExecutor() {
    }

    public static synchronized ExecutorService get() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
