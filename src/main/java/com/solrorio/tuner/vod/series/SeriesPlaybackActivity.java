/*
 * Hosts the series player. onCreate looks up the SeriesPlaybackFragment by its tag, and the input
 * overrides forward touches, controller triggers and shoulder buttons to that fragment and its
 * playbackController. On non-TV devices a touch shows the controls and restarts a 5-second hide
 * timer, and stopping the activity finishes it.
 */
package com.solrorio.tuner.vod.series;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;

import app.wellafen.TvDeviceUtils;

import java.util.Objects;

public class SeriesPlaybackActivity extends FragmentActivity {

    /**
     * Set in onCreate only when the tagged fragment is a SeriesPlaybackFragment; every input
     * handler goes through it.
     */
    public SeriesPlaybackFragment playbackFragment;
    // true while a trigger of a game controller is held down
    public boolean stickHeld = false;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        SeriesPlaybackFragment fragment = playbackFragment;
        Objects.toString(ev);
        // Only ACTION_DOWN resets the timer, so a drag counts once. Exceptions, including those
        // from a null fragment, are only logged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                if (!TvDeviceUtils.isTvDevice(fragment.requireActivity())) {
                    // show the controls and restart their auto-hide timer
                    boolean visible = fragment.isControlsOverlayVisible();
                    Runnable hideTask = fragment.hideRunnable;
                    Handler handler = fragment.handler;
                    if (!visible) {
                        fragment.showControlsOverlay(true);
                    }
                    // Removing before posting keeps a single pending hide. Two taps 3 seconds
                    // apart hide the controls 5 seconds after the second tap.
                    handler.removeCallbacks(hideTask);
                    handler.postDelayed(hideTask, 5000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ev.getAction();
        // Must call super so the screen actually receives the touches
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // Left and right triggers of a game controller
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.5f && !stickHeld) {
            playbackFragment.playbackController.seekForward();
            playbackFragment.onSeekInput();
            stickHeld = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.5f && !stickHeld) {
            playbackFragment.playbackController.seekBackward();
            playbackFragment.onSeekInput();
            stickHeld = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < 0.45f
                && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < 0.45f) {
            // Both triggers released
            stickHeld = false;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 are consumed here, while L2 and R2 seek but still pass the key to super.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            playbackFragment.playbackController.next();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            playbackFragment.playbackController.previous();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            playbackFragment.playbackController.seekForward();
            playbackFragment.onSeekInput();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            playbackFragment.playbackController.seekBackward();
            playbackFragment.onSeekInput();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureBilling fails, onCreate stops before the layout is set, leaving
        // playbackFragment null.
        if (!TvUtils.ensureBilling(this)) {
            return;
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_seriesplayback);

        // Looked up by the playback_tag string; if no SeriesPlaybackFragment is found, the field
        // stays null.
        Fragment playbackFragment =
                getSupportFragmentManager().findFragmentByTag(getString(R.string.playback_tag));

        if (playbackFragment instanceof  SeriesPlaybackFragment) {
            this.playbackFragment = (SeriesPlaybackFragment) playbackFragment;
        }
    }

    @Override
    public final void onStop() {
        // Finishing on stop means that leaving the screen ends the activity rather than keeping it
        // for a return.
        super.onStop();
        finish();
    }

}
