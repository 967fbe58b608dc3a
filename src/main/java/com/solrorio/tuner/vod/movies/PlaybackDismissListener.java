/*
 * Reacts to the playback dialog closing by reading and then clearing a flag on the fragment's
 * PlaybackListener. Because of the reset, each dismissal is judged only by what was set since the
 * previous one.
 */
package com.solrorio.tuner.vod.movies;

import android.content.DialogInterface;

/**
 * When the playback dialog closes, finishes the activity unless owner.approvalRequested is 3.
 */
public final class PlaybackDismissListener implements DialogInterface.OnDismissListener
{
    public final MoviePlaybackFragment.PlaybackListener owner;

    public PlaybackDismissListener(MoviePlaybackFragment.PlaybackListener owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface)
    {
        if (this.owner.approvalRequested != 3)
        {
            this.owner.fragment.getActivity().finish();
        }
        this.owner.approvalRequested = 0;
    }
}
