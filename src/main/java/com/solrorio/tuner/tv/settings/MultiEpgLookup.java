/*
 * Loads a saved channel list once, at construction. setEpgId then scans it in order for a channel
 * whose getHashCode equals the given id and keeps the first match in epg.
 */
package com.solrorio.tuner.tv.settings;

import android.content.Context;

import com.solrorio.tuner.model.XMLChannel;
import com.solrorio.tuner.util.ChannelFileStore;

import java.util.ArrayList;

/**
 * Finds the guide channel a channel's epg_id stands for: the epg_id holds the hash code of a
 * channel of the imported XMLTV channel list (the one OnScreenSettingsActivity offers).
 */
public final class MultiEpgLookup {
    public final ArrayList<XMLChannel> channels;
    /** The channel found by setEpgId, null when none has that id. */
    public XMLChannel epg;

    public MultiEpgLookup(Context context, String fileName) {
        ArrayList<XMLChannel> loaded = ChannelFileStore.loadChannels(context, fileName);
        // A null load becomes an empty list, so setEpgId then always leaves epg null.
        this.channels = loaded != null ? loaded : new ArrayList<>();
    }

    public void setEpgId(int epgId) {
        // Cleared first, so a failed lookup doesn't leave the previous match in place.
        epg = null;
        for (XMLChannel channel : channels) {
            if (channel.getHashCode() == epgId) {
                epg = channel;
                return;
            }
        }
    }
}
