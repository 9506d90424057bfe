package coroutines.scheduling;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the worker-thread scheduler of the IO dispatcher's library version (not served):
 * each dispatched block runs as a RunnableTask on a daemon worker thread.
 */
public final class TaskScheduler {
    private final AtomicInteger workers = new AtomicInteger();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, SchedulerLimits.maxParallelism,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
                Thread t = new Thread(r, "DefaultDispatcher-worker-" + workers.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    public void dispatch(Runnable block, boolean blocking) {
        pool.execute(new RunnableTask(block, System.nanoTime(), blocking));
    }
}
