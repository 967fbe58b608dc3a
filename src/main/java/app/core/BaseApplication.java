/*
 * Application base that starts startup timing, initializes AppSettings, relaxes StrictMode thread
 * checks and, when FeatureGate allows, builds the AppComponent on a background thread.
 * getComponent creates the component lazily under the object lock, so that thread and any later
 * caller share one instance.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;

import app.wellafen.StartupTimer;
import app.wellafen.TimerRegistry;

import com.solrorio.tv.common.AppSettings;

import component.AppComponent;

import feature.FeatureGate;

/**
 * Base TV application that starts the startup timer and initializes shared components.
 */
public abstract class BaseApplication extends Application implements AppHost {

    public static AppHost instance;
    public AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();

        // Started first so that the timer covers the rest of onCreate.
        TimerRegistry.getStartUpTimer().start();
        StartupTimer startupTimer = TimerRegistry.getStartUpTimer();
        long startTime = startupTimer.startTimeMs;
        if (startTime != -1L && !startupTimer.initialized && startTime != -1L) {
            SystemClock.elapsedRealtime();
        }

        AppSettings.initialize(this);

        // permitAll removes all thread-policy checks, so disk and network work on the main thread
        // is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
        );

        // Kick off the build of the dependency graph asynchronously.
        if (FeatureGate.INSTANCE.isEnabled(this)) {
            // Warms the component early; a caller that arrives during creation blocks on the lock
            // until it finishes.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    getComponent();
                }
            };
            thread.start();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public synchronized AppComponent getComponent() {
        if (component == null) {
            component = new AppComponent(this);
        }
        return component;
    }

    @Override
    public final void onHostReady() {}
}
