/*
 * Callback through which a channel options screen receives the ChannelInfo it should show.
 */
package com.solrorio.tuner.tv.settings;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

/**
 * A screen that shows the options of one channel and is handed the channel to show.
 */
public interface ChannelListener {
    void applyChannel(ChannelInfo channel);
}
