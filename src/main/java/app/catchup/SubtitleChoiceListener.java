/*
 * Maps a chosen subtitle dialog item to a track id and passes it to the fragment's selectTrack
 * with type 3 and the subtitle on and off messages.
 */
package app.catchup;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class SubtitleChoiceListener
implements DialogInterface.OnClickListener {
    public final CatchUpPlaybackFragment fragment;
    public final ArrayList<Integer> tracks;

    public SubtitleChoiceListener(CatchUpPlaybackFragment fragment, ArrayList tracks) {
        this.fragment = fragment;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions past the end of tracks do nothing, so tracks must follow the dialog's item
        // order.
        if (which < this.tracks.size()) {
            int trackId = this.tracks.get(which).intValue();
            this.fragment.selectTrack(3, trackId, R.string.msg_subtitle_on, R.string.msg_subtitle_off);
        }
    }
}
