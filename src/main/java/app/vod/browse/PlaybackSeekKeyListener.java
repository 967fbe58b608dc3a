/*
 * Handles remote-control keys while a dialog with a seek bar is open over a movie or series
 * player. LEFT and RIGHT step the bar's progress by 5 after snapping it to a multiple of 5, while
 * UP and DOWN set it to a neighbouring entry of the player fragment's STRETCH_SCALES times 100.
 * Center or enter closes the dialog, BACK is left to the dialog's own handling, and any other key
 * closes the dialog and is handed to the hosting activity's onKeyDown. The movie and series
 * branches repeat the same steps, each against its own fragment class and scale array.
 */
package app.vod.browse;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.leanback.app.PlaybackSupportFragment;

import com.solrorio.tuner.vod.movies.MoviePlaybackFragment;
import com.solrorio.tuner.vod.series.SeriesPlaybackFragment;

public final class PlaybackSeekKeyListener implements DialogInterface.OnKeyListener {
    /**
     * Selects the branch: 0 casts playbackFragment to MoviePlaybackFragment and any other value
     * casts it to SeriesPlaybackFragment, so the two must match or the cast throws.
     */
    public final int playbackType;
    public final PlaybackSupportFragment playbackFragment;
    public final SeekBar seekBar;
    @Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		switch (playbackType) {
			case 0:
				MoviePlaybackFragment moviePlaybackFragment = (MoviePlaybackFragment) playbackFragment;
				// Checked before the action test, so both the down and the up event of center or
				// enter dismiss the dialog and are consumed.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					// Hide the dialog.
					dialog.dismiss();
					return true;
				} else if (event.getAction() != KeyEvent.ACTION_DOWN) {
					// For every other key only ACTION_DOWN does anything; up events are reported
					// as unhandled.
					return false;
				} else {
					// The progress is snapped to the nearest multiple of 5 before stepping, e.g.
					// 37 becomes 35 (37/5 = 7.4 rounds to 7), so LEFT then gives 30.
					int newProgress = seekBar.getProgress();
					int increment= 5;
					// Round to nearest 5.
					newProgress = increment * Math.round(newProgress / (float)increment);
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							// Stops at 5: from 5 LEFT keeps 5, while a value that snaps to 0
							// (progress 0 to 2) also stays 0.
							if (newProgress > increment) {
								newProgress -= increment;
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							// Caps the value at 200: 195 steps to 200, while 198 snaps to 200 and
							// stays there.
							if (newProgress <= 200 - increment) {
								newProgress += increment;
							}
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							// Takes the first entry larger than the fragment's current
							// stretchScale, falling back to the last entry; it reads the fragment,
							// not the bar, so the snapped progress is discarded. An entry of 1.25
							// gives progress 125.
							float nextStretchScale = MoviePlaybackFragment.STRETCH_SCALES[MoviePlaybackFragment.STRETCH_SCALES.length - 1];
							for (float stretchScale : MoviePlaybackFragment.STRETCH_SCALES) {
								if (stretchScale > moviePlaybackFragment.stretchScale) {
									nextStretchScale = stretchScale;
									break;
								}
							}
							newProgress = Math.round(nextStretchScale * 100f);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							// Keeps the last entry smaller than the current scale, which is the
							// nearest one when the array ascends; with none smaller it falls back
							// to the first entry.
							nextStretchScale = MoviePlaybackFragment.STRETCH_SCALES[0];
							for (float stretchScale : MoviePlaybackFragment.STRETCH_SCALES) {
								if (stretchScale < moviePlaybackFragment.stretchScale) {
									nextStretchScale = stretchScale;
								}
							}
							newProgress = Math.round(nextStretchScale * 100f);
							break;
						case KeyEvent.KEYCODE_BACK:
							// Returning false lets the dialog apply its normal back handling.
							return false;
						default:
							// Close the dialog and pass the key on to the activity.
							dialog.dismiss();
							// The key is consumed here and replayed to the activity's onKeyDown
							// with the original event.
							moviePlaybackFragment.getActivity().onKeyDown(event.getKeyCode(), event);
							return true;
					}
					seekBar.setProgress(newProgress);
				}
				return true;
			// Same steps as the movie branch, against SeriesPlaybackFragment and its
			// STRETCH_SCALES.
			default:
				SeriesPlaybackFragment seriesPlaybackFragment = (SeriesPlaybackFragment) playbackFragment;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					// Hide the dialog.
					dialog.dismiss();
					return true;
				} else if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				} else {
					int newProgress = seekBar.getProgress();
					int increment = 5;
					// Round to nearest 5.
					newProgress = increment * Math.round(newProgress / (float)increment);
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							if (newProgress > increment) {
								newProgress -= increment;
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (newProgress <= 200 - increment) {
								newProgress += increment;
							}
							break;
						case KeyEvent.KEYCODE_DPAD_UP:

							float nextStretchScale = SeriesPlaybackFragment.STRETCH_SCALES[SeriesPlaybackFragment.STRETCH_SCALES.length - 1];
							for (float stretchScale : SeriesPlaybackFragment.STRETCH_SCALES) {
								if (stretchScale > seriesPlaybackFragment.stretchScale) {
									nextStretchScale = stretchScale;
									break;
								}
							}
							newProgress = Math.round(nextStretchScale * 100f);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							nextStretchScale = SeriesPlaybackFragment.STRETCH_SCALES[0];
							for (float stretchScale : SeriesPlaybackFragment.STRETCH_SCALES) {
								if (stretchScale < seriesPlaybackFragment.stretchScale) {
									nextStretchScale = stretchScale;
								}
							}
							newProgress = Math.round(nextStretchScale * 100f);
							break;
						case KeyEvent.KEYCODE_BACK:
							return false;
						default:
							// Close the dialog and pass the key on to the activity.
							dialog.dismiss();
							seriesPlaybackFragment.getActivity().onKeyDown(event.getKeyCode(), event);
							return true;
					}
					seekBar.setProgress(newProgress);
				}
				return true;
		}
    }

    public PlaybackSeekKeyListener(PlaybackSupportFragment fragment, SeekBar seekBar, int playbackType) {
    	this.playbackType = playbackType;
    	this.playbackFragment = fragment;
    	this.seekBar = seekBar;
    	
    }	
}
