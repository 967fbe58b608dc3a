/*
 * Holds one channel and converts it in both directions: toContentValues builds the values for an
 * insert or update, and fromCursor reads a row back, keeping defaults for columns that are absent
 * or NULL. Provider data stays as raw bytes and is parsed into a new ChannelModelData on every
 * getter call, so getEpgId, getStream and getKey each parse it again. channelLogo, order, genre,
 * categoriesCsv, sourceId and eventId are never written by toContentValues; they exist only in
 * memory and are carried over by copy.
 */
package com.galmetix.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Objects;

/**
 * One channel row of the app's TV provider (the TvContract channel columns), with the app's own
 * values kept in spare columns: favourite in internal_provider_flag1, the IPTV service type in
 * service_id, the playlist (service hash) in internal_provider_flag4 and the group in
 * network_affiliation. The stream URL, EPG id, logo and genres travel in the provider data
 * ({@link ChannelModelData}).
 */
public class ChannelInfo {
    /** Separates major and minor parts of a channel number, e.g. "5-1". */
    public static final String SEPARATOR = "-";
    /**
     * AUTOINCREMENT ids in the provider start at 1, so -1 marks an object that has not been
     * inserted yet.
     */
    public static final long INVALID_CHANNEL_ID = -1;

    /**
     * These are the columns fromCursor reads. It looks each one up by name, so the order here does
     * not matter, and a narrower projection just leaves the missing fields at their defaults.
     */
    public static final String[] PROJECTION = {
            "_id", "package_name", "input_id", "type", "display_number", "display_name",
            "description", "original_network_id", "network_affiliation", "app_link_text",
            "app_link_color", "app_link_icon_uri", "app_link_poster_art_uri", "app_link_intent_uri",
            "internal_provider_data", "searchable", "browsable", "transient",
            "service_id", "internal_provider_flag1", "internal_provider_flag4"};

    public long id = INVALID_CHANNEL_ID;
    public String packageName;
    public String inputId;
    /** TvContract channel type, e.g. "TYPE_OTHER" or "TYPE_PREVIEW". */
    public String type;
    public String displayNumber;
    public String displayName;
    public String description;
    /** Logo image URL; stored as the channel's logo file, not as a column. */
    public String channelLogo;
    /**
     * The field defaults to -1 while the column defaults to 0. toContentValues always writes this
     * field, so a new row stores -1 unless it is set.
     */
    public long originalNetworkId = -1;
    /** Channel group; stored as network_affiliation. */
    public String group;
    public String appLinkText;
    public int appLinkColor;
    public String appLinkIconUri;
    public String appLinkPosterArtUri;
    public String appLinkIntentUri;
    public byte[] internalProviderData;
    public int searchable = 1;
    /**
     * fromCursor reads this field but toContentValues never writes it, so an insert gets the
     * provider default and an update keeps the stored value.
     */
    public int browsable;
    /** 1 when the channel is transient (not kept by the system). */
    public int hidden;
    public int order;
    /** 1 for a favourite; internal_provider_flag1. */
    public long favorite;
    /** IPTV service type (1002 Xtream, 1007 Jellyfin, ...); the service_id column. */
    public int serviceType;
    /** Hash of the IPTV service the channel comes from; internal_provider_flag4. */
    public long playlistId;
    public String genre;
    public String categoriesCsv;
    public String sourceId;
    public String eventId;

