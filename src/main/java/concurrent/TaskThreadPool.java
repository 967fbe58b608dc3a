/*
 * Sets up a ThreadPoolExecutor whose keep-alive time is always KEEP_ALIVE in the caller's unit.
 * Pool sizes, queue and thread factory come from the caller.
 */
package concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for background downloads; idle threads above the core size (and core threads too,
 * once allowCoreThreadTimeOut is set) end after KEEP_ALIVE units of the given time unit.
 */
public class TaskThreadPool extends ThreadPoolExecutor {
    /**
     * Counted in the unit passed to the constructor: SECONDS gives 30 s, MILLISECONDS gives 30 ms.
     */
    public static final long KEEP_ALIVE = 30L;

    public TaskThreadPool(int corePoolSize, int maximumPoolSize, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        // Core threads stay alive unless allowCoreThreadTimeOut is set on the pool.
        super(corePoolSize, maximumPoolSize, KEEP_ALIVE, unit, workQueue, threadFactory);
    }
}
