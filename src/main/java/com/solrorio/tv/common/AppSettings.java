/*
 * Keeps the Live TV settings in the default shared preferences. `init` opens them once from the
 * application context, so any context may be passed in. Every setter calls `init` itself. A getter
 * called before any `init` returns its default (timeshift state 0, not active) instead of failing.
 * All methods share the one static `preferences` object, and the synchronized ones lock on the
 * class.
 */
package com.solrorio.tv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide Live TV settings kept in the default shared preferences: the timeshift (DVR buffer)
 * mode, the player activity choice and the active flag read at boot.
 */
public class AppSettings {

    /** Marks the session that last registered for settings changes. */
    public interface Listener {
        /** The timeshift (speed) mode was switched on or off. */
        void onSpeedModeChanged(boolean enabled);
    }

    public static SharedPreferences preferences;
    public static Listener listener;

    /**
     * The null check runs under the class lock, so threads that race here still end up with a
     * single preferences instance.
     */
    public static synchronized void init(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    public static void initialize(Context context) {
        init(context);
    }

    /** The timeshift state, 1 on and 0 off; the session's DVR mode is the same value. */
    public static synchronized int getTimeshiftState() {
        return preferences == null ? 0 : preferences.getInt("timeshift_state", 0);
    }

    public static synchronized void setTimeshiftState(int state, Context context) {
        init(context);
        // `apply` writes to disk in the background, but a getter called right after already sees
        // the new value from the in-memory map.
        preferences.edit().putInt("timeshift_state", state).apply();
    }

    /**
     * Reads the same `timeshift_state` key as `getTimeshiftState`, so the mode and the timeshift
     * state can never differ.
     */
    public static int getMode() {
        return getTimeshiftState();
    }

    public static void setMode(int mode, Context context) {
        setTimeshiftState(mode, context);
    }

    public static synchronized void setPlayerActivity(int value, Context context) {
        init(context);
        preferences.edit().putInt("player_activity", value).apply();
    }

    public static synchronized boolean isActive() {
        return preferences != null && preferences.getBoolean("app_active", false);
    }
}
