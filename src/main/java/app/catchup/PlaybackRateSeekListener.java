/*
 * Turns a speed seek bar's position into the player's playback speed and shows it as a percentage
 * label.
 */
package app.catchup;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

import androidx.media3.common.PlaybackParameters;

public final class PlaybackRateSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final CatchUpPlaybackFragment fragment;
    public final TextView label;

    public PlaybackRateSeekListener(CatchUpPlaybackFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Rounds down to a multiple of 10 with a floor of 10: 57 gives 50 and a speed of 0.5,
        // while 0 to 9 give 0.1, so the speed stays above zero as PlaybackParameters requires.
        int roundedPct = progress / 10 * 10;
        if (roundedPct < 10) {
            roundedPct = 10;
        }
        this.label.setText(roundedPct + "%");
        CatchUpPlaybackFragment catchUpPlaybackFragment = this.fragment;
        catchUpPlaybackFragment.playbackSpeed = (float)roundedPct * 0.01f;
        PlaybackParameters pp = new PlaybackParameters(catchUpPlaybackFragment.playbackSpeed);
        this.fragment.player.setPlaybackParameters(pp);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
