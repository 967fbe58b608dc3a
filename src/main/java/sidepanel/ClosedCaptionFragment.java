/*
 * Lists "off" and then one row per subtitle track of the main activity, and checks the row whose
 * track id matches the selected subtitle track.
 */
package sidepanel;

import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import tvinfo.TvTrackInfo;

/** Closed captions: off, or one of the tuned channel's subtitle tracks. */
public final class ClosedCaptionFragment extends BaseSidePanelFragment {
    /**
     * Passed as the track type both to getSelectedTrack and to getTracks.
     */
    public static final int TYPE_SUBTITLE = 2;

    @Override
    public String getTitle() {
        return getString(R.string.options_item_closed_caption);
    }

    @Override
    public ArrayList buildItems() {
        ArrayList items = new ArrayList();
        String selected = getMainActivity().tvView.getSelectedTrack(TYPE_SUBTITLE);
        TrackItem off = new TrackItem(this, getString(R.string.closed_caption_off), TYPE_SUBTITLE, null);
        // "Off" is checked only when no subtitle track is selected.
        off.checked = selected == null;
        items.add(off);
        List<TvTrackInfo> tracks = getMainActivity().getTracks(TYPE_SUBTITLE);
        for (TvTrackInfo track : tracks) {
            TrackItem item = new TrackItem(this, TrackItem.label(track), TYPE_SUBTITLE, track.id);
            // With a null selection this is false for every track, so only "off" is checked.
            item.checked = track.id.equals(selected);
            items.add(item);
        }
        return items;
    }
}
