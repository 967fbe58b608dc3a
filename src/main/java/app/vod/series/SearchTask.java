package app.vod.series;

import android.os.AsyncTask;

import androidx.leanback.widget.c1_2;
import androidx.leanback.widget.t0_2;

import app.tv.cards.VodPresenter;

import com.solrorio.tuner.vod.model.Movie;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Filters the fragment's items by title or description, ignoring case, and returns a single
 * "Search Results" row.
 */
public final class SearchTask extends AsyncTask {
    public final SeriesSearchFragment searchFragment;
    public final String query;

    public SearchTask(SeriesSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
        // The query is copied here on the UI thread, so later typing does not change a search that
        // is already running.
        query = searchFragment.query;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        ArrayList results = new ArrayList();
        Iterator iterator = searchFragment.items.iterator();
        while (iterator.hasNext()) {
            Movie movie = (Movie) iterator.next();
            // An empty query matches every movie, because every string contains "".
            if (movie.getTitle().toLowerCase().contains(this.query.toLowerCase()) || movie.getDescription()
                    .toLowerCase()
                    .contains(this.query.toLowerCase())) {
                results.add(movie);
            }
        }

        androidx.leanback.widget.e resultsAdapter = new androidx.leanback.widget.e(new VodPresenter());
        resultsAdapter.l(results);
        t0_2 header = new t0_2("Search Results", 0);
        return new c1_2(header, resultsAdapter);
    }

    @Override
    public final void onPostExecute(Object result) {
        c1_2 row = (c1_2) result;
        searchFragment.rowsAdapter.k(row);
    }

    @Override
    public final void onPreExecute() {
        searchFragment.rowsAdapter.m();
    }
}
