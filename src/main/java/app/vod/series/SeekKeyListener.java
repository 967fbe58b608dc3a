/*
 * Handles keys while the seek bar dialog is open. OK or Enter closes it, up/right and down/left
 * move the bar by 10, and any other key press closes the dialog and is replayed to the activity.
 */
package app.vod.series;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

import java.util.ArrayList;

// Key handling for the seek bar dialog: arrows move the bar, OK/Enter closes it
public final class SeekKeyListener implements DialogInterface.OnKeyListener {
    public final SeriesPlaybackFragment fragment;
    public final SeekBar seekBar;

    public SeekKeyListener(SeriesPlaybackFragment frag, SeekBar seekBar) {
        this.fragment = frag;
        this.seekBar = seekBar;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        ArrayList<IptvService> services = SeriesPlaybackFragment.services;
        SeriesPlaybackFragment fragment = this.fragment;

        // 23 and 66 are Android's DPAD_CENTER and ENTER key codes; they close the dialog on both
        // press and release.
        if (keyCode == 23 || keyCode == 66) {
            dialog.dismiss();
            return true;
        }

        // Only key-down events (action 0) other than Back (4) are handled here. Releases and Back
        // return false, which leaves them to the dialog's default handling.
        if (event.getAction() == 0 && keyCode != 4) {
            SeekBar seekBar = this.seekBar;
            int progress = seekBar.getProgress();

            switch (keyCode) {
                case 19:
                case 22:
                    // Raises only from 790 or below, so stepping by 10 from 0 stops at 800.
                    if (progress <= 790) {
                        progress += 10;
                        seekBar.setProgress(progress);
                    }
                    return true;
                case 20:
                case 21:
                    // Lowers only above 10, so from 40 the presses give 30, 20 and 10, and then
                    // stop.
                    if (progress > 10) {
                        progress += -10;
                        seekBar.setProgress(progress);
                    }
                    return true;
                default:
                    dialog.dismiss();
                    Activity activity = fragment.getActivity();
                    activity.onKeyDown(event.getKeyCode(), event);
                    return true;
            }
        }

        return false;
    }
}
