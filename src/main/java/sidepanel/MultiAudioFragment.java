/*
 * Lists the audio tracks the main activity reports for the tuned channel as checkable side-panel
 * rows and marks the one the TV view has selected. Clicking a row is handled by TrackItem, which
 * switches the track.
 */
package sidepanel;

import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import tvinfo.TvTrackInfo;

/** The tuned channel's audio tracks; picking one switches to it. */
public final class MultiAudioFragment extends BaseSidePanelFragment {
    /**
     * Same value as the audio type of TvTrackInfo, and it is passed both to the TV view and to
     * getTracks.
     */
    public static final int TYPE_AUDIO = 0;

    @Override
    public String getTitle() {
        return getString(R.string.options_item_multi_audio);
    }

    @Override
    public ArrayList buildItems() {
        ArrayList items = new ArrayList();
        String selected = getMainActivity().tvView.getSelectedTrack(TYPE_AUDIO);
        List<TvTrackInfo> tracks = getMainActivity().getTracks(TYPE_AUDIO);
        for (int i = 0; i < tracks.size(); i++) {
            TvTrackInfo track = tracks.get(i);
            TrackItem item = new TrackItem(this, TrackItem.label(track), TYPE_AUDIO, track.id);
            // When no selection is reported, the first track is checked, e.g. tracks [a, b] with
            // selected null check a. Otherwise only the track whose id equals the selected id is
            // checked.
            item.checked = selected == null ? i == 0 : track.id.equals(selected);
            items.add(item);
        }
        return items;
    }
}
