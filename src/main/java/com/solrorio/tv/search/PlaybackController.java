/*
 * Runs channel search as one query to the TV provider's channel table. It matches the query as a
 * substring of name, number or description on browsable channels. The matches become result items,
 * with at most max of them. Provider errors give whatever was collected so far instead of an
 * exception.
 */
package com.solrorio.tv.search;

import android.content.Context;
import android.database.Cursor;

import com.solrorio.tv.data.Channel;

import java.util.ArrayList;
import java.util.List;

import tvcontract.ChannelUriHelper;

/**
 * Search with full EPG access: asks the TV provider for browsable channels whose name, number or
 * description contains the query.
 */
public final class PlaybackController implements SearchDataSource {
    public final Context context;

    public PlaybackController(Context context) {
        // The application context is kept so the controller does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public List search(int max, int type, String query) {
        ArrayList<LocalSearchProvider.SearchResultItem> results = new ArrayList<>();
        // Wrapping in % makes LIKE a substring match. A % or _ typed in the query also acts as a
        // wildcard.
        String like = "%" + query + "%";
        // A null projection returns all columns, which Channel.fromCursor reads.
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(ChannelUriHelper.Channels.CONTENT_URI, null,
                "browsable = 1 AND (display_name LIKE ? OR display_number LIKE ? OR description LIKE ?)",
                new String[] {like, like, like}, null)) {
            // A null cursor gives an empty list. The size check stops at max rows, so max 0
            // returns nothing.
            while (cursor != null && cursor.moveToNext() && results.size() < max) {
                Channel channel = Channel.fromCursor(cursor);
                results.add(new LocalSearchProvider.SearchResultItem(channel.getId(), channel.getDisplayNumber(),
                        channel.getDisplayName(), channel.getDescription(),
                        ChannelUriHelper.buildChannelLogoUri(channel.getId()).toString()));
            }
        } catch (RuntimeException e) {
            // Errors are only printed; the rows added before the failure are still returned.
            e.printStackTrace();
        }
        return results;
    }
}
