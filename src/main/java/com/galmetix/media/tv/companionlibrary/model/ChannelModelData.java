/*
 * Wraps one JSONObject that a channel or program carries as provider data, with typed access to
 * the top-level video fields, an advertisements array and a nested "custom" object of string
 * values. An instance starts empty or is parsed from the UTF-8 bytes of a stored column. It is
 * then changed through the setters and put, and turned back into text by toString. Getters never
 * throw on a missing key: they fall back to null, -1, false, 0 or an empty list. Every method
 * works on the one json field, and nothing here is synchronized.
 */
package com.galmetix.media.tv.companionlibrary.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider data of a channel or program, kept as JSON in the internal_provider_data column:
 * the video type and URL at the top level, advertisements, and the app's own values ("epg_id",
 * "channel_logo", "channel_genres", "service_id", ...) as text under "custom".
 */
public class ChannelModelData {
    /**
     * "type" is used both for the top-level video type and inside each advertisement object; they
     * never clash, because each advertisement is its own nested object.
     */
    private static final String KEY_VIDEO_TYPE = "type";
    private static final String KEY_VIDEO_URL = "url";
    private static final String KEY_REPEATABLE = "repeatable";
    private static final String KEY_CUSTOM_DATA = "custom";
    private static final String KEY_ADVERTISEMENTS = "advertisements";
    private static final String KEY_AD_START_TIME = "start";
    private static final String KEY_AD_STOP_TIME = "stop";
    private static final String KEY_AD_TYPE = "type";
    private static final String KEY_AD_REQUEST_URL = "requestUrl";

    /** The whole data; callers may set top-level keys such as "url" directly. */
    public final JSONObject json;

    public ChannelModelData() {
        json = new JSONObject();
    }

    /** Reads data written by {@link #toString()}; throws when the bytes are not such JSON. */
    public ChannelModelData(byte[] bytes) throws MissingParamException {
        // The bytes are decoded as UTF-8, and the result must be a JSON object at the top level; a
        // JSON array or plain text fails, and the parser's message is carried in
        // MissingParamException.
        try {
            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new MissingParamException(e.getMessage());
        }
    }

    public String getVideoUrl() {
        return json.has(KEY_VIDEO_URL) ? json.optString(KEY_VIDEO_URL, null) : null;
    }

    public String getStreamUrl() {
        return getVideoUrl();
    }

    public void setVideoUrl(String url) {
        try {
            // Putting a null url removes the key, as JSONObject.put does for null values, so
            // getVideoUrl returns null afterwards.
            json.put(KEY_VIDEO_URL, url);
        } catch (JSONException ignored) {
        }
    }

    public int getVideoType() {
        return json.optInt(KEY_VIDEO_TYPE, -1);
    }

    public boolean isRepeatable() {
        return json.optBoolean(KEY_REPEATABLE, false);
    }

    public void setAdvertisements(List<AdvertisementInfo> ads) {
        try {
            // A null or empty list removes the array instead of storing [], so getAdvertisements
            // gives an empty list in both cases.
            if (ads == null || ads.isEmpty()) {
                json.remove(KEY_ADVERTISEMENTS);
                return;
            }
            JSONArray array = new JSONArray();
            // Each ad becomes one object with start, stop, type and requestUrl; a null requestUrl
            // leaves that key out, and it reads back as null.
            for (AdvertisementInfo ad : ads) {
                JSONObject o = new JSONObject();
                o.put(KEY_AD_START_TIME, ad.startTimeUtcMillis);
                o.put(KEY_AD_STOP_TIME, ad.stopTimeUtcMillis);
                o.put(KEY_AD_TYPE, ad.type);
                o.put(KEY_AD_REQUEST_URL, ad.requestUrl);
                array.put(o);
            }
            json.put(KEY_ADVERTISEMENTS, array);
        } catch (JSONException ignored) {
        }
    }

    public List<AdvertisementInfo> getAdvertisements() {
        List<AdvertisementInfo> ads = new ArrayList<>();
        JSONArray array = json.optJSONArray(KEY_ADVERTISEMENTS);
        if (array == null) return ads;
        for (int i = 0; i < array.length(); i++) {
            // Array items that are not objects are skipped; missing start, stop or type read as 0,
            // and a missing requestUrl reads as null.
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            AdvertisementInfo ad = new AdvertisementInfo();
            ad.startTimeUtcMillis = o.optLong(KEY_AD_START_TIME);
            ad.stopTimeUtcMillis = o.optLong(KEY_AD_STOP_TIME);
            ad.type = o.optInt(KEY_AD_TYPE);
            ad.requestUrl = o.optString(KEY_AD_REQUEST_URL, null);
            ads.add(ad);
        }
        return ads;
    }

    /** Stores the value, as text, under the key: note the value comes first. */
    public void put(Object value, String key) throws MissingParamException {
        try {
            // The "custom" object is created only on the first put, so until then has is false and
            // get is null for every key.
            JSONObject custom = json.optJSONObject(KEY_CUSTOM_DATA);
            if (custom == null) {
                custom = new JSONObject();
                json.put(KEY_CUSTOM_DATA, custom);
            }
            // The value is stored as its String.valueOf text: put(42, "service_id") stores "42",
            // and a null value stores "null". get then returns that String, not the original
            // object.
            custom.put(key, String.valueOf(value));
        } catch (JSONException e) {
            throw new MissingParamException(e.getMessage());
        }
    }

    public void addParam(Object value, String key) throws MissingParamException {
        put(value, key);
    }

    /** The stored text of the key, or null. */
    public Object get(String key) throws MissingParamException {
        JSONObject custom = json.optJSONObject(KEY_CUSTOM_DATA);
        // Both a missing custom object and a missing key give null.
        return custom == null ? null : custom.opt(key);
    }

    public Object getParam(String key) throws MissingParamException {
        return get(key);
    }

    public boolean has(String key) {
        JSONObject custom = json.optJSONObject(KEY_CUSTOM_DATA);
        return custom != null && custom.has(key);
    }

    public boolean hasParam(String key) {
        return has(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** The data could not be read or written. */
    public static class MissingParamException extends Exception {
        public MissingParamException() {
        }

        public MissingParamException(String message) {
            super(message);
        }
    }
}
