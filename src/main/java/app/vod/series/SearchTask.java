/*
 * Filters the search fragment's items off the main thread. onPreExecute clears the results
 * adapter, doInBackground keeps movies whose title or description contains the query, and
 * onPostExecute adds one "Search Results" row. The query is copied when the task is constructed,
 * so typing after that point does not change a running task.
 */
package app.vod.series;

import android.os.AsyncTask;
import androidx.leanback.widget.ArrayObjectAdapter;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.HeaderItem;

import app.tv.cards.VodPresenter;

import com.solrorio.tuner.vod.model.Movie;

import java.util.ArrayList;
import java.util.Iterator;

public final class SearchTask extends AsyncTask {
    public final SeriesSearchFragment searchFragment;
    public final String query;

    public SearchTask(SeriesSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
        query = searchFragment.query;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        ArrayList results = new ArrayList();
        Iterator iterator = searchFragment.items.iterator();
        while (iterator.hasNext()) {
            Movie movie = (Movie) iterator.next();
            // The match ignores case: query "star" keeps a movie titled "Lone Star". An empty
            // match list still yields a row with no cards.
            if (movie.getTitle().toLowerCase().contains(this.query.toLowerCase()) || movie.getDescription()
                    .toLowerCase()
                    .contains(this.query.toLowerCase())) {
                results.add(movie);
            }
        }

        ArrayObjectAdapter resultsAdapter = new ArrayObjectAdapter(new VodPresenter());
        // Inserting at the current size of the new, empty adapter appends all the results in list
        // order.
        resultsAdapter.addAll(resultsAdapter.size(), results);
        HeaderItem header = new HeaderItem(0, "Search Results");
        return new ListRow(header, resultsAdapter);
    }

    @Override
    public final void onPostExecute(Object result) {
        ListRow row = (ListRow) result;
        searchFragment.rowsAdapter.add(row);
    }

    @Override
    public final void onPreExecute() {
        searchFragment.rowsAdapter.clear();
    }
}
