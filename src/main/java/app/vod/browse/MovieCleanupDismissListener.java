/*
 * When a dialog closes, clears the movie playback fragment's reference to it and hides the system
 * UI again.
 */
package app.vod.browse;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;

public final class MovieCleanupDismissListener implements DialogInterface.OnDismissListener {
    public final MoviePlaybackFragment fragment;

    public MovieCleanupDismissListener(MoviePlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.dialog = null;
        fragment.hideSystemUi();
    }
}
