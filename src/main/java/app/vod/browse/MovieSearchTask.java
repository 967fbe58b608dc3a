/*
 * AsyncTask that clears the results adapter on the UI thread and then filters
 * searchFragment.results on a worker thread. The filter uses the query copied at construction. The
 * finished row is added back on the UI thread. Each run adds exactly one row, even when no movie
 * matches.
 */
package app.vod.browse;

import android.os.AsyncTask;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import app.tv.cards.VodPresenter;

import com.solrorio.tuner.vod.model.Movie;

import java.util.ArrayList;

/**
 * Filters the fragment's movies by title or description, ignoring case, and shows them as a
 * single "Search Results" row.
 */
public final class MovieSearchTask extends AsyncTask<Void, Void, ListRow> {
    public final MovieSearchFragment searchFragment;
    public final String query;

    public MovieSearchTask(MovieSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
        // Copied on the UI thread, so typing during the search does not change it.
        query = searchFragment.query;
    }

    @Override
    protected void onPreExecute() {
        searchFragment.resultsAdapter.clear();
    }

    @Override
    protected ListRow doInBackground(Void... params) {
        ArrayList<Movie> matches = new ArrayList<>();
        // Both sides are lowercased with the default locale, and an empty query matches every
        // movie.
        String needle = query.toLowerCase();
        for (Movie movie : searchFragment.results) {
            // Every movie needs a title, while a null description only skips the second test.
            // Example: query "star" matches the title "Star Trek" or a description containing
            // "stars".
            if (movie.getTitle().toLowerCase().contains(needle)
                    || (movie.getDescription() != null && movie.getDescription().toLowerCase().contains(needle))) {
                matches.add(movie);
            }
        }
        ArrayObjectAdapter moviesAdapter = new ArrayObjectAdapter(new VodPresenter());
        // Matches keep the order of results; the adapter is built off the UI thread and attached
        // only in onPostExecute.
        moviesAdapter.addAll(0, matches);
        return new ListRow(new HeaderItem(0, "Search Results"), moviesAdapter);
    }

    @Override
    protected void onPostExecute(ListRow row) {
        // A new row is added on every run, after onPreExecute has cleared the previous one.
        searchFragment.resultsAdapter.add(row);
    }
}
