/*
 * Builds home-screen preview channels from the browsable live channels in the TV channel table,
 * and reports the "browse" action type. favoritesChannel, recommendedChannel and
 * publishGroupChannels each read the table again through liveChannels. Each turns rows into
 * programs with ChannelRow.toProgram and wraps them in a channel made by newChannel. Only the
 * group path publishes and refreshes its own channels; the other two return theirs to the caller.
 * removeGroupChannels finds and deletes published group channels by their GROUP_PREFIX provider
 * id, and no state is kept between calls.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.playlist.PrefsHelper;
import app.preview.ActionSource;
import app.preview.PreviewChannel;
import app.preview.PreviewChannelHelper;
import app.preview.PreviewProgram;

import channelstore.ChannelRefresher;

import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tvcontract.ChannelUriHelper;

/**
 * Project helper parked in this package: the "browse" action source of the deep-link dispatcher
 * (cosmidvr://nav/browse opens the live channel list), and the home-screen preview channels built
 * from the live channels: favourites (display number "0-..."), recommended, and one per channel
 * group (network_affiliation) while groups integration is on.
 */
public final class BrowseSource implements ActionSource {

    /** internal_provider_id of the favourites and recommended channels; group ones start with GROUP_PREFIX. */
    public static final String FAVORITES_ID = "FAV";
    public static final String RECOMMENDED_ID = "REC";
    public static final String GROUP_PREFIX = "GROUP:";
    /** Most programs shown in the recommended channel. */
    public static final int RECOMMENDED_MAX = 20;

    /**
     * The cursor reads below go by column index (0 id, 1 name, 2 number, 3 description, 4 group, 5
     * type, 6 provider id, 7 browsable), so reordering this array breaks both liveChannels and
     * removeGroupChannels.
     */
    private static final String[] CHANNEL_PROJECTION = {
            "_id", "display_name", "display_number", "description", "network_affiliation", "type",
            "internal_provider_id", "browsable"};

    public BrowseSource() {
    }

    /** The sync service's start; the context is not kept (every builder below takes its own). */
    public BrowseSource(Context context) {
        this();
    }

    /** The favourites channel: every live channel marked favourite. */
    public static PreviewChannel favoritesChannel(Context context) {
        PreviewChannel channel = newChannel(context.getString(R.string.homelist_name_favorites), FAVORITES_ID);
        for (ChannelRow row : liveChannels(context)) {
            // Favourites are found only by the display-number prefix, so a channel numbered "0-12"
            // is taken and one numbered "12" is not; a null number is skipped.
            if (row.number != null && row.number.startsWith("0-")) {
                channel.programs.add(row.toProgram());
            }
        }
        return channel;
    }

    /**
     * The recommended channel: the first live channels in provider order; with no channel yet, the
     * app's own entry that opens the set-up.
     */
    public static PreviewChannel recommendedChannel(Context context) {
        PreviewChannel channel = newChannel(context.getString(R.string.homelist_name_recommended), RECOMMENDED_ID);
        for (ChannelRow row : liveChannels(context)) {
            // The check runs before each add, so with 30 live channels the loop adds 20 and breaks
            // on the 21st, leaving exactly RECOMMENDED_MAX programs.
            if (channel.programs.size() >= RECOMMENDED_MAX) {
                break;
            }
            channel.programs.add(row.toProgram());
        }
        // Keeps the channel from being empty when no live channel exists. This entry reuses
        // RECOMMENDED_ID as its ids and sets no playbackId.
        if (channel.programs.isEmpty()) {
            PreviewProgram setup = new PreviewProgram();
            setup.programId = RECOMMENDED_ID;
            setup.contentId = RECOMMENDED_ID;
            setup.title = context.getString(R.string.preview_setup_title);
            setup.description = context.getString(R.string.preview_setup_description);
            setup.type = "COSMIDVR";
            channel.programs.add(setup);
        }
        return channel;
    }

