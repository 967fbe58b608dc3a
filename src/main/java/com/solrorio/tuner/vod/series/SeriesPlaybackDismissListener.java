/*
 * Dialog dismiss handler that finishes the fragment's activity unless the shared playback state
 * holds pending action 3, then clears that action to 0.
 */
package com.solrorio.tuner.vod.series;

import android.content.DialogInterface;

public final class SeriesPlaybackDismissListener
  implements DialogInterface.OnDismissListener
{
  public final SeriesPlaybackFragment.SeriesPlaybackState playbackState;

  public SeriesPlaybackDismissListener(SeriesPlaybackFragment.SeriesPlaybackState state)
  {
    this.playbackState = state;
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    if (this.playbackState.pendingAction != 3)
      this.playbackState.fragment.getActivity().finish();
    // Cleared on every dismiss, so a 3 spares the activity only once.
    this.playbackState.pendingAction = 0;
  }
}
