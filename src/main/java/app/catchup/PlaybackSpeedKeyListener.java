/*
 * Drives a speed seek bar from the remote while its dialog is open. Up and down jump between
 * entries of CatchUpPlaybackFragment.SPEEDS_PRIMARY, and left and right nudge by 5. The result is
 * written back with setProgress, which notifies the bar's change listener. Enter and centre close
 * the dialog, Back is left to the dialog, and any other key closes it and is replayed to the
 * activity.
 */
package app.catchup;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class PlaybackSpeedKeyListener
implements DialogInterface.OnKeyListener {
    public final CatchUpPlaybackFragment fragment;
    public final SeekBar seekBar;

    public PlaybackSpeedKeyListener(CatchUpPlaybackFragment fragment, SeekBar seekBar) {
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == 23 || keyCode == 66) {
            dialog.dismiss();
            return true;
        }
        if (event.getAction() != 0) {
            return false;
        }
        SeekBar sb = this.seekBar;
        // The current progress is first snapped to the nearest multiple of 5, so 103 becomes 105.
        int progress = Math.round((float)sb.getProgress() / 5.0f) * 5;
        if (keyCode == 4) return false;
        switch (keyCode) {
            case 19: {
                // first preset level above the current one, else the last preset
                float[] levels = CatchUpPlaybackFragment.SPEEDS_PRIMARY;
                // The preset search compares against the fragment's stretchScale and reads indexes
                // 0 to 5, so SPEEDS_PRIMARY needs at least six entries; a preset of 1.25 gives
                // progress 125.
                progress = Math.round(levels[5] * 100.0f);
                int index = 0;
                while (index < 6) {
                    float val = levels[index];
                    if (val > this.fragment.stretchScale) {
                        progress = Math.round(val * 100.0f);
                        break;
                    }
                    ++index;
                }
                break;
            }
            case 20: {
                // last preset level below the current one, else the first preset
                float[] levels = CatchUpPlaybackFragment.SPEEDS_PRIMARY;
                progress = Math.round(levels[0] * 100.0f);
                int index = 0;
                while (index < 6) {
                    float val = levels[index];
                    if (val < this.fragment.stretchScale) {
                        progress = Math.round(val * 100.0f);
                    }
                    ++index;
                }
                break;
            }
            case 21: {
                // Left stops at 5, and right stops once it reaches 200: 195 steps to 200, while
                // 200 stays.
                if (progress <= 5) break;
                progress -= 5;
                break;
            }
            case 22: {
                if (progress > 195) break;
                progress += 5;
                break;
            }
            default: {
                dialog.dismiss();
                fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                return true;
            }
        }
        sb.setProgress(progress);
        return true;
    }
}
