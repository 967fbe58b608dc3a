/*
 * On dialog dismissal, clears the owning playback fragment's dialog reference and hides the system
 * UI. The type field chooses the fragment class used for the cast.
 */
package app.vod.browse;

import android.content.DialogInterface;

import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

public final class SeriesDismissCleanupListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final PlaybackSupportFragment fragment;

    public SeriesDismissCleanupListener(PlaybackSupportFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Type 0 expects a MoviePlaybackFragment and every other value a SeriesPlaybackFragment. A
        // mismatched pair throws ClassCastException at the cast.
        switch (type) {
            case 0:
                ((MoviePlaybackFragment)fragment).dialog = null;
                ((MoviePlaybackFragment)fragment).hideSystemUi();
                return;
            default:
                ((SeriesPlaybackFragment)fragment).dialog = null;
                ((SeriesPlaybackFragment)fragment).hideSystemUi();
                return;
        }
    }
}