    public ChannelInfo() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        return displayName;
    }

    public void setNumber(String number) {
        this.displayNumber = number;
    }

    public String getEventId() {
        return eventId;
    }

    /** The provider data, or null when the channel has none or it can't be read. */
    public ChannelModelData getInternalProviderData() {
        // Each call builds a new ChannelModelData from the bytes. A MissingParamException from
        // that constructor returns null, the same as having no data.
        if (internalProviderData == null) return null;
        try {
            return new ChannelModelData(internalProviderData);
        } catch (ChannelModelData.MissingParamException e) {
            return null;
        }
    }

    public ChannelModelData getProviderData() {
        return getInternalProviderData();
    }

    public ChannelModelData getModelData() {
        return getInternalProviderData();
    }

    public ChannelModelData getParams() {
        return getInternalProviderData();
    }

    public ChannelModelData getExtras() {
        return getInternalProviderData();
    }

    /** The "epg_id" of the provider data as text, or null. */
    public String getEpgId() {
        ChannelModelData data = getInternalProviderData();
        if (data == null) return null;
        try {
            // get may also throw MissingParamException, which is treated as no value. Any other
            // value is turned into text, so the number 42 becomes "42".
            Object epgId = data.get("epg_id");
            return epgId == null ? null : epgId.toString();
        } catch (ChannelModelData.MissingParamException e) {
            return null;
        }
    }

    /** The stream of the channel: the video URL of its provider data. */
    public Stream getStream() {
        ChannelModelData data = getInternalProviderData();
        // Never returns null: without provider data, the Stream holds a null URL.
        return new Stream(data == null ? null : data.getVideoUrl());
    }

    /** Identifies the channel by its stream URL; null when it has none. */
    public String getKey() {
        // Two channels with the same stream URL share a key even if all their other fields differ.
        return getStream().getUrl();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is sent only for a saved channel; for an unsaved one, SQLite assigns it.
        if (id != INVALID_CHANNEL_ID) {
            values.put("_id", id);
        }
        putText(values, "package_name", packageName);
        putText(values, "input_id", inputId);
        putText(values, "type", type);
        putText(values, "display_number", displayNumber);
        putText(values, "display_name", displayName);
        putText(values, "description", description);
        values.put("original_network_id", originalNetworkId);
        putText(values, "network_affiliation", group);
        putText(values, "app_link_text", appLinkText);
        values.put("app_link_color", appLinkColor);
        putText(values, "app_link_icon_uri", appLinkIconUri);
        putText(values, "app_link_poster_art_uri", appLinkPosterArtUri);
        putText(values, "app_link_intent_uri", appLinkIntentUri);
        // An empty array is stored as NULL, the same as having no data.
        if (internalProviderData != null && internalProviderData.length > 0) {
            values.put("internal_provider_data", internalProviderData);
        } else {
            values.putNull("internal_provider_data");
        }
        values.put("searchable", searchable);
        // Numeric fields are always written, even at zero, so an update built from a partly filled
        // object resets those columns to the object's values.
        values.put("transient", hidden);
        values.put("internal_provider_flag1", favorite);
        values.put("service_id", serviceType);
        values.put("internal_provider_flag4", playlistId);
        return values;
    }

    private static void putText(ContentValues values, String column, String value) {
        // Empty and null strings both become NULL, so this class never stores an empty string in a
        // column.
        if (TextUtils.isEmpty(value)) {
            values.putNull(column);
        } else {
            values.put(column, value);
        }
    }

    /** Reads the current row; columns missing from the cursor keep their defaults. */
    public static ChannelInfo fromCursor(Cursor cursor) {
        ChannelInfo c = new ChannelInfo();
        int i;
        // getColumnIndex gives -1 for a column missing from the cursor, and NULL values are
        // skipped as well, so in both cases the field keeps its default; id, for instance, stays
        // -1.
        if ((i = cursor.getColumnIndex("_id")) >= 0 && !cursor.isNull(i)) c.id = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("package_name")) >= 0 && !cursor.isNull(i)) c.packageName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("input_id")) >= 0 && !cursor.isNull(i)) c.inputId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("type")) >= 0 && !cursor.isNull(i)) c.type = cursor.getString(i);
        if ((i = cursor.getColumnIndex("display_number")) >= 0 && !cursor.isNull(i)) c.displayNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("display_name")) >= 0 && !cursor.isNull(i)) c.displayName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("description")) >= 0 && !cursor.isNull(i)) c.description = cursor.getString(i);
        if ((i = cursor.getColumnIndex("original_network_id")) >= 0 && !cursor.isNull(i)) c.originalNetworkId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("network_affiliation")) >= 0 && !cursor.isNull(i)) c.group = cursor.getString(i);
        // The group is also the channel's category list, which its programmes take as genres.
        c.categoriesCsv = c.group;
        if ((i = cursor.getColumnIndex("app_link_text")) >= 0 && !cursor.isNull(i)) c.appLinkText = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_color")) >= 0 && !cursor.isNull(i)) c.appLinkColor = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("app_link_icon_uri")) >= 0 && !cursor.isNull(i)) c.appLinkIconUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_poster_art_uri")) >= 0 && !cursor.isNull(i)) c.appLinkPosterArtUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("app_link_intent_uri")) >= 0 && !cursor.isNull(i)) c.appLinkIntentUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("internal_provider_data")) >= 0 && !cursor.isNull(i)) c.internalProviderData = cursor.getBlob(i);
        // When absent, searchable keeps 1, while browsable and hidden keep 0.
        if ((i = cursor.getColumnIndex("searchable")) >= 0 && !cursor.isNull(i)) c.searchable = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("browsable")) >= 0 && !cursor.isNull(i)) c.browsable = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("transient")) >= 0 && !cursor.isNull(i)) c.hidden = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag1")) >= 0 && !cursor.isNull(i)) c.favorite = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("service_id")) >= 0 && !cursor.isNull(i)) c.serviceType = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag4")) >= 0 && !cursor.isNull(i)) c.playlistId = cursor.getLong(i);
        return c;
    }

    /** Copies every field of src into dest. */
    public static void copy(ChannelInfo dest, ChannelInfo src) {
        // The copy is shallow: internalProviderData is the same array afterwards, so changing its
        // bytes through one object shows in the other.
        dest.id = src.id;
        dest.packageName = src.packageName;
        dest.inputId = src.inputId;
        dest.type = src.type;
        dest.displayNumber = src.displayNumber;
        dest.displayName = src.displayName;
        dest.description = src.description;
        dest.channelLogo = src.channelLogo;
        dest.originalNetworkId = src.originalNetworkId;
        dest.group = src.group;
        dest.appLinkText = src.appLinkText;
        dest.appLinkColor = src.appLinkColor;
        dest.appLinkIconUri = src.appLinkIconUri;
        dest.appLinkPosterArtUri = src.appLinkPosterArtUri;
        dest.appLinkIntentUri = src.appLinkIntentUri;
        dest.internalProviderData = src.internalProviderData;
        dest.searchable = src.searchable;
        dest.browsable = src.browsable;
        dest.hidden = src.hidden;
        dest.order = src.order;
        dest.favorite = src.favorite;
        dest.serviceType = src.serviceType;
        dest.playlistId = src.playlistId;
        dest.genre = src.genre;
        dest.categoriesCsv = src.categoriesCsv;
        dest.sourceId = src.sourceId;
        dest.eventId = src.eventId;
    }

    public static void copyFields(ChannelInfo dest, ChannelInfo src) {
        copy(dest, src);
    }

    public static void copyFrom(ChannelInfo dest, ChannelInfo src) {
        copy(dest, src);
    }

    /** Channels are the same when their network id, input and name are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelInfo)) return false;
        ChannelInfo other = (ChannelInfo) o;
        // Only originalNetworkId and displayName are compared; id, inputId and every other field
        // are ignored, so rows from different inputs with the same pair are equal. hashCode uses
        // the same two values, so a hash set keeps only one of them.
        return originalNetworkId == other.originalNetworkId
                && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originalNetworkId, displayName);
    }

    @Override
    public String toString() {
        return "ChannelInfo{id=" + id + ", displayNumber=" + displayNumber + ", displayName="
                + displayName + ", originalNetworkId=" + originalNetworkId + "}";
    }

    /** The stream a channel plays. */
    public static final class Stream {
        private final String url;

        public Stream(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
