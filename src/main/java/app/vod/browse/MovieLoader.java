/*
 * Builds the movie list for the current category on a background thread and pushes it into the
 * VodBrowseFragment adapter through the fragment's handler. It takes the static category name from
 * MovieActivity and the static movie list from VodBrowseFragment, installs them as
 * VodMovieFactory's static category names and details, and then asks the factory for Movie
 * objects. Every adapter change is posted to the handler, so the clear, each add and the final
 * grid bind run in the order they were posted. A non-empty placeholderText chooses a filter based
 * on stored start positions.
 */
package app.vod.browse;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.GsonBuilder;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.movies.MovieActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.elbelix.SetupGridFragment;

public final class MovieLoader extends Thread {
    public final VodBrowseFragment fragment;

    public MovieLoader(final VodBrowseFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {

        // Read once at the start, so the map key, the factory's category names and the build call
        // all use the same name.
        String tagName = MovieActivity.categoryName;
        ArrayList<Movie> movieList = new ArrayList<>();

        HashMap<String, List<TunerModels.Vod>> hashMap = new HashMap<>();

        GsonBuilder gb = new GsonBuilder();
        gb.serializeNulls();
        gb.enableComplexMapKeySerialization();
        gb.disableHtmlEscaping();
        gb.setLenient();
        gb.create();

        // An empty static list leaves the map empty, so the factory gets no details for this
        // category.
        if (VodBrowseFragment.movies.size() > 0) {
            hashMap.put(tagName, VodBrowseFragment.movies);
        }

        // These static fields are overwritten, so anything the factory held before is replaced by
        // this single category.
        VodMovieFactory.categoryNames = new String[]{tagName};
        VodMovieFactory.vodDetails = hashMap;
        // The returned List is cast to ArrayList, so any other list type from the factory would
        // throw a ClassCastException here.
        movieList = (ArrayList<Movie>) VodMovieFactory.buildMoviesFromVodDetails(tagName, fragment.sessionId);

        // Posted before any add, so the old items are cleared before the new ones arrive rather
        // than stacking up with them.
        fragment.handler.post(new Runnable() {
            public void run() {
                fragment.rowsAdapter.clear();
            }
        });

        // For movies
        if (fragment.placeholderText.equals("")) {
            // An empty placeholder means no filter, and every built movie is posted in list order.
            for (int m = 0; m < movieList.size(); m++) {
                final Movie movie = movieList.get(m);
                fragment.handler.post(new Runnable() {
                    public void run() {
                        fragment.rowsAdapter.add(movie);
                    }
                });
            }
        } else { // For Watchlist Continue and Watched
            for (int m = 0; m < movieList.size(); m++) {
                final Movie movie = movieList.get(m);
                // A non-empty placeholder other than the three handled labels matches no branch,
                // so the grid stays empty after the clear.
                if (fragment.placeholderText.equals("Watchlist")) {
                    // The Watchlist label keeps only movies whose start position is exactly -3.
                    boolean watchlist = fragment.authHelper.getStartPosition(movie.getId()) == -3L;

                    if (watchlist) {
                        fragment.handler.post(new Runnable() {
                            public void run() {
                                fragment.rowsAdapter.add(movie);
                            }
                        });
                    }
                } else if (fragment.placeholderText.equals("Continue Watching")) {
                    long watched = fragment.authHelper.getStartPosition(movie.getId());
                    // Only positive positions count, so 0 and the -2 and -3 markers are left out.
                    // For example, 45000 passes and -2 does not.
                    boolean continueWatching = watched > 0;

                    if (continueWatching) {
                        fragment.handler.post(new Runnable() {
                            public void run() {
                                fragment.rowsAdapter.add(movie);
                            }
                        });
                    }
                } else if (fragment.placeholderText.equals("Watched")) {
                    // The Watched label keeps only movies whose start position is exactly -2.
                    boolean watched = fragment.authHelper.getStartPosition(movie.getId()) == -2L;

                    if (watched) {
                        fragment.handler.post(new Runnable() {
                            public void run() {
                                fragment.rowsAdapter.add(movie);
                            }
                        });
                    }
                }
            }
        }

        // Hand the filled adapter to the grid and restore its selection
        fragment.handler.post(new Runnable() {
            // Posted last, so it runs after all the adds. The grid fragment takes this adapter
            // and, if its view holder already exists, is rebound.
            public void run() {
                SetupGridFragment gridFragment = fragment.mainFragmentHelper;
                gridFragment.adapter = fragment.rowsAdapter;

                if (gridFragment.gridViewHolder != null) {
                    gridFragment.gridPresenter.onBindViewHolder(gridFragment.gridViewHolder, fragment.rowsAdapter);
                    // A value of -1 means no saved selection, so the grid keeps its default
                    // position.
                    if (gridFragment.selectedPosition != -1) {
                        gridFragment.gridViewHolder.getGridView().setSelectedPosition(gridFragment.selectedPosition);
                    }
                }
            }
        });
    }
}
