/*
 * Turns seek bar progress into a playback speed: the value is floored to 10% steps, shown in the
 * label, stored on the fragment and pushed to its player at once.
 */
package app.vod.series;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

import androidx.media3.common.PlaybackParameters;

// SeekBar listener for playback speed, in 10% steps with a 10% minimum
public final class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SeriesPlaybackFragment fragment;
    public final TextView label;

    public SpeedSeekListener(SeriesPlaybackFragment frag, TextView textView) {
        this.fragment = frag;
        this.label = textView;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 57 gives 50, which is speed 0.5. Anything below 10 is raised to 10, so speed
        // never drops under 0.1, and programmatic changes apply too because fromUser is not
        // checked.
        int value = (progress / 10) * 10;
        if (value < 10) value = 10;
        String text = value + "%";
        label.setText(text);
        SeriesPlaybackFragment fragment = this.fragment;
        fragment.playbackSpeed = value * 0.01f;
        PlaybackParameters params = new PlaybackParameters(fragment.playbackSpeed);
        fragment.player.setPlaybackParameters(params);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
