/*
 * Handles a pick in an audio track list dialog. The clicked position indexes trackIds, and the id
 * stored there goes to the playback fragment's selectTrack with kind 1 and the audio on and off
 * messages.
 */
package app.vod.browse;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class AudioTrackSelectListener implements DialogInterface.OnClickListener {
    public final MoviePlaybackFragment fragment;
    public final ArrayList<Integer> trackIds;

    public AudioTrackSelectListener(MoviePlaybackFragment fragment, ArrayList<Integer> trackIds) {
        this.fragment = fragment;
        this.trackIds = trackIds;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A position at or past the end of trackIds is ignored, so a row beyond the list selects
        // nothing.
        if (which < trackIds.size()) {
            int id = trackIds.get(which);
            fragment.selectTrack(1, id, R.string.msg_audio_track, R.string.msg_audio_track_off);
        }
    }
}
