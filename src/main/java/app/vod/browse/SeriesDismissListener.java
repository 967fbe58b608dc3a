/*
 * When the dialog is dismissed, clears the stored playback fragment's dialog field and hides the
 * system UI, casting by the type field.
 */
package app.vod.browse;

import android.content.DialogInterface;

import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

public final class SeriesDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final PlaybackSupportFragment fragment;

    public SeriesDismissListener(PlaybackSupportFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Type 0 treats the fragment as a MoviePlaybackFragment and any other type as a
        // SeriesPlaybackFragment, so a fragment of the wrong class fails at the cast.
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
