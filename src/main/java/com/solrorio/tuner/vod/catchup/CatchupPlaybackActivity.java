/*
 * Hosts the catch-up playback fragment and turns touch, trigger and shoulder-button input into
 * calls on its player. onCreate returns early when the billing check fails; otherwise it inflates
 * the playback layout and finds the fragment by its tag. On non-TV devices a touch shows the
 * controls and restarts a 5-second hide timer. Trigger axes and the L1/R1/L2/R2 keys call the
 * player's seek, next and previous methods. The activity finishes whenever it stops, so it never
 * stays in the background.
 */
package com.solrorio.tuner.vod.catchup;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.wellafen.TvDeviceUtils;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;

import java.util.Objects;

public class CatchupPlaybackActivity extends FragmentActivity {

    /**
     * Set in onCreate only when the tagged fragment is a CatchUpPlaybackFragment; the touch,
     * motion and key handlers all dereference it.
     */
    public CatchUpPlaybackFragment fragment;
    /**
     * Set when a trigger press causes a seek, so one pull seeks once; cleared only when both
     * triggers fall below the lower threshold.
     */
    public boolean stickLatched = false;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        Objects.toString(event);
        // Only presses are handled here, and every event still goes on to super so normal touch
        // dispatch happens.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                // Off TV devices a touch shows the controls and restarts their hide timer
                if (!TvDeviceUtils.isTvDevice(fragment.requireActivity())) {
                    if (!fragment.isControlsOverlayVisible()) {
                        fragment.showControlsOverlay(true);
                    }
                    Handler handler = fragment.handler;
                    // Removing the pending hide before posting it again restarts the countdown, so
                    // the controls hide 5 s after the last touch rather than the first.
                    handler.removeCallbacks(fragment.hideRunnable);
                    handler.postDelayed(fragment.hideRunnable, 5000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        event.getAction();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent ev) {

        // Two thresholds give hysteresis: a press counts above 0.5 and a release only below 0.45.
        // For example, 0.6 seeks and latches, 0.48 does nothing, and 0.3 on both triggers
        // unlatches.
        final float AXES_MIN_THRESHOLD = .45f;
        final float AXES_MAX_THRESHOLD = .5f;

        // The left trigger is tested first, so when both triggers pass 0.5 only a backward seek
        // happens.
        if (ev.getAxisValue(MotionEvent.AXIS_LTRIGGER) > AXES_MAX_THRESHOLD && !stickLatched) {
            // left trigger
            fragment
                    .moviePlayer
                    .seekBackward();
            stickLatched = true;
        } else if (ev.getAxisValue(MotionEvent.AXIS_RTRIGGER) > AXES_MAX_THRESHOLD && !stickLatched) {
            // right trigger
            fragment
                    .moviePlayer
                    .seekForward();
            stickLatched = true;
        } else if (ev.getAxisValue(MotionEvent.AXIS_LTRIGGER) < AXES_MIN_THRESHOLD && ev.getAxisValue(MotionEvent.AXIS_RTRIGGER) < AXES_MIN_THRESHOLD) {
            stickLatched = false;
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        // R1 and L1 consume the key by returning true, while L2 and R2 seek and still fall through
        // to super.onKeyDown.
        if (i == KeyEvent.KEYCODE_BUTTON_R1) {
            fragment
                    .moviePlayer
                    .next();
            return true;
        } else if (i == KeyEvent.KEYCODE_BUTTON_L1) {
            fragment
                    .moviePlayer
                    .previous();
            return true;
        } else if (i == KeyEvent.KEYCODE_BUTTON_L2) {
            // rewind
            fragment
                    .moviePlayer
                    .seekBackward();
        } else if (i == KeyEvent.KEYCODE_BUTTON_R2) {
            // fast-forward
            fragment
                    .moviePlayer
                    .seekForward();
        }

        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the billing check fails, nothing below runs and the fragment field stays null.
        if (!TvUtils.ensureBilling(this)) {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_playback);

        final FragmentManager fm = getSupportFragmentManager();

        // The lookup runs after setContentView has inflated the layout; the tag text comes from
        // R.string.playback_tag.
        final Fragment fragment = fm.findFragmentByTag(getString(R.string.playback_tag));
        if (fragment instanceof CatchUpPlaybackFragment) {
            this.fragment = (CatchUpPlaybackFragment) fragment;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Finishing on every stop means leaving the screen ends playback for good instead of
        // keeping the activity around.
        finish();
    }
}
