/*
 * Looks up the program airing on a channel right now. It queries the programs content URI built
 * for that channel and turns the first row into a Program. The started flag is set by start() and
 * is never read by the lookup.
 */
package com.solrorio.tv.data;

import android.content.Context;
import android.database.Cursor;

import tvcontract.ChannelUriHelper;

/** Reads programs of the in-app TV provider: the program on air on a channel. */
public final class ProgramDataManager {
    public final Context context;
    public boolean started;

    public ProgramDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        started = true;
    }

    /** The program on air now on the channel, or null. */
    public Program getCurrentProgram(long channelId) {
        // The same instant is both ends of the time range, so the query asks for programs covering
        // this moment; if several rows come back only the first is used.
        long now = System.currentTimeMillis();
        // try-with-resources closes the cursor on every path, including the early return, and a
        // null cursor is simply skipped.
        try (Cursor cursor = context.getContentResolver().query(
                ChannelUriHelper.buildProgramsUriForChannel(channelId, now, now), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Program.fromCursor(cursor);
            }
        } catch (RuntimeException e) {
            // Any runtime failure of the query is logged and ends as null, so callers get either a
            // Program or null.
            e.printStackTrace();
        }
        return null;
    }
}
