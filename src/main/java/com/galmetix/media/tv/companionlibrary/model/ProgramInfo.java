/*
 * Holds one row of a programs or recorded-programs table as public fields, plus guide-import
 * values that have no column. fromCursor reads a row into a new object, and toContentValues writes
 * one back as ContentValues. copy moves every field, and Builder.build uses it to hand out
 * separate instances. Ratings are kept as TvContentRating objects and stored as comma-joined
 * flattened text. Genres go through ChannelUriHelper's encode and parse. The provider-data blob is
 * read through ChannelModelData.
 */
package com.galmetix.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContentRating;
import android.text.TextUtils;

import tvcontract.ChannelUriHelper;

/**
 * One program (or recorded program) of the app's TV provider, with the TvContract program columns
 * as fields. channelId is the channel's row id in the provider, or the EPG id of the channel in
 * the app's own program database.
 */
public class ProgramInfo {
    /**
     * Marks a program that has no row yet; while id holds this value, toContentValues leaves "_id"
     * out.
     */
    public static final long INVALID_PROGRAM_ID = -1;

    /** Columns read by {@link #fromCursor}; start and end time are at index 2 and 3. */
    public static final String[] PROJECTION = {
            "_id", "channel_id", "start_time_utc_millis", "end_time_utc_millis", "package_name",
            "title", "episode_title", "season_display_number", "season_title",
            "episode_display_number", "short_description", "long_description", "broadcast_genre",
            "canonical_genre", "content_rating", "poster_art_uri", "thumbnail_uri", "video_width",
            "video_height", "audio_language", "searchable", "recording_prohibited",
            "internal_provider_data", "internal_provider_flag1", "internal_provider_flag2",
            "internal_provider_flag3", "internal_provider_flag4", "version_number", "series_id"};

    public long id = INVALID_PROGRAM_ID;
    public String packageName;
    public String inputId;
    /**
     * -1 means no channel; toContentValues writes it as a NULL channel_id, and fromCursor keeps -1
     * when the column is NULL.
     */
    public long channelId = -1;
    public String title;
    public String episodeTitle;
    public String seasonDisplayNumber;
    public String seasonTitle;
    public String episodeDisplayNumber;
    public long startTimeUtcMillis;
    public long endTimeUtcMillis;
    public String shortDescription;
    public String longDescription;
    public String[] broadcastGenres;
    public String[] canonicalGenres;
    public TvContentRating[] contentRatings;
    public String posterArtUri;
    public String thumbnailUri;
    public int videoWidth;
    public int videoHeight;
    public String audioLanguage;
    /**
     * Defaults to 1, so a program is searchable unless a caller or a non-NULL column says
     * otherwise.
     */
    public int searchable = 1;
    public int recordingProhibited;
    /**
     * Raw bytes of the provider-data column; getInternalProviderData parses them as
     * ChannelModelData JSON, and Builder.setChannelData fills them.
     */
    public byte[] internalProviderData;
    public long internalProviderFlag1;
    public long internalProviderFlag2;
    public long internalProviderFlag3;
    public long internalProviderFlag4;
    public int versionNumber;
    public String seriesId;

    // Recorded programs
    public String recordingDataUri;
    public long recordingDataBytes;
    public long recordingDurationMillis;
    public long recordingExpireTimeUtcMillis;
    /** Recording state of the app (e.g. 1 = finished). */
    public int state;

    // Values of the guide import that have no provider column
    public String channelName;
    /**
     * Neither state nor the guide-import values from channelName on have a column: toContentValues
     * and fromCursor skip them, and only copy carries them from one object to another.
     */
    public int flags;
    public String seriesName;
    public String contentId;
    public String eventId;
    public String streamUrl;
    public String genreLabel;
    public String sourceId;
    public int priority;
    public String source;

    public ProgramInfo() {
    }

    public String getTitle() {
        return title;
    }

