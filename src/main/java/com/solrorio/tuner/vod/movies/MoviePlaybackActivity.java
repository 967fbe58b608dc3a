/*
 * Hosts the movie player fragment and maps controller and touch input onto its playback glue.
 * onCreate returns early unless the billing check passes, then finds the fragment by its tag in
 * the layout. The input handlers all dereference that fragment, so they rely on it having been
 * found. Trigger axes seek through a latch, shoulder buttons skip, and taps on non-TV devices show
 * the controls. Stopping the activity also finishes it.
 */
package com.solrorio.tuner.vod.movies;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrorio.tv.R;
import com.solrorio.tuner.util.TvUtils;

import app.wellafen.TvDeviceUtils;

import java.util.Objects;

public class MoviePlaybackActivity extends FragmentActivity {
	
	public MoviePlaybackFragment playbackFragment;
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        if (!TvUtils.ensureBilling(this))
        {
        	return;
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_movieplayback);
       
        Fragment _f = getSupportFragmentManager().findFragmentByTag(getString(R.string.playback_tag));  
        if (_f instanceof MoviePlaybackFragment)
        {
        	playbackFragment = (MoviePlaybackFragment)_f;
        }
    }
	
	@Override
	public final void onStop()
	{
		super.onStop();
		finish();
	}

	/**
	 * Set when a trigger passes 0.5 and cleared only when both triggers fall below 0.45, so one
	 * pull seeks once. The gap between the two thresholds keeps jitter from repeating it. E.g. a
	 * left trigger at 0.6 seeks back once, and it must drop under 0.45 before another pull counts.
	 */
	public boolean axisLatched = false;
	
	@Override
	public final boolean onGenericMotionEvent(MotionEvent event) {
		if(event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.5f && !axisLatched) {
	        axisLatched = true;
	        
	        playbackFragment.playbackGlue.seekBackward();
	    } else if(event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.5f && !axisLatched) {
	        axisLatched = true;
	       
	        playbackFragment.playbackGlue.seekForward();
	    } else if(event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < 0.45f && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < 0.45f) {
	        axisLatched = false;
	    }
		return super.onGenericMotionEvent(event);
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shoulder buttons consume the event, while L2 and R2 seek and still pass the key on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {            
        	playbackFragment.playbackGlue.next();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1)
        {
        	 playbackFragment.playbackGlue.previous();		
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {            
        	playbackFragment.playbackGlue.seekBackward();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            playbackFragment.playbackGlue.seekForward();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) 
	{
		MoviePlaybackFragment fragment = playbackFragment;
		Objects.toString(ev);
		// On touch devices a tap shows the controls and restarts their auto-hide timer
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			try
			{
				if (!TvDeviceUtils.isTvDevice(fragment.requireActivity()))
				{
					Runnable hideControls = fragment.hideRunnable;
					Handler handler = fragment.handler;
					if (!fragment.isControlsOverlayVisible())
					{
						fragment.showControlsOverlay(true);
					}
					handler.removeCallbacks(hideControls);
					// Removing the pending hide before reposting keeps a single timer, so controls
					// hide 5 seconds after the latest tap.
					handler.postDelayed(hideControls, 5000L);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		ev.getAction();
		return super.dispatchTouchEvent(ev);
	}
}
