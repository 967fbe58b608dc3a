/*
 * Keeps a file cache where each key maps to a file named by the key's SHA-256 hash. Each file is a
 * JSON object whose "timestampCacheExpires" field holds epoch milliseconds and whose "object"
 * field holds the cached JSON text as a string. The three readers parse that wrapper, return null
 * once the expiry has passed unless readExpired is set, and also return null on any read or parse
 * error. writeCacheAsync hands the write to CacheWriteTask on a new thread. deleteCacheFiles uses
 * CacheFileFilter to remove only files with this naming pattern.
 */
package com.solrorio.tuner.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CacheManager {
    /**
     * Created lazily by the synchronized getInstance; as a public field it can also be read or
     * replaced directly.
     */
    public static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Hashing keeps any key safe as a file name and fixes the length: 10 prefix chars, 64 hex
     * chars and 5 suffix chars make 79.
     */
    public static String cacheFileName(String key) {
        return "dat-cache-" + AppUtils.sha256Hex(key) + ".json";
    }

    /**
     * Reads the whole file, parses the wrapper, then tokenizes the inner string to find its type.
     * Only an object payload is returned; any other payload leaves data null.
     */
    public static JSONObject readCacheObject(String cacheDir, String key, boolean readExpired) {
        String cacheFileName = cacheFileName(key);
        File cacheFile = new File(cacheDir, cacheFileName);
        if (cacheFile.exists()) {
            String cache = null;
            try (FileInputStream fs = new FileInputStream(cacheFile)) {
                // The buffer is sized to the file length and filled by a single read call.
                byte[] buffer = new byte[(int) cacheFile.length()];
                fs.read(buffer);
                fs.close();
                cache = new String(buffer, StandardCharsets.UTF_8);
                JSONObject obj = new JSONObject(cache);
                JSONObject data = null;
                final Object objectTrial = new JSONTokener(obj.getString("object")).nextValue();
                if (objectTrial instanceof JSONObject) {
                    data = new JSONObject(obj.getString("object"));

                } else if (objectTrial instanceof JSONArray) {
                    JSONArray dataArray = new JSONArray(obj.getString("object"));
                }
                // With readExpired the expiry field is not even read, so a file without one still
                // returns its data.
                if (readExpired) {
                    return data;
                } else {

                    // JSONObject.getLong also accepts the numeric string that CacheWriteTask
                    // writes.
                    long timestampCacheExpires = obj.getLong("timestampCacheExpires");
                    java.sql.Timestamp ts = new java.sql.Timestamp(timestampCacheExpires);
                    // API 26 and later compare Instants, and older versions compare Calendar
                    // dates. The check is strict in both: with an expiry of 1,000,000 ms, a
                    // current time of 999,999 returns the data and 1,000,000 returns null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        java.time.Instant expire = ts.toInstant();
                        String.valueOf(expire);
                        if (java.time.Instant.now().isBefore(expire)) {
                            String.valueOf(expire);
                            return data;
                        }
                    } else {
                        Calendar calExpire = Calendar.getInstance();
                        calExpire.setTime(ts);
                        Calendar calCurrent = Calendar.getInstance();
                        calCurrent.setTime(new Date());
                        calExpire.toString();
                        if (calCurrent.getTime().before(calExpire.getTime())) {
                            calExpire.toString();
                            return data;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same flow as readCacheObject, but only an array payload is returned and any other payload
     * gives null.
     */
    public static JSONArray readCacheArray(String cacheDir, String key, boolean readExpired) {
        String cacheFileName = cacheFileName(key);
        File cacheFile = new File(cacheDir, cacheFileName);
        if (cacheFile.exists()) {
            String cache;
            try (FileInputStream fs = new FileInputStream(cacheFile)) {
                byte[] buffer = new byte[(int) cacheFile.length()];
                fs.read(buffer);
                fs.close();
                cache = new String(buffer, StandardCharsets.UTF_8);
                JSONObject o = new JSONObject(cache);
                final Object objectTrial = new JSONTokener(o.getString("object")).nextValue();
                JSONArray data=null;
                if (objectTrial instanceof JSONObject) {
                    JSONObject dataObj = new JSONObject(o.getString("object"));
                } else if (objectTrial instanceof JSONArray) {
                    data = new JSONArray(o.getString("object"));

                }
                if (readExpired) {
                    return data;
                } else {
                    long timestampCacheExpires = o.getLong("timestampCacheExpires");
                    java.sql.Timestamp ts = new java.sql.Timestamp(timestampCacheExpires);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        java.time.Instant expire = ts.toInstant();
                        String.valueOf(expire);
                        if (java.time.Instant.now().isBefore(expire)) {
                            String.valueOf(expire);
                            return data;
                        }
                    } else {
                        Calendar calExpire = Calendar.getInstance();
                        calExpire.setTime(ts);
                        Calendar calCurrent = Calendar.getInstance();
                        calCurrent.setTime(new Date());
                        calExpire.toString();
                        if (calCurrent.getTime().before(calExpire.getTime())) {
                            calExpire.toString();
                            return data;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Streams the wrapper with Gson's JsonReader and returns the raw "object" string unparsed.
     * Fields are handled in file order, so the expiry is checked only if "timestampCacheExpires"
     * comes before "object", which is the order CacheWriteTask writes them.
     */
    public static String readCacheString(String cacheDirectory, String key, boolean readExpired) {
        String cacheFileName = cacheFileName(key);
        File cacheFile = new File(cacheDirectory, cacheFileName);
        if (cacheFile.exists()) {
            cacheFile.getName();
            try (FileInputStream fs = new FileInputStream(cacheFile)) {
                String payload = null;
                JsonReader reader = new JsonReader(
                        new InputStreamReader(fs, StandardCharsets.UTF_8));
                reader.beginObject();
                // A JSON null value ends the loop, so a null "object" makes the method return
                // null.
                while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
                    if (readExpired && payload != null) {
                        break;
                    }
                    final JsonToken type = reader.peek();
                    if (type == JsonToken.END_OBJECT) {
                        reader.endObject();
                        break;
                    }
                    if (type == JsonToken.NAME) {
                        String contents = reader.nextName();
                        if (contents.equals("timestampCacheExpires")) {
                            // JsonReader.nextLong also parses the quoted number that the writer
                            // stores.
                            long timestampCacheExpires = reader.nextLong();
                            java.sql.Timestamp ts = new java.sql.Timestamp(timestampCacheExpires);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                java.time.Instant expire = ts.toInstant();
                                // Here the test is isAfter, so a file whose expiry equals the
                                // current time is still returned.
                                if (java.time.Instant.now().isAfter(expire)) {
                                    cacheFile.getName();
                                    Objects.toString(expire);
                                    if (!readExpired) {
                                        return null;
                                    }
                                }
                            } else {
                                Calendar calExpire = Calendar.getInstance();
                                calExpire.setTime(ts);
                                Calendar calCurrent = Calendar.getInstance();
                                calCurrent.setTime(new Date());
                                if (calCurrent.getTime().after(calExpire.getTime())) {
                                    cacheFile.getName();
                                    calExpire.toString();
                                    if (!readExpired) {
                                        return null;
                                    }
                                }
                            }
                        } else if (contents.equals("object")) {
                            if (reader.peek() != JsonToken.NULL) {
                                // The loop stops as soon as the payload is read, and any fields
                                // after it are ignored.
                                payload = reader.nextString();
                                break;

                            }
                        }
                    }
                }
                return payload;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns at once with no callback. A read made right after this call may still see the old
     * file or no file. The argument order differs from the CacheWriteTask constructor, which takes
     * the json before the minutes and the key.
     */
    public final void writeCacheAsync(int expireMinutes, String dir, String key, String json) {
        new Thread(new CacheWriteTask(this, dir, json, expireMinutes, key, null)).start();
    }

    /**
     * Deletes only top-level files matching CacheFileFilter and leaves subdirectories alone; a
     * null listing throws inside the try and is only logged.
     */
    public static void deleteCacheFiles(File cacheFolder) {
        try {
            File[] files = cacheFolder.listFiles(new CacheFileFilter());
            for (File f : files) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CacheWriteTask calls this on its worker thread, and only after the file has been written and
     * closed.
     */
    public interface CacheCallback {
        void onComplete();
    }

}
