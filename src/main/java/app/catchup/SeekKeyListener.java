/*
 * Key handler for a SeekBar dialog whose progress is a zoom level times 100. Enter or centre
 * closes it, and up and down jump to the next or previous level of SPEEDS_SECONDARY relative to
 * the fragment's zoomScale. Left, right and the zoom keys (168, 169) move by 5, and any other
 * pressed key closes the dialog and is replayed on the activity.
 */
package app.catchup;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class SeekKeyListener implements DialogInterface.OnKeyListener {
    public final CatchUpPlaybackFragment fragment;
    public final SeekBar seekBar;

    public SeekKeyListener(CatchUpPlaybackFragment fragment, SeekBar seekBar) {
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        float[] seekSteps = CatchUpPlaybackFragment.SPEEDS_PRIMARY;
        if (keyCode == 23 || keyCode == 66) {
            dialog.dismiss();
            return true;
        }
        if (event.getAction() != 0) {
            return false;
        }
        SeekBar seekBar = this.seekBar;
        int tmp = seekBar.getProgress();
        // Snaps to the nearest multiple of 5 before stepping; 47 becomes 45 (9.4 rounds to 9) and
        // 48 becomes 50.
        int progress = Math.round(tmp / 5.0f) * 5;
        // Back returns false so the dialog's own back handling runs.
        if (keyCode == 4) {
            return false;
        }
        float[] zoomLevels = CatchUpPlaybackFragment.SPEEDS_SECONDARY;
        float level;
        switch (keyCode) {
            case 19:
                // first zoom level above the current scale, else the last one
                level = zoomLevels[4];
                // The scan reads indices 0 to 4, so the table needs at least five entries.
                for (int i = 0; i < 5; i++) {
                    if (zoomLevels[i] > this.fragment.zoomScale) {
                        level = zoomLevels[i];
                        break;
                    }
                }
                // A level is stored as hundredths; a level of 1.25 gives progress 125.
                progress = Math.round(level * 100.0f);
                break;
            case 20:
                // last zoom level below the current scale, else the first one
                level = zoomLevels[0];
                for (int i = 0; i < 5; i++) {
                    if (zoomLevels[i] < this.fragment.zoomScale) {
                        level = zoomLevels[i];
                    }
                }
                progress = Math.round(level * 100.0f);
                break;
            case 21:
            case 169:
                // Steps down only above 5, so 10 becomes 5 and 5 stays.
                if (progress > 5) {
                    progress -= 5;
                }
                break;
            case 22:
            case 168:
                // Steps up only from 195 or below, so the value tops out at 200.
                if (progress <= 195) {
                    progress += 5;
                }
                break;
            default:
                dialog.dismiss();
                this.fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                return true;
        }
        // The snapped value is written back even when a bound blocks the step.
        seekBar.setProgress(progress);
        return true;
    }
}
