/*
 * Keeps one comma-separated record per id in the "vod_watched_position_shared_preference"
 * preferences: a first value, a second value, then SystemClock.elapsedRealtime. After each write
 * or removal it calls the listeners registered for that id. markPending and markHidden store -2 or
 * -5 as the first value with 0 as the second. getStartPosition reads the first field and
 * getPlaybackPosition the second, and both parse a value without commas as a whole.
 */
package app.elbelix;

import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class WatchedPositionStore {
    public final android.content.SharedPreferences preferences;
    /**
     * Maps an id to a Set of PositionListener. notifyListeners casts to those types, so any other
     * value would throw ClassCastException.
     */
    public final HashMap listeners;

    public interface PositionListener {
        void onPositionChanged();
    }

    public WatchedPositionStore(FragmentActivity activity) {
        this.listeners = new HashMap();
        this.preferences = activity.getSharedPreferences("vod_watched_position_shared_preference", 0);
    }

    /**
     * The state argument never reaches the listeners, because onPositionChanged takes no
     * parameters.
     */
    public final void notifyListeners(long state, String id) {
        Object obj = this.listeners.get(id);
        if (obj == null) {
            return;
        }
        Iterator iterator = ((Set) obj).iterator();
        while (iterator.hasNext()) {
            ((PositionListener) iterator.next()).onPositionChanged();
        }
    }

    public final boolean isMarkedHidden(String id) {
        // An absent id reads as Long.MIN_VALUE, so only a stored first field of -5 counts.
        return this.getStartPosition(id) == -5;
    }

    public final void markPending(String id) {
        // elapsedRealtime counts from boot, so these stamps can only be compared within one boot.
        String value = "-2,0," + SystemClock.elapsedRealtime();
        this.preferences.edit().putString(id, value).apply();
        this.notifyListeners(-2, id);
    }

    public final void markHidden(String id) {
        String value = "-5,0," + SystemClock.elapsedRealtime();
        this.preferences.edit().putString(id, value).apply();
        this.notifyListeners(-2, id);
    }

    public final void clearPosition(String id) {
        this.preferences.edit().remove(id).apply();
        this.notifyListeners(Long.MIN_VALUE, id);
    }

    public final void savePosition(String id, long pos, long total) {
        // Example: savePosition("a", 120000, 3600000) stores "120000,3600000," followed by the
        // current elapsed time.
        String value = pos + "," + total + "," + SystemClock.elapsedRealtime();
        this.preferences.edit().putString(id, value).apply();
        this.notifyListeners(pos, id);
    }

    public final long getPlaybackPosition(String id) {
        String stored = this.preferences.getString(id, null);

        if (stored == null) {
            return 0L;
        } else {
            if (stored.contains(",")) {
                String[] parts = stored.split(",");
                // For that stored example this returns 3600000, the second field. Non-numeric text
                // throws NumberFormatException.
                String positionString = parts[1];
                return positionString == null ? 0L : Long.parseLong(positionString);
            }
        }
        return Long.parseLong(stored);
    }

    public final long getStartPosition(String id) {
        String value = this.preferences.getString(id, null);
        if (value == null) {
            return Long.MIN_VALUE;
        } else {
            if (value.contains(",")) {
                String[] parts = value.split(",");
                return Long.parseLong(parts[0]);
            }
            return Long.parseLong(value);
        }
    }
}
