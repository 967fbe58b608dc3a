/*
 * Turns seek bar progress into the playback fragment's stretchScale, shows the value as a
 * percentage in a text view and reapplies the zoom on every change.
 */
package app.vod.browse;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MoviePlaybackFragment fragment;
    public final TextView textView;

    public BrightnessSeekListener(MoviePlaybackFragment fragment, TextView textView) {
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division floors progress to a multiple of 5. For example, 37 becomes 35, is
        // shown as 35% and is stored as 0.35.
        int sp = 5 * (progress / 5);
        textView.setText(sp + "%");
        fragment.stretchScale = 0.01f * sp;
        fragment.applyZoom();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
