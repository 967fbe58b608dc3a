/*
 * Creates daemon threads named worker-1, worker-2 and so on; the atomic counter keeps names unique
 * across concurrent calls.
 */
package threads;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes numbered background-priority worker threads.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(() -> {
            // Done inside the new thread, because Process.setThreadPriority changes the priority
            // of the calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "worker-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
