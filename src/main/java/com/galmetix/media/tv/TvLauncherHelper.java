/*
 * Keeps one instance per process, and the first init call builds the manager service and the
 * client host; later init calls keep that first instance and its context. Readiness is a flag set
 * by markReady, which the constructor posts to the main looper, so it turns true only after the
 * main thread finishes what it was doing when init ran. Callbacks given before then are queued and
 * run by markReady on the main thread, and callbacks given after are posted to the main handler.
 * The flag and the queue are guarded by the TvLauncherHelper.class monitor, the same lock the
 * static synchronized methods take.
 */
package com.galmetix.media.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galmetix.server.tv.MyTvInputManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the app's TV input framework once per process: the manager service and the client host
 * every screen, receiver and service talks to. Work that needs the framework waits for it with
 * runWhenReady; background work for it runs one job at a time through submit.
 */
public final class TvLauncherHelper {
    /** Run once the framework is up. */
    public interface TvReadyCallback {
        void onReady();
    }

    private static TvLauncherHelper instance;

    public final Context context;
    public final MyTvInputManagerService managerService;
    public final TvInputServiceHost host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<TvReadyCallback> readyCallbacks = new ArrayList<>();
    private boolean ready;

    private TvLauncherHelper(Context context) {
        // Keeps the application context, which outlives any single screen, and falls back to the
        // given context only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.managerService = new MyTvInputManagerService(this.context);
        this.host = new TvInputServiceHost(managerService.binderService, MyTvInputManagerService.currentUserId);
        // Ready once the main thread has run: the inputs are listed by then.
        mainHandler.post(this::markReady);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TvLauncherHelper(context);
        }
    }

    /** Same as init. */
    public static void initialize(Context context) {
        init(context);
    }

    public static synchronized TvLauncherHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TvLauncherHelper.init was not called");
        }
        return instance;
    }

    public static synchronized boolean isReady() {
        return instance != null && instance.ready;
    }

    /** Whether the framework is up with a client host. */
    public static synchronized boolean isAvailable() {
        // The constructor always assigns host with new, so this is true exactly when init has run.
        return instance != null && instance.host != null;
    }

    /** Starts the framework when needed and returns its client host. */
    public static TvInputServiceHost getHost(Context context) {
        init(context);
        return getInstance().host;
    }

    /** Same as getHost. */
    public static TvInputServiceHost getServiceHost(Context context) {
        return getHost(context);
    }

    public TvInputServiceHost getHost() {
        return host;
    }

    public void setOnReadyCallback(TvReadyCallback callback) {
        runWhenReady(callback);
    }

    /** Runs the callback on the main thread as soon as the framework is ready. */
    public void runWhenReady(TvReadyCallback callback) {
        synchronized (TvLauncherHelper.class) {
            if (!ready) {
                readyCallbacks.add(callback);
                return;
            }
        }
        // Once ready, the callback is posted instead of run inline, so it still runs on the main
        // thread and never inside the caller's own stack.
        mainHandler.post(callback::onReady);
    }

    /** Runs background work for the framework, one job after another. */
    public void submit(Runnable task) {
        executor.execute(task);
    }

    private void markReady() {
        List<TvReadyCallback> callbacks;
        synchronized (TvLauncherHelper.class) {
            ready = true;
            // The queue is copied and cleared under the lock, and the callbacks run after the lock
            // is released. A callback can therefore call runWhenReady, which now posts, without
            // touching the list being walked, and other threads are not blocked while callbacks
            // run.
            callbacks = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        for (TvReadyCallback callback : callbacks) {
            callback.onReady();
        }
    }
}
