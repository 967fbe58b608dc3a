/*
 * Dismiss listener that carries the quick settings activity, set once in the constructor.
 */
package com.solrorio.tuner.tv.settings;

import options.ChannelNumberDialog;

/**
 * The channel number dialog's dismiss listener for the quick settings panel: on dismiss the
 * dialog hands the panel's activity on, which reads the channel again.
 */
public final class PlaybackDismissListener implements ChannelNumberDialog.DismissListener {
    /**
     * Final, so the listener stays tied to one activity for its whole life.
     */
    public final PlaybackQuickSettingsActivity activity;

    public PlaybackDismissListener(PlaybackQuickSettingsActivity activity) {
        this.activity = activity;
    }
}
