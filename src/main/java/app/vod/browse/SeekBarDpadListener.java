/*
 * Lets D-pad keys step a dialog's seek bar by 10: Left or Down lowers the progress and Right or Up
 * raises it. setProgress then notifies the bar's change listener with the new value. Centre or
 * Enter closes the dialog, and other keys close it and go on to the activity's onKeyDown.
 */
package app.vod.browse;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;

public final class SeekBarDpadListener implements DialogInterface.OnKeyListener {
    public final MoviePlaybackFragment fragment;
    public final SeekBar seekBar;

    public SeekBarDpadListener(MoviePlaybackFragment fragment, SeekBar seekBar) {
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        float[] STRETCH_SCALES = MoviePlaybackFragment.STRETCH_SCALES;
        MoviePlaybackFragment fragment = this.fragment;
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            } else {
                int cp = seekBar.getProgress();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // The lower step only happens above 10. From 15 it gives 5, but at 10 or
                        // less the key is consumed with no change.
                        if (cp > 10) {
                            cp -= 10;
                        } else return true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // The upper step happens up to 790, so 790 reaches 800. Above 790 the key
                        // is consumed unchanged, and setProgress still clamps to the bar's own
                        // max.
                        if (cp <= 790) {
                            cp += 10;
                        } else return true;
                        break;
                    // Back is not consumed, so the dialog cancels itself as usual.
                    case KeyEvent.KEYCODE_BACK:
                        return false;
                    default:
                        dialog.dismiss();
                        fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                        return true;
                }
                seekBar.setProgress(cp);
            }
        } else {
            dialog.dismiss();
        }
        return true;
    }
}
