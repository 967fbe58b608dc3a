/*
 * Key handler for a dialog holding a SeekBar. D-pad centre or Enter closes the dialog, up and
 * right raise progress by 10, down and left lower it by 10, and other pressed keys close the
 * dialog and go to the activity. Back and key releases return false, leaving them to the dialog's
 * default handling.
 */
package app.catchup;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class ProgressKeyListener implements DialogInterface.OnKeyListener {
    public final CatchUpPlaybackFragment fragment;
    public final SeekBar seekBar;

    public ProgressKeyListener(CatchUpPlaybackFragment fragment, SeekBar seekBar) {
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        float[] seekSteps = CatchUpPlaybackFragment.SPEEDS_PRIMARY;
        // Checked before the action test, so both the press and the release of these keys dismiss
        // the dialog.
        if (keyCode == 23 || keyCode == 66) {
            dialog.dismiss();
            return true;
        }
        if (event.getAction() == 0) {
            SeekBar seekBar = this.seekBar;
            int progress = seekBar.getProgress();
            if (keyCode != 4) {
                switch (keyCode) {
                    case 19:
                    case 22:
                        // Steps up only from 790 or below, so the value tops out at 800; 790
                        // becomes 800 and 795 stays.
                        if (progress <= 790) {
                            progress += 10;
                            seekBar.setProgress(progress);
                            break;
                        }
                        break;
                    case 20:
                    case 21:
                        // Steps down only above 10, so 20 becomes 10, 15 becomes 5 and 10 stays.
                        if (progress <= 10) {
                            break;
                        } else {
                            progress -= 10;
                            seekBar.setProgress(progress);
                            break;
                        }
                    default:
                        dialog.dismiss();
                        // The key is replayed on the activity after dismissal so that it still
                        // takes its usual action there.
                        this.fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                        break;
                }
                return true;
            }
        }
        return false;
    }
}
