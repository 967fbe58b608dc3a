/*
 * Activity that hosts series search. In onCreate it picks the shared result list from one of two
 * browse fragments according to a provider extra, shows an error fragment when no list is
 * available, then places a search fragment over the content area. The search key either opens a
 * new search or starts voice recognition. attachBaseContext clamps font scale and sets display
 * density on non-TV devices before the activity's resources are used.
 */
package com.solrorio.tuner.vod.series;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import app.wellafen.TvDeviceUtils;
import app.playlist.ErrorFragment;
import app.vod.series.MacPortalFragment;
import app.vod.series.SeriesBrowseFragment;
import app.vod.series.SeriesSearchFragment;

import java.util.ArrayList;
import java.util.Objects;

public class SeriesSearchActivity extends FragmentActivity {
	/**
	 * Static, so it outlives any one instance; the assignments below make it refer to the browse
	 * fragment's own list rather than a copy.
	 */
	public static ArrayList<Movie> searchResults = new ArrayList<Movie>();
	public SeriesSearchFragment searchFragment;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
		// Any provider value other than the two checked leaves searchResults as it was, including
		// results from an earlier search.
		String provider = getIntent().getStringExtra("");
		if ("XCODES".equals(provider)) {
			searchResults = (ArrayList<Movie>) SeriesBrowseFragment.searchResults;
		} else if ("MACPORTAL".equals(provider)) {
			searchResults = (ArrayList<Movie>) MacPortalFragment.selectedSources;
		}
		
		Objects.toString(searchResults);
		
		// Null only when the chosen source list was itself null.
		if (searchResults == null) {
			ErrorFragment errorFragment = new ErrorFragment();
			String frag_title = getString(R.string.vod_provider_error2, "MACSCH01","something went wrong with search try again later");
			errorFragment.setMessage(frag_title);
			errorFragment.useAltPresenter = true;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragT = fm.beginTransaction();
			fragT.replace(android.R.id.content, errorFragment,null);
			fragT.commit();
		} else {
			searchResults.size();
		}

        // Reuses a fragment already attached to the layout, for example after recreation, and
        // creates one only when none is found.
        searchFragment =(SeriesSearchFragment)getSupportFragmentManager().findFragmentById(R.id.activity_search_fragment);
		if(searchFragment == null){
			searchFragment = new SeriesSearchFragment();
		}
		
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, searchFragment).commit();
    }

    
    @Override
    public final boolean onSearchRequested() {
    	// With results already showing, a fresh instance of this activity is started for a new
    	// search; with no rows, recognition runs in the current fragment.
    	if(searchFragment.rowsAdapter.size()>0 ){
    		startActivity(new Intent(this, SeriesSearchActivity.class));
    	} else {
    		// Start voice recognition now, or defer it while the fragment is paused
    		SeriesSearchFragment frag = searchFragment;
    		frag.startRecognition();
    		
    	}
    	// Returning true reports the search request as handled.
    	return true;    	
    }
    
    @Override
    public final void attachBaseContext (Context context) {
	    // TV devices keep their configuration untouched.
	    if(!TvDeviceUtils.isTvDevice(context)) {
	    	DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		    Configuration configuration = ((Context)context).getResources().getConfiguration();
		    ((WindowManager)((Context)context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		    int w = displaymetrics.widthPixels;
		    int h = displaymetrics.heightPixels;
		    float f = configuration.fontScale;
		    // True when the smaller side is under 800 px: 720 x 1280 takes this branch, 1920 x
		    // 1080 does not. A square screen fails both halves and falls to the else branch.
		    if ((w < h) && w < 800 || (h < w) && h < 800) {
			    // Font scale is clamped to 1.0 to 1.3 and scaledDensity recomputed to match: 0.85
			    // becomes 1.0, 1.5 becomes 1.3, and 1.15 is left alone with no update.
			    if (f < 1) {
				    configuration.fontScale = 1;
				    displaymetrics.scaledDensity = displaymetrics.density * 1;
				    context.getResources().updateConfiguration(configuration, displaymetrics);
			    } else if (f > 1.3) {
				    configuration.fontScale = (float) 1.3;
				    displaymetrics.scaledDensity = displaymetrics.density * (float) 1.3;
				    context.getResources().updateConfiguration(configuration, displaymetrics);
			    }
			    if (displaymetrics.densityDpi != DisplayMetrics.DENSITY_TV) {
				    configuration.densityDpi = DisplayMetrics.DENSITY_TV;
				    // The new density takes effect only through the returned context, which
				    // replaces the one passed to super.
				    context = context.createConfigurationContext(configuration);
			    }
		    } else {
			    if (f < 1) {
				    configuration.fontScale = 1;
				    displaymetrics.scaledDensity = displaymetrics.density * 1;
				    context.getResources().updateConfiguration(configuration, displaymetrics);
			    } else if (f > 1.3) {
				    configuration.fontScale = (float) 1.3;
				    displaymetrics.scaledDensity = displaymetrics.density * (float) 1.3;
				    context.getResources().updateConfiguration(configuration, displaymetrics);
			    }
			    // Larger screens get DENSITY_DEVICE_STABLE instead of DENSITY_TV.
			    if (displaymetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
				    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
				    context = context.createConfigurationContext(configuration);
			    }
		    }
		    
	    }
	    // Receives the original context unless a density change produced a new one.
	    super.attachBaseContext(context);
    }
}
