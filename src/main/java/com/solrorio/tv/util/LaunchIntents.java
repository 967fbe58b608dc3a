/*
 * Holds two ready-made VIEW intents on the TV provider's channel URI. The launch one adds NEW_TASK
 * so it can start from outside an activity. Both are single shared instances, so a change made to
 * one is seen by every later user.
 */
package com.solrorio.tv.util;

import android.content.Intent;

import tvcontract.ChannelUriHelper;

/** Intents that open the Live TV screen on its channels (content://com.galmetix.media.tv/channel). */
public final class LaunchIntents {
    /** Opens Live TV from outside an activity (boot, launcher). */
    public static final Intent LAUNCH_INTENT = new Intent(Intent.ACTION_VIEW, ChannelUriHelper.Channels.CONTENT_URI)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    /** Opens Live TV when the onboarding is done. */
    public static final Intent START_INTENT = new Intent(Intent.ACTION_VIEW, ChannelUriHelper.Channels.CONTENT_URI);

    /**
     * Never instantiated; only the constants are used.
     */
    private LaunchIntents() {
    }
}
