/*
 * Hands the given preferences to SettingsHolder and adds no state or behaviour of its own.
 */
package app.prefs;

import android.content.SharedPreferences;

import settings.SettingsHolder;

/**
 * The EPG/channel source settings of one sync run: wraps the settings preferences that the
 * sync job passes to ChannelSyncTask and on to the channel importer.
 */
public class AppPrefs extends SettingsHolder {

    public AppPrefs(SharedPreferences preferences) {
        super(preferences);
    }
}
