package app.vod.series;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

// Dialog onDismiss listener for playback fragment
public final class PlaybackDismissListener implements DialogInterface.OnDismissListener {
    public final SeriesPlaybackFragment fragment;

    public PlaybackDismissListener(SeriesPlaybackFragment frag) {
        this.fragment = frag;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        SeriesPlaybackFragment fragment = this.fragment;
        // dialog is cleared before the callback, so hideSystemUi already sees no active
        // dialog.
        fragment.dialog = null;
        fragment.hideSystemUi();
    }
}
