package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs work off the calling thread, one task after another on a shared background thread. */
public final class AsyncUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncUtils");
        t.setDaemon(true);
        return t;
    });

    private AsyncUtils() {
    }

    public static void runAsync(Function0<Unit> block) {
        EXECUTOR.execute(block::invoke);
    }
}
