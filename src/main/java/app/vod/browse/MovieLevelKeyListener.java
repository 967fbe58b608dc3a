/*
 * Handles keys in a dialog that moves the video's zoom pivot. Arrow keys shift the fragment's
 * pivotXRatio or pivotYRatio by 0.1, then applyZoom redraws and buildPositionLabel refreshes the
 * dialog message. Centre or Enter closes the dialog, and any other key closes it and passes the
 * key on to the activity. Type 0 works on a movie fragment and any other value on a series
 * fragment, with identical steps. The fragment's dialog field must hold the shown AlertDialog when
 * an arrow is pressed.
 */
package app.vod.browse;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

import java.util.ArrayList;

public final class MovieLevelKeyListener implements DialogInterface.OnKeyListener {
    public final int type;
    public final PlaybackSupportFragment fragment;

    public MovieLevelKeyListener(PlaybackSupportFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Type 0 casts to MoviePlaybackFragment, and every other value falls to the
        // SeriesPlaybackFragment branch.
        switch (type) {
            case 0: {
                float[] STRETCH_SCALES = MoviePlaybackFragment.STRETCH_SCALES;
                MoviePlaybackFragment fragment = (MoviePlaybackFragment)this.fragment;

                // Centre and Enter skip the action check, so both their down and up events dismiss
                // the dialog and are consumed.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    // Up events of other keys return false, leaving them to the dialog's normal
                    // handling.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    // The ratios become whole percents so that steps of 10 don't pile up float
                    // error. For example, 0.3 becomes 30, Right makes it 40, and 0.4 is stored
                    // back.
                    int xi = Math.round(fragment.pivotXRatio * 100);
                    int yi = Math.round(fragment.pivotYRatio * 100);
                    switch (keyCode) {
                        // Back is not consumed, so the dialog's own cancel handling closes it.
                        case KeyEvent.KEYCODE_BACK:
                            return false;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // At an edge the key is consumed without any change. Starting from a
                            // multiple of 10, both percents stay within 0 to 100.
                            if (xi <= 0) return true;
                            xi -= 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (xi >= 100) return true;
                            xi += 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (yi <= 0) return true;
                            yi -= 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (yi >= 100) return true;
                            yi += 10;
                            break;
                        default:
                            // Any other key closes the dialog and is handed to the activity's
                            // onKeyDown with the original event.
                            dialog.dismiss();
                            fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                            return true;
                    }
                    // The pivot is written back before applyZoom and buildPositionLabel, so the
                    // redraw and the new label both use the moved position.
                    fragment.pivotXRatio = xi * 0.01f;
                    fragment.pivotYRatio = yi * 0.01f;
                    fragment.applyZoom();
                    AlertDialog dlg = fragment.dialog;
                    String message = fragment.buildPositionLabel();
                    // The label goes to the dialog's message, and to its message view once shown.
                    dlg.setMessage(message);

                } else {
                    dialog.dismiss();
                }

                return true;
            }
            default: {
                // The series branch repeats the movie branch step for step against the series
                // fragment's pivot fields and dialog.
                ArrayList<IptvService> services = SeriesPlaybackFragment.services;
                SeriesPlaybackFragment fragment = (SeriesPlaybackFragment)this.fragment;

                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    int xi = Math.round(fragment.pivotXRatio * 100);
                    int yi = Math.round(fragment.pivotYRatio * 100);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            return false;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (xi <= 0) return true;
                            xi -= 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (xi >= 100) return true;
                            xi += 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (yi <= 0) return true;
                            yi -= 10;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (yi >= 100) return true;
                            yi += 10;
                            break;
                        default:
                            dialog.dismiss();
                            fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                            return true;
                    }
                    fragment.pivotXRatio = xi * 0.01f;
                    fragment.pivotYRatio = yi * 0.01f;
                    fragment.applyZoom();
                    AlertDialog dlg = fragment.dialog;
                    String message = fragment.buildPositionLabel();
                    dlg.setMessage(message);

                } else {
                    dialog.dismiss();
                }

                return true;
            }
        }
    }
}
