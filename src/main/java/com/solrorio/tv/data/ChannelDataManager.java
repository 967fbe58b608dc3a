/*
 * Holds the provider's channel rows in a map keyed by id, which `load` fills in sorted order. The
 * list is reloaded on the main thread whenever the provider reports a channel change. A browsable
 * or favourite edit changes the in-memory `Channel` at once and is queued in one of two pending
 * maps. `load` re-applies the queue so that a reload does not undo unsaved edits, and
 * `applyUpdatedValuesToDb` drains the queue into provider updates. The getters load on first use
 * when no load has run yet. Listeners are called synchronously from `load` and from browsable
 * changes.
 */
package com.solrorio.tv.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.solrorio.tv.util.Preferences;

import tvcontract.ChannelUriHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The channels of the in-app TV provider (authority com.galmetix.media.tv), loaded into memory.
 * Browsable and favourite changes are kept in memory until applyUpdatedValuesToDb writes them.
 * The list follows the provider: a change of its channels (a scan, a sync) reloads it.
 */
public final class ChannelDataManager {

    public interface Listener {
        void onLoadFinished();

        void onChannelListUpdated();

        void onChannelBrowsableChanged();
    }

    public final Context context;
    /**
     * Bound to the main looper, so the observer callbacks and the posted reload run on the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener be added or removed during a callback without disturbing the
     * notify loops.
     */
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion order keeps the comparator's order from `load`, so `getChannelList` returns the
     * channels sorted.
     */
    public final LinkedHashMap<Long, Channel> channels = new LinkedHashMap<>();
    /** Pending browsable flags by channel id. */
    public final HashMap<Long, Boolean> browsableUpdates = new HashMap<>();
    /** Pending favourite flags by channel id. */
    public final HashMap<Long, Boolean> favoriteUpdates = new HashMap<>();
    public boolean dbLoadFinished;
    public final Runnable reload = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public ChannelDataManager(Context context) {
        this.context = context.getApplicationContext();
        // Many rows written at once reload the list once.
        this.context.getContentResolver().registerContentObserver(ChannelUriHelper.Channels.CONTENT_URI, true,
                new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        handler.removeCallbacks(reload);
                        handler.post(reload);
                    }
                });
    }

    /** Loads the channel table; listeners hear onLoadFinished the first time, onChannelListUpdated each time. */
    public synchronized void load() {
        LinkedHashMap<Long, Channel> loaded = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes the cursor even when reading throws. A null cursor leaves the
        // new map empty.
        try (Cursor cursor = resolver.query(ChannelUriHelper.Channels.CONTENT_URI, null, null, null, null)) {
            if (cursor != null) {
                List<Channel> rows = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Channel channel = Channel.fromCursor(cursor);
                    // The home-screen rows (Favorites, Recommended) are no Live TV channels.
                    if (!"TYPE_PREVIEW".equals(channel.getType())) {
                        rows.add(channel);
                    }
                }
                // In the channel list panel's order (QuickChannelFragment): by input, number, name.
                Collections.sort(rows, new Channel.DefaultComparator(context, new Preferences(context)));
                for (Channel channel : rows) {
                    // A repeated id replaces the earlier channel but keeps that channel's position
                    // in the map.
                    loaded.put(channel.getId(), channel);
                }
            }
        } catch (RuntimeException e) {
            // No provider or no table yet: the list stays empty.
            e.printStackTrace();
        }
        // Flags not yet written by applyUpdatedValuesToDb stay on the reloaded channels.
        for (Map.Entry<Long, Boolean> entry : browsableUpdates.entrySet()) {
            if (loaded.containsKey(entry.getKey())) {
                loaded.get(entry.getKey()).setBrowsable(entry.getValue());
            }
        }
        for (Map.Entry<Long, Boolean> entry : favoriteUpdates.entrySet()) {
            if (loaded.containsKey(entry.getKey())) {
                loaded.get(entry.getKey()).setFavorite(entry.getValue());
            }
        }
        // The shared map is swapped only once the new one is complete, and under the method lock,
        // so the synchronized getters never see a half-filled map.
        channels.clear();
        channels.putAll(loaded);
        // `first` is taken before the flag is set, so `onLoadFinished` fires only on the manager's
        // first load.
        boolean first = !dbLoadFinished;
        dbLoadFinished = true;
        // Listeners are called on the thread that ran `load`, while the lock is still held.
        for (Listener listener : listeners) {
            if (first) {
                listener.onLoadFinished();
            }
            listener.onChannelListUpdated();
        }
    }

    public boolean isDbLoadFinished() {
        return dbLoadFinished;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized Channel getChannel(long channelId) {
        // A getter called before any load runs `load` synchronously on the caller's thread, which
        // queries the provider there.
        if (!dbLoadFinished) {
            load();
        }
        return channels.get(channelId);
    }

    public synchronized List<Channel> getChannelList() {
        if (!dbLoadFinished) {
            load();
        }
        // Returns a new list, so callers can change it without touching the map. The `Channel`
        // objects themselves are shared.
        return new ArrayList<>(channels.values());
    }

    public synchronized List<Channel> getBrowsableChannelList() {
        ArrayList<Channel> list = new ArrayList<>();
        // `getChannelList` takes the same lock again, which is allowed because Java monitors are
        // reentrant.
        for (Channel channel : getChannelList()) {
            if (channel.isBrowsable()) {
                list.add(channel);
            }
        }
        return list;
    }

    public void updateBrowsable(long channelId, boolean browsable) {
        updateBrowsable(channelId, browsable, false);
    }

    /** Keeps the new flag; skipNotify leaves the listeners for notifyChannelBrowsableChanged. */
    public synchronized void updateBrowsable(Long channelId, boolean browsable, boolean skipNotify) {
        // Unknown ids are ignored and not queued, so nothing is written for them.
        Channel channel = channels.get(channelId);
        if (channel == null) {
            return;
        }
        channel.setBrowsable(browsable);
        // A later call for the same id replaces the queued value, so only the last flag is
        // written.
        browsableUpdates.put(channelId, browsable);
        if (!skipNotify) {
            notifyChannelBrowsableChanged();
        }
    }

    public synchronized void updateFavorite(long channelId, boolean favorite) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            return;
        }
        channel.setFavorite(favorite);
        // Unlike `updateBrowsable`, this does not notify the listeners.
        favoriteUpdates.put(channelId, favorite);
    }

    public void notifyChannelBrowsableChanged() {
        for (Listener listener : listeners) {
            listener.onChannelBrowsableChanged();
        }
    }

    /** Writes the pending browsable and favourite flags to the channel rows. */
    public void applyUpdatedValuesToDb() {
        HashMap<Long, Boolean> browsable;
        HashMap<Long, Boolean> favorite;
        // The queues are copied and cleared under the lock and written out after it is released,
        // so provider calls do not block the other manager methods. Edits made in the meantime
        // wait for the next apply.
        synchronized (this) {
            browsable = new HashMap<>(browsableUpdates);
            favorite = new HashMap<>(favoriteUpdates);
            browsableUpdates.clear();
            favoriteUpdates.clear();
        }
        ContentResolver resolver = context.getContentResolver();
        for (Map.Entry<Long, Boolean> entry : browsable.entrySet()) {
            ContentValues values = new ContentValues();
            values.put(Channel.COLUMN_BROWSABLE, entry.getValue() ? 1 : 0);
            // Each write changes the provider, which fires the observer. The reload that follows
            // runs after the queues were cleared and reads the stored values.
            update(resolver, entry.getKey(), values);
        }
        for (Map.Entry<Long, Boolean> entry : favorite.entrySet()) {
            ContentValues values = new ContentValues();
            values.put(Channel.COLUMN_FAVORITE, entry.getValue() ? 1 : 0);
            update(resolver, entry.getKey(), values);
        }
    }

    private static void update(ContentResolver resolver, long channelId, ContentValues values) {
        try {
            resolver.update(ChannelUriHelper.buildChannelUri(channelId), values, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
