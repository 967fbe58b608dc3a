/*
 * Hosts the movie search screen and feeds it a result pool chosen by the launching intent. On
 * non-TV devices, attachBaseContext adjusts font scale and density before the activity receives
 * its context. onCreate points the static results list at one of two browse lists and places a
 * MovieSearchFragment over the content root. The search key either opens a fresh search activity
 * with the same extras or starts voice recognition.
 */
package com.solrorio.tuner.vod.movies;

import androidx.fragment.app.FragmentActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.vod.browse.MovieSearchFragment;
import app.vod.browse.VodBrowseFragment;
import app.vod.browse.VodBrowseFragment2;

import com.solrorio.tv.R;
import com.solrorio.tuner.vod.model.Movie;

import app.wellafen.TvDeviceUtils;

import java.util.ArrayList;
import java.util.Objects;

public class MovieSearchActivity extends FragmentActivity {
	public MovieSearchFragment searchFragment;
	/**
	 * Static, so any class can read it. onCreate reassigns it by reference to a browse list rather
	 * than copying that list.
	 */
	public static ArrayList<Movie> results = new ArrayList<Movie>();

	@Override
	public final boolean onSearchRequested() {
		// When results are showing, a new search activity carrying this intent's extras starts on
		// top. Otherwise speech recognition starts in the current fragment.
		if (searchFragment.resultsAdapter.size() > 0) {
			Intent intent = new Intent(this, MovieSearchActivity.class);
			intent.putExtras(getIntent());
			startActivity(intent);
		} else {
			searchFragment.startRecognition();
		}
		return true;
	}
	
	@Override
	public final void attachBaseContext(Context newBase) 
	{
		if (!TvDeviceUtils.isTvDevice(newBase)) 
		{
			DisplayMetrics displaymetrics = newBase.getResources().getDisplayMetrics();
			Configuration configuration = newBase.getResources().getConfiguration();
			DisplayMetrics defaultDisplay = displaymetrics;
			Display display = ((WindowManager) newBase.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			boolean portraitOrientation = false;
			display.getMetrics(defaultDisplay);
			int width = displaymetrics.widthPixels;
			int height = displaymetrics.heightPixels;
			float fontScale = configuration.fontScale;
			// True when the shorter side is under 800 pixels, e.g. 720x1280 or 1280x720. A
			// 1080x1920 screen takes the else branch, and a square screen keeps false.
			if (width < height && width < 800 || height < width && height < 800)
			{
				portraitOrientation = true;
			}
			else if (width > height && width > 800 || height > width && height > 800)
			{
				portraitOrientation = false;
			}
			if (portraitOrientation)
			{
				
				float f = fontScale;
				// Font scale is clamped to 1.0 to 1.3, and scaledDensity is recomputed from
				// density. E.g. 1.5 becomes 1.3, giving scaledDensity equal to density times 1.3.
				// Values already in range leave resources untouched.
				if (f < 1.0f) 
				{
					f = 1.0f;
					configuration.fontScale = f;
					displaymetrics.scaledDensity = displaymetrics.density * f;
					newBase.getResources().updateConfiguration(configuration,displaymetrics);
				} 
				else if (f > 1.3f) 
				{
					f = 1.3f;
					configuration.fontScale = f;
					displaymetrics.scaledDensity = displaymetrics.density * f;
					newBase.getResources().updateConfiguration(configuration,displaymetrics);
				}
				// The new configuration context replaces newBase, so the superclass receives the
				// DENSITY_TV density.
				if (displaymetrics.densityDpi != DisplayMetrics.DENSITY_TV) 
				{
					configuration.densityDpi = DisplayMetrics.DENSITY_TV;
					newBase = newBase.createConfigurationContext(configuration);
				}
				
			}
			else
			{
				
				float f = fontScale;
				if (f < 1.0f) 
				{
					f = 1.0f;
					configuration.fontScale = f;
					displaymetrics.scaledDensity = displaymetrics.density * f;
					newBase.getResources().updateConfiguration(configuration,
							displaymetrics);
				} 
				else if (f > 1.3f) 
				{
					f = 1.3f;
					configuration.fontScale = f;
					displaymetrics.scaledDensity = displaymetrics.density * f;
					newBase.getResources().updateConfiguration(configuration,
							displaymetrics);
				}
				// Larger screens get DENSITY_DEVICE_STABLE instead of DENSITY_TV.
				if (displaymetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) 
				{
					configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
					newBase = newBase.createConfigurationContext(configuration);
				}
			}
		}

		super.attachBaseContext(newBase);
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// The extra under the empty key picks the pool. XCODES takes the list from
		// VodBrowseFragment2, and MACPORTAL takes the pending items from VodBrowseFragment. Any
		// other value leaves results as an earlier onCreate set it.
		String intentValue = getIntent().getStringExtra("");

		if(intentValue.equals("XCODES")){
			ArrayList<Movie> arrayList = (ArrayList<Movie>) VodBrowseFragment2.movieList;
			results = arrayList;
		}else if(intentValue.equals("MACPORTAL")){
			ArrayList<Movie> pendingList = (ArrayList<Movie>) VodBrowseFragment.pendingItems;
			results = pendingList;
		}

		Objects.toString(results);
		if (results != null) {
			results.size();
		}
		searchFragment = (MovieSearchFragment) getSupportFragmentManager()
				.findFragmentById(R.id.activity_search_fragment);

		// The fragment from the layout is reused when present, otherwise a new one is made. Either
		// way it is placed over android.R.id.content.
		if (searchFragment == null) {
			searchFragment = new MovieSearchFragment();
		}

		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, searchFragment).commit();
	}
}
