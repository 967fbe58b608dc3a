/*
 * Runs logo loads off the caller's thread. schedule wraps the launch of a LogoLoadTask in a
 * Runnable and hands it to one of two static pools, chosen by Android version. Both pools are
 * built once in the static initializer and share the same bounded queue and thread factory.
 */
package app.tvinput;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import async.AsyncTask2;
import concurrent.TaskThreadPool;
import threads.WorkerThreadFactory;

public final class MediaExecutor {
    public static MediaExecutor instance;
    public static final TaskThreadPool parallelPool;
    public static final TaskThreadPool serialPool;
    public static final ExecutorService singleThreadExecutor;

    static {
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        int processors = Runtime.getRuntime().availableProcessors();
        // Core size is the processor count minus two, kept between 2 and 4: 8 processors give 4
        // core and 16 maximum threads, and 2 processors give 2 core and 4 maximum.
        int corePoolSize = Math.max(2, Math.min(processors - 2, 4));
        WorkerThreadFactory threadFactory = new WorkerThreadFactory();
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>(25000);
        parallelPool = new TaskThreadPool(corePoolSize, processors * 2, TimeUnit.SECONDS, linkedBlockingQueue, threadFactory);
        parallelPool.allowCoreThreadTimeOut(true);
        serialPool = new TaskThreadPool(1, 1, TimeUnit.SECONDS, linkedBlockingQueue, threadFactory);
        serialPool.allowCoreThreadTimeOut(true);
    }

    public void schedule(Context context, ArtworkCache tvInputClient, Uri uri, String logoUrl) {
        if (logoUrl == null || TextUtils.isEmpty(logoUrl)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncTask2.runAsync(new LogoLoadTask(MediaExecutor.this, context, tvInputClient, uri, logoUrl));
                    // Holds the pool thread for 100 ms after each launch; any exception, including
                    // an interrupt, ends the task quietly.
                    Thread.sleep(100);
                    return;
                }
                catch (Exception exception) {
                    return;
                }
            }
        };
        // API levels above 27 use the parallel pool; older ones use the pool built with one
        // thread.
        if (Build.VERSION.SDK_INT > 27) {
            TaskThreadPool pool = parallelPool;
            pool.execute(runnable);
            return;
        }
        TaskThreadPool pool = serialPool;
        pool.execute(runnable);
    }
}
