/*
 * Entry activity that opens MainActivity marked as coming from the launcher. It starts
 * MainActivity at once when the launcher helper is ready, and otherwise initializes the helper and
 * waits for its ready callback.
 */
package com.solrorio.tv;

import android.app.Activity;
import android.content.Intent;

import com.galmetix.media.tv.TvLauncherHelper;

public class TvActivity extends Activity {

	@Override
	public final void onStart() {
    	super.onStart();
    	if (TvLauncherHelper.isReady()) {
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.putExtra("from_launcher", true);
    		startActivity(intent);
    	} else {
    		// Initialize runs before getInstance so the instance fetched next exists to take the
    		// callback.
    		TvLauncherHelper.initialize(this);
    		final Activity me = this;		
    		TvLauncherHelper tvlf = TvLauncherHelper.getInstance();
    		tvlf.setOnReadyCallback(new TvLauncherHelper.TvReadyCallback() {

				@Override
				public void onReady() {
					Intent intent = new Intent(me, MainActivity.class);
		    		intent.putExtra("from_launcher", true);
		    		startActivity(intent);
				}
    			
    		});
    	}
    	// Runs in both branches without waiting for onReady.
    	finish();
	}
}
