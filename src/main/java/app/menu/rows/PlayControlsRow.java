/*
 * A menu row that holds the play controls. Its title and height come from resources, it is enabled
 * only while the playback state reports itself available, and it inflates the play_controls
 * layout. Hiding it turns the controls off on its PlayControlsRowView.
 */
package app.menu.rows;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuRowCallback;
import com.solrorio.tv.menu.PlayControlsRowView;
import com.solrorio.tv.ui.TunableTvView;

import app.tv.playback.PlaybackStateManager;

public final class PlayControlsRow extends MenuRow {
    public static final int DEFAULT_INDEX = 0;

    public final TunableTvView tunerView;
    public final PlaybackStateManager playbackState;

    public PlayControlsRow(MainActivity activity, TunableTvView tunerView, MenuRowCallback itemListener, PlaybackStateManager playbackState) {
        super(activity, itemListener, activity.getString(R.string.menu_title_play_controls), R.dimen.play_controls_height);
        this.tunerView = tunerView;
        this.playbackState = playbackState;
    }

    @Override
    public String getRowId() {
        // The row id is a fixed string that is the same for every instance.
        return "m8.b0";
    }

    @Override
    public boolean isEnabled() {
        return playbackState.state.available;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.play_controls;
    }

    @Override
    public void hideControls() {
        ((PlayControlsRowView) view).updateControls(false);
    }
}