    /** Publishes one channel per channel group while groups integration is on (a premium feature). */
    public static void publishGroupChannels(Context context) {
        // Both preferences must be on. When either is off, this returns without removing group
        // channels that were already published; removeGroupChannels does that separately.
        if (!PrefsHelper.isGroupsIntegrationEnabled(context) || !PrefsHelper.isGroupedLayoutEnabled(context)) {
            return;
        }
        // Keyed by the exact group string, so every row lands in one channel. Insertion order
        // keeps groups in the order their first channel appears.
        Map<String, PreviewChannel> groups = new LinkedHashMap<>();
        for (ChannelRow row : liveChannels(context)) {
            if (row.group == null || row.group.isEmpty()) {
                continue;
            }
            PreviewChannel channel = groups.get(row.group);
            if (channel == null) {
                channel = newChannel(row.group, GROUP_PREFIX + row.group);
                groups.put(row.group, channel);
            }
            channel.programs.add(row.toProgram());
        }
        for (PreviewChannel channel : groups.values()) {
            long channelId = PreviewChannelHelper.publishChannel(context, channel);
            // Only an id above -1 counts as published, and only then is the channel's content
            // refreshed.
            if (channelId > -1) {
                ChannelRefresher.refresh(context, channelId);
            }
        }
    }

    /** Removes the group channels from the home screen. */
    public static void removeGroupChannels(Context context) {
        List<Long> ids = new ArrayList<>();
        // Reads every channel, not only live ones, because the group channels are preview channels
        // that liveChannels filters out.
        Cursor cursor = context.getContentResolver().query(ChannelUriHelper.Channels.CONTENT_URI,
                CHANNEL_PROJECTION, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                String providerId = cursor.getString(6);
                if ("TYPE_PREVIEW".equals(cursor.getString(5)) && providerId != null
                        && providerId.startsWith(GROUP_PREFIX)) {
                    ids.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Deletes run only after the cursor is closed, from the ids collected above.
        for (long id : ids) {
            context.getContentResolver().delete(ChannelUriHelper.buildChannelUri(id), null, null);
        }
    }

    private static PreviewChannel newChannel(String name, String providerId) {
        PreviewChannel channel = new PreviewChannel();
        channel.name = name;
        // The description is simply the channel name, so group channels show their group name
        // twice.
        channel.description = name;
        channel.internalProviderId = providerId;
        return channel;
    }

    /** The browsable live channels (not home-screen ones) in provider order. */
    private static List<ChannelRow> liveChannels(Context context) {
        List<ChannelRow> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ChannelUriHelper.Channels.CONTENT_URI,
                CHANNEL_PROJECTION, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Skips preview channels and any channel whose browsable column is explicitly 0; a
                // null browsable value counts as browsable.
                if ("TYPE_PREVIEW".equals(cursor.getString(5))
                        || (!cursor.isNull(7) && cursor.getInt(7) == 0)) {
                    continue;
                }
                ChannelRow row = new ChannelRow();
                row.id = cursor.getLong(0);
                row.name = cursor.getString(1);
                row.number = cursor.getString(2);
                row.description = cursor.getString(3);
                row.group = cursor.getString(4);
                rows.add(row);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Plain holder for the columns of one live-channel row, filled by liveChannels.
     */
    private static final class ChannelRow {
        long id;
        String name;
        String number;
        String description;
        String group;

        /** A live entry that plays this channel (its URI is the playback deep link's name). */
        PreviewProgram toProgram() {
            Uri channelUri = ChannelUriHelper.buildChannelUri(id);
            PreviewProgram program = new PreviewProgram();
            // Both ids are the channel row id, so a channel that appears in several preview
            // channels has the same ids in each.
            program.programId = String.valueOf(id);
            program.contentId = String.valueOf(id);
            program.title = name;
            program.description = description;
            program.posterArtUrl = ChannelUriHelper.buildChannelLogoUri(id).toString();
            // Playback is keyed by the channel URI string, so opening the program tunes that
            // channel.
            program.playbackId = channelUri.toString();
            return program;
        }
    }

    @Override
    public String getType() {
        return "browse";
    }
}
