/*
 * Persists the IPTV service list as one JSON string in the default shared preferences, and each
 * service's channel list as JSON under its own key. Every read or save also replaces the static
 * services list. The static lookups scan only that list and never touch storage, so they see
 * services only after a loader was created or a list saved. Parse errors are printed and treated
 * as no data, so callers always get a non-null list.
 */
package com.solrorio.tuner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stored list of IPTV services, kept as JSON in the app's default preferences (which the
 * backup copies), together with the cached channel contents of each service.
 * Creating a loader reads the list into the shared {@link #services}; the static look-ups search
 * that list.
 */
public class IptvServiceLoader {
    private static final String KEY_SERVICES = "iptv_services";
    /**
     * Contents keys are this prefix plus the service name as given, e.g. "iptv_contents_News" for
     * a service named News.
     */
    private static final String KEY_CONTENTS = "iptv_contents_";

    /** The list read by the last loader created, or the last saved one. */
    public static ArrayList<IptvService> services = new ArrayList<>();

    private final Context context;
    private final Gson gson = new Gson();

    public IptvServiceLoader(Context context) {
        // Keeps the application context when one exists, so a loader built from an activity does
        // not hold on to that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads the stored services; an empty list when none are stored. */
    public ArrayList<IptvService> load() {
        ArrayList<IptvService> list = null;
        String json = prefs().getString(KEY_SERVICES, null);
        if (json != null) {
            try {
                // Malformed JSON throws here and is caught, leaving list null; a stored JSON null
                // also parses to null.
                list = gson.fromJson(json, new TypeToken<ArrayList<IptvService>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (list == null) list = new ArrayList<>();
        // Replaces the shared list even after a failed read, so getService then searches an empty
        // list.
        services = list;
        return list;
    }

    /**
     * Same as load, so every call reads preferences again and refreshes services.
     */
    public ArrayList<IptvService> loadServices() {
        return load();
    }

    public ArrayList<IptvService> getServices() {
        return load();
    }

    /** Stores the given list in place of the stored one. */
    public void save(List<IptvService> list) {
        // Copies the list, so later changes to the caller's list do not reach services; null saves
        // an empty list.
        ArrayList<IptvService> copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
        // apply writes in the background while services changes at once, so lookups see the new
        // list before the write finishes.
        prefs().edit().putString(KEY_SERVICES, gson.toJson(copy)).apply();
        services = copy;
    }

    public void saveServices(List<IptvService> list) {
        save(list);
    }

    /** The cached channel entries of the named service; an empty list when none are stored. */
    public ArrayList<AvContent> loadContents(String serviceName) {
        ArrayList<AvContent> list = null;
        // Contents are keyed by name, not id, so a renamed service no longer finds its old
        // entries; a null name reads the key ending in "null".
        String json = prefs().getString(KEY_CONTENTS + serviceName, null);
        if (json != null) {
            try {
                list = gson.fromJson(json, new TypeToken<ArrayList<AvContent>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list == null ? new ArrayList<>() : list;
    }

    public ArrayList<AvContent> getChannels(String serviceName) {
        return loadContents(serviceName);
    }

    public void saveContents(List<AvContent> contents, String serviceName) {
        // Null contents stores an empty JSON array rather than removing the key.
        prefs().edit().putString(KEY_CONTENTS + serviceName,
                gson.toJson(contents == null ? new ArrayList<AvContent>() : contents)).apply();
    }

    /**
     * Finds a loaded service by its id, name, playlist or server URL, or by "portal|mac" for a
     * MAC portal service. Null when none matches.
     */
    public static IptvService getService(String key) {
        if (key == null) return null;
        // Only the key is trimmed; the stored fields are compared as they are and
        // case-sensitively.
        String k = key.trim();
        // Scans in list order and returns the first match, so a duplicate name or URL resolves to
        // the earlier service; null entries are skipped.
        for (IptvService s : services) {
            if (s == null) continue;
            // The hash is matched in its decimal form, e.g. key "-12345" against a getHashCode()
            // of -12345.
            if (k.equals(s.getServiceId()) || k.equals(s.getServiceName())
                    || k.equals(s.getPlaylistUrl()) || k.equals(s.getXcServerUrl())
                    || k.equals(String.valueOf(s.getHashCode()))) {
                return s;
            }
            if (s.getMacPortalUrl() != null && s.getMacAddress() != null) {
                String portalKey = s.getMacPortalUrl().trim() + "|" + s.getMacAddress().trim();
                // Both sides are lower-cased and both parts trimmed, so the portal and MAC may be
                // written in any case.
                if (portalKey.toLowerCase(Locale.ROOT).equals(k.toLowerCase(Locale.ROOT))) return s;
            }
        }
        return null;
    }

    public static IptvService getService(long key) {
        // The number becomes its decimal string, so it can match an id, a name or the hash.
        return getService(String.valueOf(key));
    }

    public static IptvService findService(String key) {
        return getService(key);
    }

    public static IptvService find(String key) {
        return getService(key);
    }

    public static IptvService find(long key) {
        return getService(key);
    }

    public static IptvService resolve(String key) {
        return getService(key);
    }

    public static IptvService resolve(long key) {
        return getService(key);
    }
}
