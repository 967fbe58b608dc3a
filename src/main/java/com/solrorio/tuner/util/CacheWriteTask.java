/*
 * Writes one cache entry off the calling thread in the wrapper format that CacheManager's readers
 * parse. The expiry is the current time plus expiryMinutes, and the payload JSON is stored as an
 * escaped string. If the directory or json is null, nothing is written. On success the optional
 * callback runs on the same worker thread.
 */
package com.solrorio.tuner.util;

import android.os.Build;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public final class CacheWriteTask implements Runnable {
    public final CacheManager manager;
    public final String cacheDir;
    public final String json;
    public final int expiryMinutes;
    public final String key;
    public final CacheManager.CacheCallback callback;

    public CacheWriteTask(CacheManager m, String c, String j, int e, String k, CacheManager.CacheCallback cb) {
        this.manager = m;
        this.cacheDir = c;
        this.json = j;
        this.expiryMinutes = e;
        this.key = k;
        this.callback = cb;
    }

    @Override
    public final void run() {
        // Looper.prepare throws if the thread already has a Looper, and the call sits outside the
        // try, so the task must run on a fresh thread, as writeCacheAsync does.
        int expMins = expiryMinutes;
        Looper.prepare();
        if (cacheDir != null && json != null) {
            try {
                // Widening to long before multiplying avoids int overflow: 30 minutes gives
                // 1,800,000 ms.
                long timeDuration = Long.valueOf(expMins) * 60 * 1000;
                long current = System.currentTimeMillis();
                long timestampCacheExpires = current + timeDuration;

                Timestamp ts = new Timestamp(timestampCacheExpires);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    java.time.Instant expire = ts.toInstant();
                    String.valueOf(expire);
                    if (java.time.Instant.now().isBefore(expire)) {
                        String.valueOf(expire);
                    }
                } else {
                    Calendar calExpire = Calendar.getInstance();
                    calExpire.setTime(ts);
                    Calendar calCurrent = Calendar.getInstance();
                    calCurrent.setTime(new Date());
                    calExpire.toString();
                    if (calCurrent.getTime().before(calExpire.getTime())) {
                        calExpire.toString();
                    }
                }

                String cacheFileName = manager.cacheFileName(key);
                File cacheFile = new File(cacheDir, cacheFileName);

                // Creates missing parent directories first, so a new cache directory can be used
                // directly.
                if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                    try {
                        cacheFile.getParentFile().mkdirs();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                JsonFactory factory = new JsonFactory();
                // FileOutputStream truncates any existing entry, so a write for the same key
                // replaces the old file.
                JsonGenerator jsonGenerator = factory.createGenerator(
                        new OutputStreamWriter(new FileOutputStream(cacheFile), StandardCharsets.UTF_8));
                jsonGenerator.writeStartObject();
                // The stored expiry comes from the clock at this point, not the value computed
                // above, so it can be a few milliseconds later.
                long expResult = Long.valueOf(expMins) * 60 * 1000 + System.currentTimeMillis();
                // Stored as a string, which the readers' getLong and nextLong both accept.
                jsonGenerator.writeStringField("timestampCacheExpires", String.valueOf(expResult));
                jsonGenerator.writeStringField("object", json);
                jsonGenerator.writeEndObject();
                // Closing the generator flushes it and also closes the underlying writer and file
                // stream.
                jsonGenerator.close();

                if (callback != null) {
                    callback.onComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
