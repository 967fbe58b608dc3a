/*
 * Handles a pick in a subtitle list dialog. The clicked position indexes trackIds, and that id
 * goes to the playback fragment's selectTrack with kind 3 and the subtitle on and off messages.
 */
package app.vod.browse;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class SubtitleSelectListener implements DialogInterface.OnClickListener {
    public final MoviePlaybackFragment fragment;
    public final ArrayList<Integer> trackIds;

    public SubtitleSelectListener(MoviePlaybackFragment fragment, ArrayList<Integer> trackIds) {
        this.fragment = fragment;
        this.trackIds = trackIds;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A clicked position beyond the end of trackIds is ignored, so no track changes.
        if (which < trackIds.size()) {
            int id = trackIds.get(which);
            fragment.selectTrack(3, id, R.string.msg_subtitle_on, R.string.msg_subtitle_off);
        }
    }
}