    /** Integer columns are put as Long: the program database binds them as such. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Left out for an unsaved program, so the values for an insert carry no _id.
        if (id != INVALID_PROGRAM_ID) {
            values.put("_id", id);
        }
        // putText turns null and "" alike into a NULL column, so an empty title is stored as no
        // title.
        putText(values, "package_name", packageName);
        if (channelId != -1) {
            values.put("channel_id", channelId);
        } else {
            values.putNull("channel_id");
        }
        putText(values, "title", title);
        putText(values, "episode_title", episodeTitle);
        putText(values, "season_display_number", seasonDisplayNumber);
        putText(values, "season_title", seasonTitle);
        putText(values, "episode_display_number", episodeDisplayNumber);
        putText(values, "short_description", shortDescription);
        putText(values, "long_description", longDescription);
        putText(values, "poster_art_uri", posterArtUri);
        putText(values, "thumbnail_uri", thumbnailUri);
        putText(values, "audio_language", audioLanguage);
        // An empty genre array is written as NULL, not as an empty encoded string; non-empty
        // arrays go through Genres.encode, which fromCursor reverses with Genres.parse.
        putText(values, "broadcast_genre", broadcastGenres == null || broadcastGenres.length == 0
                ? null : ChannelUriHelper.Programs.Genres.encode(broadcastGenres));
        putText(values, "canonical_genre", canonicalGenres == null || canonicalGenres.length == 0
                ? null : ChannelUriHelper.Programs.Genres.encode(canonicalGenres));
        putText(values, "content_rating", flattenRatings(contentRatings));
        values.put("start_time_utc_millis", startTimeUtcMillis);
        values.put("end_time_utc_millis", endTimeUtcMillis);
        values.put("version_number", (long) versionNumber);
        // Width and height are put only when positive; otherwise the key is absent from the
        // values, so an update leaves the stored column as it is.
        if (videoWidth > 0) values.put("video_width", (long) videoWidth);
        if (videoHeight > 0) values.put("video_height", (long) videoHeight);
        // An empty byte array is treated like no data and written as NULL.
        if (internalProviderData != null && internalProviderData.length > 0) {
            values.put("internal_provider_data", internalProviderData);
        } else {
            values.putNull("internal_provider_data");
        }
        values.put("searchable", (long) searchable);
        values.put("recording_prohibited", (long) recordingProhibited);
        values.put("internal_provider_flag1", internalProviderFlag1);
        values.put("internal_provider_flag2", internalProviderFlag2);
        values.put("internal_provider_flag3", internalProviderFlag3);
        values.put("internal_provider_flag4", internalProviderFlag4);
        putText(values, "series_id", seriesId);
        // A non-null recordingDataUri is what marks a recorded program: only then are input_id and
        // the recording columns put, and for a plain program those keys are absent.
        if (recordingDataUri != null) {
            putText(values, "input_id", inputId);
            values.put("recording_data_uri", recordingDataUri);
            values.put("recording_data_bytes", recordingDataBytes);
            values.put("recording_duration_millis", recordingDurationMillis);
            // An expiry of 0 or less means none and is written as NULL.
            if (recordingExpireTimeUtcMillis > 0) {
                values.put("recording_expire_time_utc_millis", recordingExpireTimeUtcMillis);
            } else {
                values.putNull("recording_expire_time_utc_millis");
            }
        }
        return values;
    }

    public ContentValues getValues() {
        return toContentValues();
    }

    /**
     * Gives the same values as the instance method; a null program throws NullPointerException.
     */
    public static ContentValues toContentValues(ProgramInfo program) {
        return program.toContentValues();
    }

    private static void putText(ContentValues values, String column, String value) {
        if (TextUtils.isEmpty(value)) {
            values.putNull(column);
        } else {
            values.put(column, value);
        }
    }

