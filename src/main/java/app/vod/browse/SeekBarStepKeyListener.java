/*
 * Key handler for a zoom dialog's seek bar, where progress is a zoom percentage. Left, Right and
 * the zoom keys move it in steps of 5, and Up and Down jump to a neighbouring preset in the
 * fragment's ZOOM_SCALES. setProgress passes the result on to the bar's change listener. Centre or
 * Enter closes the dialog, and other keys close it and go to the activity. Type 0 uses the movie
 * fragment and any other value the series fragment.
 */
package app.vod.browse;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

import java.util.ArrayList;

public final class SeekBarStepKeyListener implements DialogInterface.OnKeyListener {
    public final int type;
    public final PlaybackSupportFragment fragment;
    public final SeekBar seekBar;

    public SeekBarStepKeyListener(PlaybackSupportFragment fragment, SeekBar seekBar, int type) {
        this.type = type;
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        switch (type) {
            case 0: {
                float[] STRETCH_SCALES = MoviePlaybackFragment.STRETCH_SCALES;
                MoviePlaybackFragment fragment = (MoviePlaybackFragment) this.fragment;

                // Centre and Enter close the dialog on both their down and up events.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    } else {
                        // Progress is first snapped to the nearest multiple of 5, so 123 becomes
                        // 125 and every step stays on that grid.
                        int cp = Math.round(seekBar.getProgress() / 5f) * 5;
                        float[] ZOOM_SCALES = MoviePlaybackFragment.ZOOM_SCALES;
                        float np;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                return false;
                            case KeyEvent.KEYCODE_ZOOM_IN:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // Above 195 no step is added, but the snapped value is still
                                // written back. For example, 195 becomes 200 and 200 stays 200.
                                if (cp > 195) break;
                                cp += 5;
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // jump to the next larger preset scale
                                np = ZOOM_SCALES[4];
                                // Takes the first of the first five entries that exceeds the
                                // fragment's zoomScale, not the bar's value, and keeps index 4
                                // when none is larger. That entry is the next larger preset only
                                // when the array is ascending.
                                for (int i = 0; i < 5; i++)
                                    if (ZOOM_SCALES[i] > fragment.zoomScale) {
                                        np = ZOOM_SCALES[i];
                                        break;
                                    }
                                // The preset becomes percent progress; for example, 1.25 gives
                                // 125.
                                cp = Math.round(np * 100);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                // jump to the next smaller preset scale
                                np = ZOOM_SCALES[0];
                                // Keeps the last of the five entries below zoomScale, which in an
                                // ascending array is the largest smaller preset. With none below,
                                // index 0 is used.
                                for (int i = 0; i < 5; i++)
                                    if (ZOOM_SCALES[i] < fragment.zoomScale)
                                        np = ZOOM_SCALES[i];
                                cp = Math.round(np * 100);
                                break;
                            case KeyEvent.KEYCODE_ZOOM_OUT:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // Zooming out stops at 5, so this key never takes progress under
                                // 5: 10 gives 5, and 5 stays 5.
                                if (cp <= 5) break;
                                cp -= 5;
                                break;
                            default:
                                // Unhandled keys close the dialog and are replayed to the
                                // activity's onKeyDown.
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
            default: {
                // The series branch matches the movie branch, except that the preset scans cover
                // the whole series ZOOM_SCALES array instead of a fixed five entries.
                ArrayList<IptvService> services = SeriesPlaybackFragment.services;
                SeriesPlaybackFragment fragment = (SeriesPlaybackFragment) this.fragment;

                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    } else {
                        int cp = Math.round(seekBar.getProgress() / 5f) * 5;
                        float[] ZOOM_SCALES = SeriesPlaybackFragment.ZOOM_SCALES;
                        float np;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                return false;
                            case KeyEvent.KEYCODE_ZOOM_IN:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (cp > 195) break;
                                cp += 5;
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // jump to the next larger preset scale
                                np = ZOOM_SCALES[ZOOM_SCALES.length - 1];
                                for (int i = 0; i < ZOOM_SCALES.length; i++)
                                    if (ZOOM_SCALES[i] > fragment.zoomScale) {
                                        np = ZOOM_SCALES[i];
                                        break;
                                    }
                                cp = Math.round(np * 100);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                // jump to the next smaller preset scale
                                np = ZOOM_SCALES[0];
                                for (int i = 0; i < ZOOM_SCALES.length; i++)
                                    if (ZOOM_SCALES[i] < fragment.zoomScale)
                                        np = ZOOM_SCALES[i];
                                cp = Math.round(np * 100);
                                break;
                            case KeyEvent.KEYCODE_ZOOM_OUT:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (cp <= 5) break;
                                cp -= 5;
                                break;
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
    }
}
