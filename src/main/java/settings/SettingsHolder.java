package settings;

import android.content.SharedPreferences;

/**
 * The settings a channel scan reads, handed from the sync job to the channel importer.
 */
public abstract class SettingsHolder {
    public final SharedPreferences preferences;

    protected SettingsHolder(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
