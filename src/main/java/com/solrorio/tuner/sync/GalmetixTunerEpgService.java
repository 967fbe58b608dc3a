package com.solrorio.tuner.sync;

import android.content.SharedPreferences;

import app.prefs.AppPrefs;
import prefs.SettingsPrefs;

/**
 * Concrete implementation of {@link AbstractEpgSyncJob}. This class provides work to be
 * scheduled for background synchronization of data with {@link AppPrefs}.
 */

public class GalmetixTunerEpgService extends AbstractEpgSyncJob{

    /**
     * Builds the EPG source from the app's settings preferences. Each call creates a new AppPrefs
     * that wraps those preferences.
     */
    @Override
    public final AppPrefs createEpgSource() {
        SharedPreferences sharedPreferences = SettingsPrefs.getPreferences(getApplicationContext());
        return new AppPrefs(sharedPreferences);
    }
}
