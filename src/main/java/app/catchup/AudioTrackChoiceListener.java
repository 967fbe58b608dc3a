/*
 * Maps a tapped item in the audio-track dialog to a track id and asks the playback fragment to
 * select it, passing message resources for the on and off cases.
 */
package app.catchup;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class AudioTrackChoiceListener
implements DialogInterface.OnClickListener {
    public final CatchUpPlaybackFragment fragment;
    public final ArrayList<Integer> tracks;

    public AudioTrackChoiceListener(CatchUpPlaybackFragment fragment, ArrayList tracks) {
        this.fragment = fragment;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A position at or past the end of tracks does nothing, so tracks must list ids in the
        // same order as the dialog's items.
        if (which < this.tracks.size()) {
            int trackId = this.tracks.get(which).intValue();
            this.fragment.selectTrack(1, trackId, R.string.msg_audio_track, R.string.msg_audio_track_off);
        }
    }
}
