/*
 * Shuffles the details fragment's relatedMovies on a worker thread and posts up to ten of them to
 * the given adapter through the fragment's uiHandler. Each candidate's watchHistory start position
 * decides whether it is skipped.
 */
package app.vod.browse;

import android.os.Looper;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.solrorio.tuner.vod.model.Movie;

import java.util.Collections;

public final class RandomItemsLoader extends Thread {
    public final MovieDetailsFragment fragment;
    public final ArrayObjectAdapter adapter;

    public RandomItemsLoader(MovieDetailsFragment frag, ArrayObjectAdapter adt) {
        fragment = frag;
        adapter = adt;
    }

    @Override
    public final void run() {
        // Looper.prepare gives this worker thread a Looper, and it may be called only once per
        // thread.
        Looper.prepare();

        // The shuffle reorders the fragment's own list in place, so other readers of relatedMovies
        // see the new order.
        Collections.shuffle(fragment.relatedMovies);
        // The limit is 10, or the list size when the list is smaller. For example, 4 related
        // movies give a limit of 4.
        int upperLimit = 10;

        if (fragment.relatedMovies.size() < 10) {
            upperLimit = fragment.relatedMovies.size();
        }

        for (int m = 0; m < upperLimit; m++) {
            long watched = fragment.watchHistory.getStartPosition(fragment.relatedMovies.get(m).getId());

            if (watched > Long.MIN_VALUE) { // -3 = watchlist, -2 = watched, > 0 = resume position
                // Skip it and take one more movie from the list instead
                if (upperLimit < fragment.relatedMovies.size()) {
                    // Raising the limit by one for each skip keeps the loop aiming at ten shown
                    // items without running past the list size.
                    upperLimit++;
                }
                continue;
            }

            final Movie movie = fragment.relatedMovies.get(m);
            // Adds are posted to the UI handler, so they reach the adapter in loop order.
            fragment.uiHandler.post(new Runnable() {
                public void run() {
                    adapter.add(movie);

                }
            });
        }
    }
}
