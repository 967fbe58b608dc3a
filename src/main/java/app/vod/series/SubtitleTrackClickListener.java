/*
 * Maps a tapped row of the subtitle dialog to a track index and asks the fragment to select it,
 * passing the subtitle on and off messages.
 */
package app.vod.series;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

// Dialog onClick listener for subtitle track selection
public final class SubtitleTrackClickListener implements DialogInterface.OnClickListener {
    public final SeriesPlaybackFragment fragment;
    public final ArrayList<Integer> trackIndexes;

    public SubtitleTrackClickListener(SeriesPlaybackFragment frag, ArrayList<Integer> indexes) {
        this.fragment = frag;
        this.trackIndexes = indexes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ArrayList<Integer> indexes = this.trackIndexes;
        // Positions at or past the end of trackIndexes select nothing, so the list must follow the
        // order of the dialog rows.
        if (which < indexes.size()) {
            int trackIndex = indexes.get(which);
            this.fragment.selectTrack(3, trackIndex, R.string.msg_subtitle_on, R.string.msg_subtitle_off);
        }
    }
}
