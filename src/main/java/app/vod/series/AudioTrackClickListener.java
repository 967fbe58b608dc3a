/*
 * Maps a tapped row in an audio-track dialog to a stored track index and asks the series playback
 * fragment to select it, passing the message resources shown for a chosen track and for audio off.
 */
package app.vod.series;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class AudioTrackClickListener implements DialogInterface.OnClickListener {
  public final SeriesPlaybackFragment fragment;
  public final ArrayList<Integer> tracks;

  public AudioTrackClickListener(SeriesPlaybackFragment fragment, ArrayList tracks) {
    this.fragment = fragment;
    this.tracks = tracks;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {

    final ArrayList<Integer> tracks = this.tracks;
    // A position at or past the end of the list is ignored, so no selection call is made for it.
    if (which < tracks.size()) {
      int index = ((Integer) tracks.get(which)).intValue();
      fragment.selectTrack(1, index, R.string.msg_audio_track, R.string.msg_audio_track_off);
    }
  }
}
