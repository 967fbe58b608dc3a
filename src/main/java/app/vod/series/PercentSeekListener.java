package app.vod.series;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

// Rounds seek progress down to 5% steps, shows it as a percentage and applies it to the fragment
public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SeriesPlaybackFragment fragment;
    public final TextView label;

    public PercentSeekListener(SeriesPlaybackFragment frag, TextView textView) {
        this.fragment = frag;
        this.label = textView;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Floors to a multiple of 5, so 52 gives 50 and zoomScale 0.5. Programmatic changes
        // apply as well, because fromUser is not checked.
        int value = (progress / 5) * 5;
        String text = value + "%";
        label.setText(text);
        SeriesPlaybackFragment fragment = this.fragment;
        fragment.zoomScale = value * 0.01f;
        fragment.applyZoom();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
