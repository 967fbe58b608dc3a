package app.vod.series;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

// Rounds seek progress down to 5% steps, shows it and applies it to the fragment
public final class StepSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SeriesPlaybackFragment fragment;
    public final TextView label;

    public StepSeekListener(SeriesPlaybackFragment frag, TextView textView) {
        this.fragment = frag;
        this.label = textView;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division floors to a multiple of 5, so 37 gives 35 and stretchScale 0.35.
        // fromUser is not checked, so programmatic changes also re-apply the settings.
        int value = (progress / 5) * 5;
        String text = value + "%";
        label.setText(text);
        SeriesPlaybackFragment fragment = this.fragment;
        fragment.stretchScale = value * 0.01f;
        fragment.applyZoom();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
