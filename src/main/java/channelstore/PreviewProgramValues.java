/*
 * Preview program row values built the same way as channel values. The CacheModel setters collect
 * URI columns as strings, the constructor copies them, and toContentValues hands out yet another
 * copy for inserts and updates.
 */
package channelstore;

import android.content.ContentValues;
import android.net.Uri;

/**
 * The column values of one preview program row of the TV provider.
 */
public final class PreviewProgramValues {
    public final ContentValues values;

    public PreviewProgramValues(CacheModel builder) {
        // Copy so the builder can be reused or changed without affecting this instance.
        this.values = new ContentValues(builder.values);
    }

    public ContentValues toContentValues() {
        // A fresh copy each call, so a caller that adds columns before an insert does not alter
        // this object.
        return new ContentValues(values);
    }

    /** Collects the values of a preview program row. */
    public static final class CacheModel {
        public final ContentValues values = new ContentValues();

        public CacheModel setPosterArtUri(Uri uri) {
            // A null uri stores an explicit null, so writing these values clears the column.
            values.put("poster_art_uri", uri == null ? null : uri.toString());
            return this;
        }

        /** The link the home screen opens for the program. */
        public CacheModel setIntentUri(Uri uri) {
            values.put("intent_uri", uri == null ? null : uri.toString());
            return this;
        }
    }
}
