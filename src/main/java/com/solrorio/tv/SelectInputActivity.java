/*
 * Activity for choosing a TV input. It registers itself on the application object while alive,
 * wires the input view so that picking an input or the default opens MainActivity with the
 * matching channel URI, and marks the last watched passthrough channel as current. It forwards
 * input keys and pause and resume events to the view, and attachBaseContext adjusts font scale and
 * density on non-TV devices.
 */
package com.solrorio.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.tv.playback.TvApplication;
import app.wellafen.TvDeviceUtils;

import com.solrorio.tv.data.Channel;
import com.solrorio.tv.ui.SelectInputView;
import com.solrorio.tv.util.ChannelUtils;

import tvcontract.ChannelUriHelper;
import tvinput.TvInputInfo;

public class SelectInputActivity extends Activity{
    public SelectInputView inputView;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TvApplication)getApplicationContext()).selectInputActivity =this;
        setContentView(R.layout.activity_select_input);
        inputView = (SelectInputView)findViewById(R.id.scene_transition_common);
        // Both callbacks launch MainActivity in a new task with ACTION_VIEW and then finish this
        // activity, so it never stays beneath the player.
        inputView.setOnInputSelectedCallback(new SelectInputView.OnInputSelectedListener() {

            @Override
            public void onInputSelected(TvInputInfo input) {
                // A specific input maps to its passthrough channel URI.
                Uri uri = ChannelUriHelper.buildPassthroughChannelUri(input.inputId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, SelectInputActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SelectInputActivity.this.startActivity(intent);
                SelectInputActivity.this.finish();
            }

            @Override
            public void onDefaultInputSelected() {
                // The default choice opens the general channels content URI instead of a single
                // input.
                Uri uri = ChannelUriHelper.Channels.CONTENT_URI;
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, SelectInputActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SelectInputActivity.this.startActivity(intent);
                SelectInputActivity.this.finish();
            }
        });
        int utilsState = ChannelUtils.state;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only a stored passthrough URI marks the current channel; a missing preference or a
        // regular channel URI leaves no selection.
        String lastWatchedChannelUri = sharedPreferences.getString("last_watched_channel_uri", null);
        if (lastWatchedChannelUri != null) {
            Uri uri = Uri.parse(lastWatchedChannelUri);
            if (ChannelUriHelper.isPassthroughChannelUri(uri)) {
                inputView.setCurrentChannel(Channel.createPassthroughChannel(uri));
            }
        }

    }

	/**
	 * Clears the registration made in onCreate before the activity goes away.
	 */
	@Override
    public final void onDestroy() {
        ((TvApplication)getApplicationContext()).selectInputActivity = null;
        super.onDestroy();
    }

   

	@Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_TV_INPUT) {
            inputView.onKeyUp(keyCode, event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onPause() {
        // The view is told before super.onPause, and resumed only after super.onResume.
        inputView.onActivityPaused();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        inputView.onActivityResumed(true);
    }
    
	/**
	 * Applies to phones and tablets only; TV devices pass their context through as it is.
	 */
	@Override
	  public final void attachBaseContext (Context context) {
		    if(!TvDeviceUtils.isTvDevice(context)) {
	    		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		        Configuration configuration = context.getResources().getConfiguration();
		        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		        int w = displaymetrics.widthPixels;
		        int h = displaymetrics.heightPixels;
		        float f = configuration.fontScale;
		        // Smaller side under 800 px selects DENSITY_TV: 600 x 1024 qualifies, while 1200 x
		        // 1920 goes to the else branch.
		        if((w < h) && w < 800 || (h < w) && h < 800){
		        	// Clamps font scale into 1.0 to 1.3, scaledDensity following it: 0.9 gives 1.0
		        	// and 1.4 gives 1.3, while values already in range skip the update.
		        	if (f < 1) {
			            configuration.fontScale = (float) 1.0;
			            displaymetrics.scaledDensity = displaymetrics.density * (float) 1.0;
			            context.getResources().updateConfiguration(configuration, displaymetrics );
			        } else if (f > 1.3) {
			            configuration.fontScale = (float) 1.3;
			            displaymetrics.scaledDensity = displaymetrics.density * (float) 1.3;
			            context.getResources().updateConfiguration(configuration, displaymetrics );
			        }
		        	
		        	if(displaymetrics.densityDpi != DisplayMetrics.DENSITY_TV) {
		        		configuration.densityDpi = DisplayMetrics.DENSITY_TV;
		        		// A new density reaches the activity only through the new configuration
		        		// context, which then replaces the argument passed on.
		        		context = context.createConfigurationContext(configuration);
		        	}
		        	
		        } else {
		        	if (f < 1) {
			            configuration.fontScale = (float) 1.0;
			            displaymetrics.scaledDensity = displaymetrics.density * (float) 1.0;
			            context.getResources().updateConfiguration(configuration, displaymetrics );
			        } else if (f > 1.3) {
			            configuration.fontScale = (float) 1.3;
			            displaymetrics.scaledDensity = displaymetrics.density * (float) 1.3;
			            context.getResources().updateConfiguration(configuration, displaymetrics );
			        }
		        	
		        	// Larger screens are set to DENSITY_DEVICE_STABLE.
		        	if(displaymetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
		        		configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
		        		context = context.createConfigurationContext(configuration);
		        	}
		        }
	    		
		    }
		    super.attachBaseContext(context);
	  }
	  
}
