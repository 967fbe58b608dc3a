/*
 * Immutable-by-convention channel row values. They come from filling a CacheModel builder and
 * passing it to the constructor, which copies the builder's ContentValues, or from fromCursor,
 * which fills a builder from the cursor's current row.
 */
package channelstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * The column values of one channel row of the TV provider.
 */
public final class ChannelValues {
    public final ContentValues values;

    public ChannelValues(CacheModel builder) {
        // Copies the builder's values, so later setter calls on the builder do not change this
        // object.
        this.values = new ContentValues(builder.values);
    }

    /** The row id, -1 when the values have none. */
    public long getId() {
        // getAsLong gives null when the key is absent or not convertible; both cases map to -1.
        // Example: values from a builder without "_id" report -1.
        Long id = values.getAsLong("_id");
        return id == null ? -1 : id;
    }

    /** The values of the cursor's current row. */
    public static ChannelValues fromCursor(Cursor cursor) {
        CacheModel builder = new CacheModel();
        // Copies every column of the row the cursor is positioned on; the cursor must already
        // point at a valid row.
        DatabaseUtils.cursorRowToContentValues(cursor, builder.values);
        return new ChannelValues(builder);
    }

    /** Collects the values of a channel row. */
    public static final class CacheModel {
        public final ContentValues values = new ContentValues();

        /** The link the home screen opens for the channel. */
        public CacheModel setUri(Uri uri) {
            // A null uri is stored as an explicit null, which clears the column when the values
            // are written.
            values.put("app_link_intent_uri", uri == null ? null : uri.toString());
            return this;
        }
    }
}
