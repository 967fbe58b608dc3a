/*
 * Opens the series search activity with the browse fragment's connection data as extras. Before
 * starting it, the static search list is filled from all series streams.
 */
package app.vod.series;

import android.content.Intent;
import android.view.View;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.series.SeriesSearchActivity;

import java.util.List;
import java.util.Objects;

// Opens the series search screen with the current provider's connection data
public final class SeriesSearchClickListener implements View.OnClickListener {
    public final SeriesBrowseFragment fragment;

    public SeriesSearchClickListener(SeriesBrowseFragment frag) {
        this.fragment = frag;
    }

    @Override
    public final void onClick(View view) {
        SeriesBrowseFragment fragment = this.fragment;

        Intent searchIntent = new Intent(fragment.getActivity(), SeriesSearchActivity.class);
        // providerType is null unless the browse fragment loaded a type 1002 or 1004 service.
        searchIntent.putExtra("", fragment.providerType);
        searchIntent.putExtra("host", SeriesBrowseFragment.serverHost);
        searchIntent.putExtra("username", SeriesBrowseFragment.username);
        searchIntent.putExtra("password", SeriesBrowseFragment.password);
        searchIntent.putExtra("macaddress", fragment.macAddress);
        searchIntent.putExtra("token", fragment.token);

        try {
            // Both provider types fill the list the same way. A null providerType throws here and
            // is caught, and searchResults keeps whatever an earlier click stored.
            if (fragment.providerType.equals("XCODES")) {
                List<Movie> movies = VodMovieFactory.buildMoviesFromSeriesStreams();
                SeriesBrowseFragment.searchResults = movies;
            } else if (fragment.providerType.equals("MACPORTAL")) {
                List<Movie> movies2 = VodMovieFactory.buildMoviesFromSeriesStreams();
                SeriesBrowseFragment.searchResults = movies2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Objects.toString(SeriesBrowseFragment.searchResults);

        // searchResults is assigned before this call, so it is in place when the search activity
        // starts.
        fragment.startActivity(searchIntent);
    }
}
