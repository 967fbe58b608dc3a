/*
 * Queries the content provider with the uri as given, maps the first row through
 * ChannelInfo.fromCursor, and turns every failure into null.
 */
package app.tvinput;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

/**
 * Reads the channel row a channel uri points to.
 */
public final class ChannelLookup {
    private ChannelLookup() {
    }

    /** Returns the channel of the uri, or null when the uri is null or names no row. */
    public static ChannelInfo resolveChannel(ContentResolver resolver, Uri channelUri) {
        if (channelUri == null) {
            return null;
        }
        // try-with-resources closes the cursor on every path, and a null cursor is simply skipped
        // by both the close and the check below.
        try (Cursor cursor = resolver.query(channelUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ChannelInfo.fromCursor(cursor);
            }
        } catch (RuntimeException e) {
            // Runtime failures of the query or the row mapping are printed and become null, so
            // callers cannot tell a failed query from a missing row.
            e.printStackTrace();
        }
        return null;
    }
}
