/*
 * Deletes the cached files that PlaylistCache.cacheFile derives from one key: its mac, macepg,
 * m3u, json and xmltv entries. Each file is deleted only if it exists, and call returns null in
 * every case, so the result reports nothing about what was removed.
 */
package com.solrorio.tuner.util;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Callable;

public final class CacheClearTask implements Callable {

    public final PlaylistCache cache;
    public final String key;
    public final Context context;

    public CacheClearTask(PlaylistCache playlistCache, Context context, String str) {
        this.cache = playlistCache;
        this.context = context;
        this.key = str;
    }

    @Override
    public final Object call() {
        Context context = this.context;
        String str = this.key;
        File macFile = PlaylistCache.cacheFile(context, "mac", str);
        if (macFile.exists()) {
            macFile.delete();
        }
        File macEpgFile = PlaylistCache.cacheFile(context, "macepg", str);
        if (macEpgFile.exists()) {
            macEpgFile.delete();
        }
        File m3uFile = PlaylistCache.cacheFile(context, "m3u", str);
        if (m3uFile.exists()) {
            m3uFile.delete();
        }
        File panelApiFile = PlaylistCache.cacheFile(context, "json", str);
        if (panelApiFile.exists()) {
            panelApiFile.delete();
        }
        // Looking up the xmltv path also makes cacheFile prune that directory of entries older
        // than two days, before this file is checked.
        File epgFile = PlaylistCache.cacheFile(context, "xmltv", str);
        if (!epgFile.exists()) {
            return null;
        }
        epgFile.delete();
        return null;
    }
}
