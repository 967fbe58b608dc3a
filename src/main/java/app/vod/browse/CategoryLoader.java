/*
 * Fetches the VOD categories from the PortalClient singleton, wraps each one as a simple Movie,
 * and adds them to the MoviesFragment adapter before starting the fragment's entrance transition.
 * MoviesFragment posts it to a Handler created in onCreate, so it runs on that Handler's thread.
 */
package app.vod.browse;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;

import java.util.ArrayList;
import java.util.List;

import app.json.PortalClient;

public final class CategoryLoader implements Runnable {
    public final MoviesFragment fragment;

    public CategoryLoader(MoviesFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {
        List<Movie> categoryList = new ArrayList<>();
        List<Movie> movies;

        ArrayList<TunerModels.Category> macCategories = PortalClient.getInstance().getVodCategories();
        if (macCategories != null) {
            // FULL LIST OF CATEGORIES
            for (TunerModels.Category category : macCategories) {
                // Each category becomes a Movie built from its title and id, with the fixed text
                // "Movie Category" and the tag "MACPORTAL".
                Movie movie = VodMovieFactory.createSimpleMovie(category.title, "", "Movie Category", category.id, "",  null, null, "MACPORTAL");
                categoryList.add(movie);
            }
        }

        movies = categoryList;

        // With no categories, the error screen is posted. The loop below then adds nothing, but
        // the entrance transition still starts.
        if (movies.size() <= 0) {
            fragment.getActivity().runOnUiThread(new ShowErrorRunnable(fragment));
        }

        // The first category is left out
        for (int i = 1; i < movies.size(); i++) {
            // Indexing starts at 1, so with three categories only indexes 1 and 2 are added, and a
            // single category leaves the grid empty.
            fragment.rowsAdapter.add(movies.get(i));
        }

        fragment.startEntranceTransition();
    }
}
