/*
 * Turns seek bar progress into the playback fragment's zoomScale, shows it as a percentage and
 * reapplies the zoom on every change.
 */
package app.vod.browse;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MoviePlaybackFragment fragment;
    public final TextView textView;

    public VolumeSeekListener(MoviePlaybackFragment fragment, TextView textView) {
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is floored to a multiple of 5. For example, 123 gives 120, is shown as 120% and
        // is stored as 1.2.
        int sp = 5 * (progress / 5);
        textView.setText(sp + "%");
        fragment.zoomScale = 0.01f * sp;
        fragment.applyZoom();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
