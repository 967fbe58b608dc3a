/*
 * Opens the movie search screen from the browse fragment: the click copies the connection details,
 * service mode and token into the intent, then rebuilds the shared VodBrowseFragment2.movieList
 * for the current mode before starting the activity.
 */
package app.vod.browse;

import android.content.Intent;
import android.view.View;

import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.movies.MovieSearchActivity;

import java.util.Objects;

public final  class SearchClickListener implements View.OnClickListener {
    public final VodBrowseFragment2 owner;
    @Override
    public final void onClick(View view) {
        // These values come from static fields of VodBrowseFragment2, so they reflect the service
        // of the most recently created browse fragment.
        Intent intent = new Intent(owner.getActivity(), MovieSearchActivity.class);
        intent.putExtra(
                "",
                owner.serviceMode
        );
        intent.putExtra(
                "host",
                VodBrowseFragment2.serverUrl
        );
        intent.putExtra(
                "username",
                VodBrowseFragment2.username
        );
        intent.putExtra(
                "password",
                VodBrowseFragment2.password
        );
        intent.putExtra(
                "macaddress",
                VodBrowseFragment2.macAddress
        );
        intent.putExtra(
                "token",
                owner.token
        );

        //get movies
        try {
        	// serviceMode must already be set, since equals is called on it; other modes leave
        	// movieList unchanged, and a failed build is only printed, so search still opens with
        	// the previous list.
        	if (owner.serviceMode.equals("XCODES")) {
        		VodBrowseFragment2.movieList = VodMovieFactory.buildMoviesFromVodStreams();
        	} else if (owner.serviceMode.equals("MACPORTAL")) {
        		VodBrowseFragment2.movieList = VodMovieFactory.buildMoviesFromVodDetailsAll(owner.portalUrl);
        	}
        	  } catch(Exception ex) {
        		  ex.printStackTrace();
        	  }
        Objects.toString(VodBrowseFragment2.movieList);
        owner.startActivity(intent);
    }

    public SearchClickListener(VodBrowseFragment2 fragment) {
        owner = fragment;
    }
}
