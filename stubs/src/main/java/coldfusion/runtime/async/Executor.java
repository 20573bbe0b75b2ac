/* Stand-in for the ColdFusion server: the server's thread pool for asynchronous CFML work. */
package coldfusion.runtime.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Executor {
    private static final Executor INSTANCE = new Executor();

    private final ExecutorService pool;

    private Executor() {
        AtomicInteger count = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cfasync-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static Executor getInstance() {
        return INSTANCE;
    }

    public <T> java.util.concurrent.Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }
}
