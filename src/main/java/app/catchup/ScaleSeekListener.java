/*
 * Maps a seek bar to the fragment's zoomScale in 5 percent steps, updating the label and
 * reapplying the picture transform on every change.
 */
package app.catchup;

import android.widget.SeekBar;
import android.widget.TextView;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class ScaleSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final CatchUpPlaybackFragment fragment;
    public final TextView label;

    public ScaleSeekListener(CatchUpPlaybackFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division rounds down, so 133 gives 130 and a zoom of 1.3; fromUser is ignored,
        // so programmatic changes apply too.
        int rounded = progress / 5 * 5;
        this.label.setText(rounded + "%");
        this.fragment.zoomScale = (float)rounded * 0.01f;
        this.fragment.applyPictureTransform();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
