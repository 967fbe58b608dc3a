/*
 * A side-panel row for one track. Its click asks the TV view to select the track and then leaves
 * only itself checked among the panel's category rows; label builds the row text from a track's
 * language and channel count.
 */
package sidepanel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import tvinfo.TvTrackInfo;

/** A track choice: picking it selects the track (a null id turns the type off) on the TV view. */
public final class TrackItem extends CategoryItem {
    public final BaseSidePanelFragment fragment;
    public final int type;
    public final String trackId;

    public TrackItem(BaseSidePanelFragment fragment, String title, int type, String trackId) {
        super(title);
        this.fragment = fragment;
        this.type = type;
        this.trackId = trackId;
    }

    /** The track's language name and, for audio, its channel count, e.g. "English (2 ch)". */
    public static String label(TvTrackInfo track) {
        // A null or empty language falls back to the track id. Otherwise the language code's
        // display name in the default locale is used, e.g. "en" gives "English" on an English
        // device.
        String name = TextUtils.isEmpty(track.language) ? track.id
                : new Locale(track.language).getDisplayLanguage();
        // A channel count of 0 or below adds nothing, so only the name is shown; a count of 6
        // gives "English (6 ch)".
        return track.channelCount > 0 ? name + " (" + track.channelCount + " ch)" : name;
    }

    @Override
    public void onClick() {
        fragment.getMainActivity().tvView.selectTrack(type, trackId);
        ArrayList items = fragment.itemList;
        // Every other CategoryItem in the fragment's list is unchecked, so at most one row stays
        // checked; rows of other kinds are left alone.
        for (Object other : items) {
            if (other instanceof CategoryItem) {
                ((CategoryItem) other).setChecked(other == this);
            }
        }
    }
}