    private static String flattenRatings(TvContentRating[] ratings) {
        // Null or empty gives null, which putText then writes as NULL.
        if (ratings == null || ratings.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (TvContentRating rating : ratings) {
            // Joins the flattenToString forms with bare commas; for example, two ratings A and B
            // give "A,B".
            if (sb.length() > 0) sb.append(',');
            sb.append(rating.flattenToString());
        }
        return sb.toString();
    }

    private static TvContentRating[] parseRatings(String text) {
        if (TextUtils.isEmpty(text)) return null;
        // The split removes spaces around each comma, so "A , B" and "A,B" parse alike.
        String[] parts = text.split("\\s*,\\s*");
        TvContentRating[] ratings = new TvContentRating[parts.length];
        int n = 0;
        for (String part : parts) {
            try {
                // n++ is evaluated before unflattenFromString runs, so when parsing throws, n--
                // gives the slot back and the next good rating overwrites it.
                ratings[n++] = TvContentRating.unflattenFromString(part);
            } catch (IllegalArgumentException e) {
                n--;
            }
        }
        // With one bad part out of three, n ends at 2 and the first two slots are copied into a
        // two-element array. If no part is bad, the array is returned as is. If every part is bad,
        // the result is an empty array, not null.
        if (n == parts.length) return ratings;
        TvContentRating[] valid = new TvContentRating[n];
        System.arraycopy(ratings, 0, valid, 0, n);
        return valid;
    }

    /** Reads the current row (a program or a recorded program); missing columns keep defaults. */
    public static ProgramInfo fromCursor(Cursor cursor) {
        ProgramInfo p = new ProgramInfo();
        int i;
        // A column is read only when the cursor has it and it is not NULL; getColumnIndex gives -1
        // for a column the projection lacks. So a cursor over PROJECTION, which has no input_id or
        // recording columns, leaves those fields at their defaults.
        if ((i = cursor.getColumnIndex("_id")) >= 0 && !cursor.isNull(i)) p.id = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("package_name")) >= 0 && !cursor.isNull(i)) p.packageName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("input_id")) >= 0 && !cursor.isNull(i)) p.inputId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("channel_id")) >= 0 && !cursor.isNull(i)) p.channelId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("title")) >= 0 && !cursor.isNull(i)) p.title = cursor.getString(i);
        if ((i = cursor.getColumnIndex("episode_title")) >= 0 && !cursor.isNull(i)) p.episodeTitle = cursor.getString(i);
        if ((i = cursor.getColumnIndex("season_display_number")) >= 0 && !cursor.isNull(i)) p.seasonDisplayNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("season_title")) >= 0 && !cursor.isNull(i)) p.seasonTitle = cursor.getString(i);
        if ((i = cursor.getColumnIndex("episode_display_number")) >= 0 && !cursor.isNull(i)) p.episodeDisplayNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("short_description")) >= 0 && !cursor.isNull(i)) p.shortDescription = cursor.getString(i);
        if ((i = cursor.getColumnIndex("long_description")) >= 0 && !cursor.isNull(i)) p.longDescription = cursor.getString(i);
        if ((i = cursor.getColumnIndex("broadcast_genre")) >= 0 && !cursor.isNull(i)) p.broadcastGenres = ChannelUriHelper.Programs.Genres.parse(cursor.getString(i));
        if ((i = cursor.getColumnIndex("canonical_genre")) >= 0 && !cursor.isNull(i)) p.canonicalGenres = ChannelUriHelper.Programs.Genres.parse(cursor.getString(i));
        // A rating entry that cannot be parsed is dropped by parseRatings instead of failing the
        // whole row.
        if ((i = cursor.getColumnIndex("content_rating")) >= 0 && !cursor.isNull(i)) p.contentRatings = parseRatings(cursor.getString(i));
        if ((i = cursor.getColumnIndex("poster_art_uri")) >= 0 && !cursor.isNull(i)) p.posterArtUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("thumbnail_uri")) >= 0 && !cursor.isNull(i)) p.thumbnailUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("start_time_utc_millis")) >= 0 && !cursor.isNull(i)) p.startTimeUtcMillis = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("end_time_utc_millis")) >= 0 && !cursor.isNull(i)) p.endTimeUtcMillis = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("video_width")) >= 0 && !cursor.isNull(i)) p.videoWidth = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("video_height")) >= 0 && !cursor.isNull(i)) p.videoHeight = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("audio_language")) >= 0 && !cursor.isNull(i)) p.audioLanguage = cursor.getString(i);
        if ((i = cursor.getColumnIndex("searchable")) >= 0 && !cursor.isNull(i)) p.searchable = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("recording_prohibited")) >= 0 && !cursor.isNull(i)) p.recordingProhibited = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("internal_provider_data")) >= 0 && !cursor.isNull(i)) p.internalProviderData = cursor.getBlob(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag1")) >= 0 && !cursor.isNull(i)) p.internalProviderFlag1 = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag2")) >= 0 && !cursor.isNull(i)) p.internalProviderFlag2 = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag3")) >= 0 && !cursor.isNull(i)) p.internalProviderFlag3 = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("internal_provider_flag4")) >= 0 && !cursor.isNull(i)) p.internalProviderFlag4 = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("version_number")) >= 0 && !cursor.isNull(i)) p.versionNumber = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("series_id")) >= 0 && !cursor.isNull(i)) p.seriesId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("recording_data_uri")) >= 0 && !cursor.isNull(i)) p.recordingDataUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("recording_data_bytes")) >= 0 && !cursor.isNull(i)) p.recordingDataBytes = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("recording_duration_millis")) >= 0 && !cursor.isNull(i)) p.recordingDurationMillis = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("recording_expire_time_utc_millis")) >= 0 && !cursor.isNull(i)) p.recordingExpireTimeUtcMillis = cursor.getLong(i);
        return p;
    }

    /** Copies every field of src into dest. */
    public static void copy(ProgramInfo dest, ProgramInfo src) {
        // Arrays and the provider-data bytes are copied by reference, so dest and src share them
        // afterwards; changing an element of one shows in the other.
        dest.id = src.id;
        dest.packageName = src.packageName;
        dest.inputId = src.inputId;
        dest.channelId = src.channelId;
        dest.title = src.title;
        dest.episodeTitle = src.episodeTitle;
        dest.seasonDisplayNumber = src.seasonDisplayNumber;
        dest.seasonTitle = src.seasonTitle;
        dest.episodeDisplayNumber = src.episodeDisplayNumber;
        dest.startTimeUtcMillis = src.startTimeUtcMillis;
        dest.endTimeUtcMillis = src.endTimeUtcMillis;
        dest.shortDescription = src.shortDescription;
        dest.longDescription = src.longDescription;
        dest.broadcastGenres = src.broadcastGenres;
        dest.canonicalGenres = src.canonicalGenres;
        dest.contentRatings = src.contentRatings;
        dest.posterArtUri = src.posterArtUri;
        dest.thumbnailUri = src.thumbnailUri;
        dest.videoWidth = src.videoWidth;
        dest.videoHeight = src.videoHeight;
        dest.audioLanguage = src.audioLanguage;
        dest.searchable = src.searchable;
        dest.recordingProhibited = src.recordingProhibited;
        dest.internalProviderData = src.internalProviderData;
        dest.internalProviderFlag1 = src.internalProviderFlag1;
        dest.internalProviderFlag2 = src.internalProviderFlag2;
        dest.internalProviderFlag3 = src.internalProviderFlag3;
        dest.internalProviderFlag4 = src.internalProviderFlag4;
        dest.versionNumber = src.versionNumber;
        dest.seriesId = src.seriesId;
        dest.recordingDataUri = src.recordingDataUri;
        dest.recordingDataBytes = src.recordingDataBytes;
        dest.recordingDurationMillis = src.recordingDurationMillis;
        dest.recordingExpireTimeUtcMillis = src.recordingExpireTimeUtcMillis;
        dest.state = src.state;
        dest.channelName = src.channelName;
        dest.flags = src.flags;
        dest.seriesName = src.seriesName;
        dest.contentId = src.contentId;
        dest.eventId = src.eventId;
        dest.streamUrl = src.streamUrl;
        dest.genreLabel = src.genreLabel;
        dest.sourceId = src.sourceId;
        dest.priority = src.priority;
        dest.source = src.source;
    }

    @Override
    public String toString() {
        // Only the identity and time fields are shown, which is enough to tell programs apart in
        // logs.
        return "ProgramInfo{id=" + id + ", channelId=" + channelId + ", title=" + title
                + ", startTimeUtcMillis=" + startTimeUtcMillis + ", endTimeUtcMillis="
                + endTimeUtcMillis + "}";
    }

    /** The provider data, or null when the program has none or it can't be read. */
    public ChannelModelData getInternalProviderData() {
        // A new ChannelModelData is parsed on every call, so changes made to it affect nothing
        // here until its bytes are written back, for example through Builder.setChannelData.
        if (internalProviderData == null) return null;
        try {
            // Bytes that cannot be parsed give null, just like having no data.
            return new ChannelModelData(internalProviderData);
        } catch (ChannelModelData.MissingParamException e) {
            return null;
        }
    }

    /** Builds a program: set the fields of {@link #program}, then call {@link #build()}. */
    public static final class Builder {
        /**
         * The caller changes this object in place; build copies it, so later changes never reach
         * programs already built.
         */
        public final ProgramInfo program = new ProgramInfo();

        public Builder() {
        }

        /** Stores the provider data as the program's internal provider data. */
        public Builder setChannelData(ChannelModelData data) {
            // Stores the JSON text of data as bytes, which the ChannelModelData(byte[])
            // constructor reads back; null clears the provider data.
            program.internalProviderData = data == null ? null : data.toString().getBytes();
            return this;
        }

        /** A copy of the program built so far. */
        public ProgramInfo build() {
            ProgramInfo p = new ProgramInfo();
            copy(p, program);
            return p;
        }
    }
}
