/*
 * Models one program row. `fromCursor` fills it from whatever columns a query returned, the parcel
 * methods carry it between components, and `Builder` makes a copy with changed start or end times.
 * Genres and content ratings are held as arrays: both are parsed from their text columns, and the
 * ratings are flattened back to comma-joined text for parcels. All fields are private and set only
 * inside the class, so a `Program` changes only by building a new copy.
 */
package com.solrorio.tv.data;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContentRating;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tvcontract.ChannelUriHelper;

/** A program of the Live TV screens, read from the app's TV provider. */
public final class Program implements Parcelable {
    /**
     * -1 marks a missing row id or channel id until a cursor or parcel supplies one.
     */
    private long id = -1;
    private long channelId = -1;
    private String packageName;
    private String title;
    private String episodeTitle;
    private String seasonNumber;
    private String episodeNumber;
    private String description;
    private String longDescription;
    private String posterArtUri;
    private String thumbnailUri;
    private String seriesId;
    private String[] canonicalGenres;
    private TvContentRating[] contentRatings;
    private long startTimeUtcMillis;
    private long endTimeUtcMillis;

    private Program() {
    }

    /** Reads the current row of a program cursor; missing columns keep their defaults. */
    public static Program fromCursor(Cursor cursor) {
        Program p = new Program();
        int i;
        if ((i = cursor.getColumnIndex("_id")) >= 0 && !cursor.isNull(i)) p.id = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("channel_id")) >= 0 && !cursor.isNull(i)) p.channelId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("package_name")) >= 0) p.packageName = cursor.getString(i);
        if ((i = cursor.getColumnIndex("title")) >= 0) p.title = cursor.getString(i);
        if ((i = cursor.getColumnIndex("episode_title")) >= 0) p.episodeTitle = cursor.getString(i);
        if ((i = cursor.getColumnIndex("season_display_number")) >= 0) p.seasonNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("episode_display_number")) >= 0) p.episodeNumber = cursor.getString(i);
        if ((i = cursor.getColumnIndex("short_description")) >= 0) p.description = cursor.getString(i);
        if ((i = cursor.getColumnIndex("long_description")) >= 0) p.longDescription = cursor.getString(i);
        if ((i = cursor.getColumnIndex("poster_art_uri")) >= 0) p.posterArtUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("thumbnail_uri")) >= 0) p.thumbnailUri = cursor.getString(i);
        if ((i = cursor.getColumnIndex("series_id")) >= 0) p.seriesId = cursor.getString(i);
        // A null genre or rating column leaves its array null rather than empty.
        if ((i = cursor.getColumnIndex("canonical_genre")) >= 0 && !cursor.isNull(i)) {
            p.canonicalGenres = ChannelUriHelper.Programs.Genres.parse(cursor.getString(i));
        }
        if ((i = cursor.getColumnIndex("content_rating")) >= 0 && !cursor.isNull(i)) {
            p.contentRatings = parseRatings(cursor.getString(i));
        }
        // Null times stay 0.
        if ((i = cursor.getColumnIndex("start_time_utc_millis")) >= 0 && !cursor.isNull(i)) p.startTimeUtcMillis = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("end_time_utc_millis")) >= 0 && !cursor.isNull(i)) p.endTimeUtcMillis = cursor.getLong(i);
        return p;
    }

    private static TvContentRating[] parseRatings(String text) {
        // Null or empty text gives null, not an empty array.
        if (TextUtils.isEmpty(text)) return null;
        List<TvContentRating> ratings = new ArrayList<>();
        // Splits on commas with any surrounding blanks, e.g. "a , b" gives "a" and "b".
        for (String part : text.split("\\s*,\\s*")) {
            try {
                // A piece that `unflattenFromString` rejects is dropped and the rest are kept, so
                // text in which every piece is rejected gives an empty array.
                ratings.add(TvContentRating.unflattenFromString(part));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return ratings.toArray(new TvContentRating[0]);
    }

    public long getId() {
        return id;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getPosterArtUri() {
        return posterArtUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String[] getCanonicalGenres() {
        return canonicalGenres;
    }

    public TvContentRating[] getContentRatings() {
        return contentRatings;
    }

    public long getStartTimeUtcMillis() {
        return startTimeUtcMillis;
    }

    public long getEndTimeUtcMillis() {
        return endTimeUtcMillis;
    }

    public long getDurationMillis() {
        // Subtracts the stored values as they are, e.g. a start of 1000 and an end of 4600 give
        // 3600.
        return endTimeUtcMillis - startTimeUtcMillis;
    }

    /** Loads the poster art into the image cache at the given size. */
    public void prefetchPosterArt(Context context, int maxWidth, int maxHeight) {
        if (!TextUtils.isEmpty(posterArtUri)) {
            Glide.with(context.getApplicationContext()).load(Uri.parse(posterArtUri)).preload(maxWidth, maxHeight);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of the values written here must match `createFromParcel` exactly, because a
        // parcel is read back by position. A new field has to be added at the same place in both
        // methods.
        out.writeLong(id);
        out.writeLong(channelId);
        out.writeString(packageName);
        out.writeString(title);
        out.writeString(episodeTitle);
        out.writeString(seasonNumber);
        out.writeString(episodeNumber);
        out.writeString(description);
        out.writeString(longDescription);
        out.writeString(posterArtUri);
        out.writeString(thumbnailUri);
        out.writeString(seriesId);
        // `writeStringArray` accepts null, and `createStringArray` turns it back into null.
        out.writeStringArray(canonicalGenres);
        // The ratings travel as one flattened string. A null or empty array is written as null,
        // which `parseRatings` reads back as null, so an empty array comes back as null.
        out.writeString(flattenRatings(contentRatings));
        out.writeLong(startTimeUtcMillis);
        out.writeLong(endTimeUtcMillis);
    }

    private static String flattenRatings(TvContentRating[] ratings) {
        if (ratings == null || ratings.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (TvContentRating rating : ratings) {
            // A comma goes before every rating except the first, e.g. two ratings give "r1,r2".
            if (sb.length() > 0) sb.append(',');
            sb.append(rating.flattenToString());
        }
        return sb.toString();
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel in) {
            Program p = new Program();
            p.id = in.readLong();
            p.channelId = in.readLong();
            p.packageName = in.readString();
            p.title = in.readString();
            p.episodeTitle = in.readString();
            p.seasonNumber = in.readString();
            p.episodeNumber = in.readString();
            p.description = in.readString();
            p.longDescription = in.readString();
            p.posterArtUri = in.readString();
            p.thumbnailUri = in.readString();
            p.seriesId = in.readString();
            p.canonicalGenres = in.createStringArray();
            p.contentRatings = parseRatings(in.readString());
            p.startTimeUtcMillis = in.readLong();
            p.endTimeUtcMillis = in.readLong();
            return p;
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    @Override
    public String toString() {
        return "Program{id=" + id + ", channelId=" + channelId + ", title=" + title
                + ", start=" + startTimeUtcMillis + ", end=" + endTimeUtcMillis + "}";
    }

    /** Builds a changed copy of a program. */
    public static final class Builder {
        /**
         * The builder edits this one private `Program`. `build` hands out a fresh copy each time,
         * so later setter calls do not change programs already built.
         */
        private final Program program = new Program();

        public Builder() {
        }

        public Builder(Program other) {
            program.id = other.id;
            program.channelId = other.channelId;
            program.packageName = other.packageName;
            program.title = other.title;
            program.episodeTitle = other.episodeTitle;
            program.seasonNumber = other.seasonNumber;
            program.episodeNumber = other.episodeNumber;
            program.description = other.description;
            program.longDescription = other.longDescription;
            program.posterArtUri = other.posterArtUri;
            program.thumbnailUri = other.thumbnailUri;
            program.seriesId = other.seriesId;
            program.canonicalGenres = other.canonicalGenres;
            // The genre and rating arrays are shared with the source by reference, not copied.
            program.contentRatings = other.contentRatings;
            program.startTimeUtcMillis = other.startTimeUtcMillis;
            program.endTimeUtcMillis = other.endTimeUtcMillis;
        }

        public Builder setStartTimeUtcMillis(long startTimeUtcMillis) {
            program.startTimeUtcMillis = startTimeUtcMillis;
            return this;
        }

        public Builder setEndTimeUtcMillis(long endTimeUtcMillis) {
            program.endTimeUtcMillis = endTimeUtcMillis;
            return this;
        }

        public Program build() {
            // The copy constructor makes the returned `Program` a separate object from the one
            // this builder keeps editing.
            Builder copy = new Builder(program);
            return copy.program;
        }
    }
}
