/*
 * Keeps the Live TV shared preferences and a map of known TV inputs by id. All map methods lock on
 * the instance, and an unknown id triggers a refresh from the TV launcher host's input list.
 * Callers can also add or remove inputs by hand.
 */
package com.solrorio.tv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import com.galmetix.media.tv.TvLauncherHelper;

import tvinput.TvInputInfo;

/**
 * Live TV settings and the known TV inputs: the inputs' info (tuner count, recording) by input id,
 * as the TV input framework reported them, and the Live TV preferences.
 */
public final class Preferences {
    public final Context context;
    public final SharedPreferences sharedPreferences;
    public final HashMap<String, TvInputInfo> inputs = new HashMap<>();

    public Preferences(Context context) {
        // The application context is kept so that no activity is held.
        this.context = context.getApplicationContext();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * The input's info, or null when the input is unknown. Unknown inputs are looked up in the TV
     * input framework's input list once it is running.
     */
    public synchronized TvInputInfo getInputInfo(String inputId) {
        // Only an unknown id causes a refresh, and only while the launcher helper is available.
        // The refresh merges every listed input into the map. An id that is still unknown returns
        // null, and every later lookup of it refreshes again.
        if (!inputs.containsKey(inputId) && TvLauncherHelper.isAvailable()) {
            for (TvInputInfo info : TvLauncherHelper.getInstance().getHost().getTvInputList()) {
                inputs.put(info.getId(), info);
            }
        }
        return inputs.get(inputId);
    }

    /**
     * An existing entry with the same id is replaced.
     */
    public synchronized void putInputInfo(TvInputInfo info) {
        inputs.put(info.getId(), info);
    }

    public synchronized void removeInputInfo(String inputId) {
        inputs.remove(inputId);
    }
}
