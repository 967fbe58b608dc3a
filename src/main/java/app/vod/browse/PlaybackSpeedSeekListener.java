/*
 * Turns seek bar progress into a playback speed, shows it as a percentage and applies it right
 * away to the fragment's player through media3 PlaybackParameters.
 */
package app.vod.browse;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;

import androidx.media3.common.PlaybackParameters;

public final class PlaybackSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MoviePlaybackFragment fragment;
    public final TextView textView;

    public PlaybackSpeedSeekListener(MoviePlaybackFragment fragment, TextView textView) {
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is floored to a multiple of 10 and held at 10 or more, so speed never drops
        // below 0.1x. For example, 7 gives 10% (0.1x) and 155 gives 150% (1.5x).
        int sp = 10 * (progress / 10);
        if (sp < 10) sp = 10;
        textView.setText(sp + "%");
        fragment.playbackSpeed = 0.01f * sp;
        PlaybackParameters pp = new PlaybackParameters(fragment.playbackSpeed);
        fragment.player.setPlaybackParameters(pp);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
