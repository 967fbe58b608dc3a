/*
 * Static helpers over the TV provider's channel and program tables, all working through a
 * ContentResolver. saveChannel inserts or updates a ChannelInfo and writes a new row id back into
 * it. The getters read one channel, a display name or the browsable list.
 * DeleteChannelProgramsTask removes one service's channels and their programs off the main thread.
 * uriMatcher maps channel and program URIs, with or without a numeric id, to the MATCH_ codes.
 */
package com.solrorio.tuner.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import tvcontract.ChannelUriHelper;

/**
 * Reads and writes the app's channel rows in the TV provider (authority com.galmetix.media.tv).
 */
public final class ChannelUtil {

    /**
     * Codes returned by uriMatcher.match; any other URI gives NO_MATCH, which is -1.
     */
    public static final int MATCH_CHANNEL = 1;
    public static final int MATCH_CHANNEL_ID = 2;
    public static final int MATCH_PROGRAM = 3;
    public static final int MATCH_PROGRAM_ID = 4;

    /** Matches the provider's channel and program URIs. */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(ChannelUriHelper.AUTHORITY, "channel", MATCH_CHANNEL);
        // # matches only a numeric segment, so channel/12 gives MATCH_CHANNEL_ID while channel/abc
        // gives no match.
        uriMatcher.addURI(ChannelUriHelper.AUTHORITY, "channel/#", MATCH_CHANNEL_ID);
        uriMatcher.addURI(ChannelUriHelper.AUTHORITY, "program", MATCH_PROGRAM);
        uriMatcher.addURI(ChannelUriHelper.AUTHORITY, "program/#", MATCH_PROGRAM_ID);
    }

    private ChannelUtil() {
    }

    /**
     * Writes channel: its row is updated when it has an id, else inserted (for inputId when the
     * channel names none) and the new id is kept in channel.id.
     */
    public static void saveChannel(Context context, String inputId, ChannelInfo channel) {
        if (channel == null) {
            return;
        }
        // An inputId already on the channel wins; the argument only fills an empty one.
        if (TextUtils.isEmpty(channel.inputId) && !TextUtils.isEmpty(inputId)) {
            channel.inputId = inputId;
        }
        ContentValues values = channel.toContentValues();
        // browsable is put on top of toContentValues, so it is written on both insert and update.
        values.put("browsable", channel.browsable);
        ContentResolver resolver = context.getContentResolver();
        // An id other than INVALID_CHANNEL_ID means the row exists, which decides between update
        // and insert.
        if (channel.id != ChannelInfo.INVALID_CHANNEL_ID) {
            // The row is addressed by its URI, so the id is not also sent as a column value.
            values.remove("_id");
            resolver.update(ChannelUriHelper.buildChannelUri(channel.id), values, null, null);
        } else {
            Uri uri = resolver.insert(ChannelUriHelper.Channels.CONTENT_URI, values);
            // A null URI leaves channel.id at INVALID_CHANNEL_ID, so a later save tries the insert
            // again.
            if (uri != null) {
                channel.id = ContentUris.parseId(uri);
            }
        }
    }

    /** Stores the changed fields of an existing channel. */
    public static void updateChannel(Context context, String inputId, ChannelInfo channel) {
        saveChannel(context, inputId, channel);
    }

    /** The channel at channelUri, or null when there is none. */
    public static ChannelInfo getChannel(Context context, Uri channelUri) {
        if (channelUri == null) {
            return null;
        }
        // try-with-resources closes the cursor on every path, including the early return; a null
        // cursor is skipped by the check below.
        try (Cursor cursor = context.getContentResolver().query(channelUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ChannelInfo.fromCursor(cursor);
            }
        }
        return null;
    }

    /** Display name of channel channelId, or null when there is no such channel. */
    public static String getChannelDisplayName(ContentResolver resolver, String inputId, long channelId) {
        // Only display_name is requested, so column 0 holds that value.
        try (Cursor cursor = resolver.query(ChannelUriHelper.buildChannelUri(channelId),
                new String[]{"display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /** All channels shown in the channel list (browsable = 1, home-screen rows left out), in provider order. */
    public static List<ChannelInfo> getBrowsableChannels(ContentResolver resolver) {
        List<ChannelInfo> channels = new ArrayList<>();
        // A row passes only when browsable is "1" and type is not "TYPE_PREVIEW"; a null sort
        // order leaves the provider's default order.
        try (Cursor cursor = resolver.query(ChannelUriHelper.Channels.CONTENT_URI, null,
                "browsable=? AND type!=?", new String[]{"1", "TYPE_PREVIEW"}, null)) {
            // A null cursor ends the loop at once, giving an empty list rather than null.
            while (cursor != null && cursor.moveToNext()) {
                channels.add(ChannelInfo.fromCursor(cursor));
            }
        }
        return channels;
    }

    /**
     * Deletes the channels of one service (playlist hash, stored in internal_provider_flag4) and
     * their programs, in the background.
     */
    public static class DeleteChannelProgramsTask extends AsyncTask<Void, Void, Integer> {
        public final Context context;
        public final String inputId;
        public final long playlistHash;

        public DeleteChannelProgramsTask(Context context, String inputId, long playlistHash) {
            // Only the application context is kept, so the task holds no screen's context while it
            // runs.
            this.context = context.getApplicationContext();
            this.inputId = inputId;
            this.playlistHash = playlistHash;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContentResolver resolver = context.getContentResolver();
            // The hash as decimal text, compared with internal_provider_flag4; for example, -42
            // becomes "-42".
            String[] selectionArgs = {String.valueOf(playlistHash)};
            List<Long> channelIds = new ArrayList<>();
            // Channel ids are collected first because programs are deleted by channel_id, and the
            // ids can't be found once the channel rows are gone.
            try (Cursor cursor = resolver.query(ChannelUriHelper.Channels.CONTENT_URI, new String[]{"_id"},
                    "internal_provider_flag4=?", selectionArgs, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    channelIds.add(cursor.getLong(0));
                }
            }
            for (long channelId : channelIds) {
                // One delete per channel, and all programs go before the channels are deleted.
                resolver.delete(ChannelUriHelper.Programs.CONTENT_URI, "channel_id=?",
                        new String[]{String.valueOf(channelId)});
            }
            // Returns the number of channel rows deleted; program deletions are not counted.
            return resolver.delete(ChannelUriHelper.Channels.CONTENT_URI, "internal_provider_flag4=?", selectionArgs);
        }
    }
}
