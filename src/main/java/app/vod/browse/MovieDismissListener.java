/*
 * On dialog dismissal, clears the owning playback fragment's dialog field and hides the system UI.
 * The type field decides which fragment class the stored fragment is cast to.
 */
package app.vod.browse;

import android.content.DialogInterface;

import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

public final class MovieDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final PlaybackSupportFragment fragment;

    public MovieDismissListener(PlaybackSupportFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Type 0 casts to MoviePlaybackFragment and any other value to SeriesPlaybackFragment, so
        // a type that doesn't match the fragment throws ClassCastException.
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
