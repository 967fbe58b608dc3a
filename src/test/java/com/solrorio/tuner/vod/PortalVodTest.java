/*
 * Drives video-on-demand browsing against a local portal server, from the settings VOD screens
 * down to movie and series detail pages. setUp starts the portal, clears PortalClient's static
 * session state and stores one MAC-portal service pointing at it. openVod walks the settings steps
 * and starts the controller activity. Each later screen is built from the intent the previous one
 * started, and waitFor idles the main looper until the portal data has reached the adapters. The
 * helpers below read Movie items and titles out of leanback adapters and fire the actions a user
 * would click.
 */
package com.solrorio.tuner.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.delivered;
import static testing.Robo.idle;
import static testing.Robo.idleFor;
import static testing.Robo.content;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import app.elbelix.ElbeLixFragment;
import app.elbelix.VodProviderStepFragment;
import app.json.PortalClient;
import app.vod.browse.MovieDetailsFragment;
import app.vod.browse.MoviesFragment;
import app.vod.browse.VodBrowseFragment;
import app.vod.series.CategoriesFragment;
import app.vod.series.MacPortalFragment;
import app.vod.series.SeriesDetailFragment;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.movies.MovieActivity;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tuner.vod.series.SeriesActivity;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import network.HttpClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.portal.PortalServer;

/**
 * Jobs 15 and 16 from a MAC portal (the stand-in portal of stubs/portal): movie categories, a
 * category's movies, a movie's details and the watchlist filter; series categories, a
 * series' seasons and episodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PortalVodTest {
    /**
     * Started before each test and stopped after it; its port is read back into the stored
     * service's URL.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; the service URL below is built from port() once the
        // server runs.
        portal = PortalServer.start(0);
        // Static client state outlives a test, so a session or retry flag left by an earlier test
        // would change how this one connects.
        PortalClient.currentSession = null;
        PortalClient.endpointRetried = false;
        Context ctx = RuntimeEnvironment.getApplication();
        IptvService service = new IptvService(1004, "Living Room");
        service.setMacPortalUrl("http://127.0.0.1:" + portal.port() + "/c/");
        service.setMacAddress("00:1A:79:5E:10:01");
        // Replaces the stored list with this single service, so it is the only provider the VOD
        // step can offer.
        new IptvServiceLoader(ctx).saveServices(new ArrayList<>(Collections.singletonList(service)));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void browsesMovieCategoriesOpensDetailsAndFiltersTheWatchlist() {
        // Kind 3 opens the movie categories screen; openVod returns whatever fragment the
        // controller shows, hence the cast.
        MoviesFragment categories = (MoviesFragment) openVod(3L);
        waitFor(() -> categories.rowsAdapter.size() == 2);
        assertEquals(Arrays.asList("Action", "Comedy"), titles(categories.rowsAdapter));

        // Clicking the first category row (Action) must start MovieActivity; that intent builds
        // the next activity.
        categories.getOnItemViewClickedListener().onItemClicked(null, categories.rowsAdapter.get(0), null, null);
        Intent intent = shadowOf(categories.getActivity()).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity movieActivity = Robolectric.buildActivity(MovieActivity.class, delivered(intent)).setup().get();
        waitFor(() -> content(movieActivity) instanceof VodBrowseFragment
                && ((VodBrowseFragment) content(movieActivity)).rowsAdapter.size() == 2);
        VodBrowseFragment grid = (VodBrowseFragment) content(movieActivity);
        List<String> names = titles(grid.rowsAdapter);
        Collections.sort(names);
        assertEquals(Arrays.asList("Harbour Heist", "Night Chase"), names);

        Movie heist = find(grid.rowsAdapter, "Harbour Heist");
        // The grid's click listener lives on its helper, so it is invoked there with just the
        // chosen movie.
        grid.mainFragmentHelper.itemClickedListener.onItemClicked(null, heist, null, null);
        intent = shadowOf(movieActivity).getNextStartedActivity();
        FragmentActivity detailsActivity = Robolectric.buildActivity(MovieDetailsActivity.class, delivered(intent)).setup().get();
        waitFor(() -> content(detailsActivity) instanceof MovieDetailsFragment);
        idle();
        MovieDetailsFragment details = (MovieDetailsFragment) content(detailsActivity);
        // the portal hands out the movie's stream link
        assertTrue(details.movie.getVideoUrl(), details.movie.getVideoUrl().contains("/play/movie.php?mac=00:1A:79:5E:10:01&stream=5002"));
        // related: the category's movies, shuffled
        List<String> related = titles(details.relatedMovies);
        // Related movies come shuffled, so they are sorted before comparing.
        Collections.sort(related);
        assertEquals(Arrays.asList("Harbour Heist", "Night Chase"), related);
        click(details, 9L);   // Add to watchlist

        // the grid's Watchlist button shows only that movie, and a second press all again
        ImageButton watchlist = menuButton("Watchlist");
        watchlist.performClick();
        // The first press filters the grid down to the one movie added above, and the second press
        // brings both movies back.
        waitFor(() -> grid.rowsAdapter.size() == 1);
        assertEquals(Arrays.asList("Harbour Heist"), titles(grid.rowsAdapter));
        watchlist.performClick();
        waitFor(() -> grid.rowsAdapter.size() == 2);
    }

    @Test
    public void opensAPortalSeriesWithItsSeasonsAndEpisodes() {
        // Kind 2 opens the series categories screen instead of movies.
        CategoriesFragment categories = (CategoriesFragment) openVod(2L);
        waitFor(() -> categories.categoryAdapter.size() == 2);
        assertEquals(Arrays.asList("Drama", "Documentary"), titles(categories.categoryAdapter));

        categories.getOnItemViewClickedListener().onItemClicked(null, categories.categoryAdapter.get(0), null, null);
        Intent intent = shadowOf(categories.getActivity()).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity seriesActivity = Robolectric.buildActivity(SeriesActivity.class, delivered(intent)).setup().get();
        waitFor(() -> content(seriesActivity) instanceof MacPortalFragment
                && ((MacPortalFragment) content(seriesActivity)).rowsAdapter.size() == 1);
        MacPortalFragment grid = (MacPortalFragment) content(seriesActivity);
        // The Drama category of this portal holds one series, so the single row item is it.
        Movie keepers = (Movie) grid.rowsAdapter.get(0);
        assertEquals("Lighthouse Keepers", keepers.getTitle());

        grid.gridState.itemClickedListener.onItemClicked(null, keepers, null, null);
        intent = shadowOf(seriesActivity).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity detailsActivity = Robolectric.buildActivity(SeriesDetailsActivity.class, delivered(intent)).setup().get();
        waitFor(() -> content(detailsActivity) instanceof SeriesDetailFragment);
        // A further 200 ms of looper time after the fragment appears, for the season rows to be
        // filled in.
        idleFor(200);
        SeriesDetailFragment details = (SeriesDetailFragment) content(detailsActivity);
        List<String> rows = new ArrayList<>();
        // Starts at index 1, so row 0 is left out and only the rows after it are compared with the
        // season headers.
        for (int i = 1; i < details.rowsAdapter.size(); i++) rows.add(((ListRow) details.rowsAdapter.get(i)).getHeaderItem().getName());
        assertEquals(Arrays.asList("Season 1", "Season 2"), rows);
        // Adapter index 2 is the second season row, because the header list above began at index
        // 1.
        List<Movie> season2 = movies(((ListRow) details.rowsAdapter.get(2)).getAdapter());
        assertEquals(6, season2.size());
        // Index 2 is the third episode, so its title ends with E (3) and its episode number is 3.
        assertEquals("Lighthouse Keepers S (2) E (3)", season2.get(2).getTitle());
        assertEquals("S (2) E (3)", season2.get(2).getStudio());
        assertEquals(3, season2.get(2).getEpisodeNum());
    }

    @Test
    public void theAllCategoriesListGivesAnEntryWithoutCmdItsIdAsTheCategoryRowsDo() {
        // a portal series entry comes with an empty cmd; its id opens it
        TunerModels.Vod keepers = new TunerModels().new Vod();
        keepers.id = "7001";
        keepers.cmd = "";
        keepers.name = "Lighthouse Keepers";
        keepers.screenshot_uri = "/img/7001.jpg";
        keepers.category_id = "21";
        // Sets the factory's static map directly, keyed by category name, so both builders below
        // read this one entry.
        VodMovieFactory.vodDetails = new HashMap<>(Collections.singletonMap("Drama", Collections.singletonList(keepers)));
        // With cmd empty, both the per-category builder and the all-categories builder must give
        // the entry's id as its video URL.
        assertEquals("7001", VodMovieFactory.buildMoviesFromVodDetails("Drama", "http://portal").get(0).getVideoUrl());
        assertEquals("7001", VodMovieFactory.buildMoviesFromVodDetailsAll("http://portal").get(0).getVideoUrl());
    }

    /** Settings VOD screen: the kind, the saved portal, launch; then the controller connects. */
    private Fragment openVod(long kind) {
        FragmentActivity main = Robolectric.buildActivity(VodMainActivity.class).setup().get();
        idle();
        // Clears the watched-position store's preferences before any VOD screen reads them, so
        // each test starts without entries stored earlier.
        HttpClientFactory.getWatchedPositionStore(main).preferences.edit().clear().commit();
        ElbeLixFragment wizard = (ElbeLixFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // The kind id picks which VOD branch the wizard's next step leads to.
        wizard.onGuidedActionClicked(wizard.findActionById(kind));
        idle();
        VodProviderStepFragment step = (VodProviderStepFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // The saved portal appears as the first sub-action of action 2. It is checked and clicked
        // to select it, then action 1 starts the controller.
        GuidedAction provider = step.findActionById(2L).getSubActions().get(0);
        assertEquals("Living Room", provider.getTitle().toString());
        provider.setChecked(true);
        step.onSubGuidedActionClicked(provider);
        step.onGuidedActionClicked(step.findActionById(1L));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VodControllerActivity.class.getName(), intent.getComponent().getClassName());

        FragmentActivity controller = Robolectric.buildActivity(VodControllerActivity.class, delivered(intent)).setup().get();
        waitFor(() -> content(controller) != null);
        // Extra looper time after the first fragment shows, so the controller's follow-up posts
        // (such as loading categories) run before the fragment is returned.
        idleFor(600);
        return content(controller);
    }

    private static ImageButton menuButton(String label) {
        ImageButton found = null;
        // Keeps the last button whose description matches and returns null when none does.
        for (ImageButton b : VodBrowseFragment.menuButtons) if (label.contentEquals(b.getContentDescription())) found = b;
        return found;
    }

    /**
     * Finds the action with this id among the overview row's actions and fires it through the row
     * presenter's click listener, as a press on the details screen would. It then idles so the
     * effect is applied, and fails the test if the row has no such action.
     */
    private static void click(MovieDetailsFragment details, long id) {
        DetailsOverviewRow row = details.overviewRow;
        FullWidthDetailsOverviewRowPresenter presenter =
                (FullWidthDetailsOverviewRowPresenter) details.rowsAdapter.getPresenter(row);
        for (int i = 0; i < row.getActionsAdapter().size(); i++) {
            Action action = (Action) row.getActionsAdapter().get(i);
            if (action.getId() == id) {
                presenter.getOnActionClickedListener().onActionClicked(action);
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + id);
    }

    private static Movie find(ObjectAdapter adapter, String title) {
        for (Movie m : movies(adapter)) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no " + title);
    }

    /**
     * Casts every adapter item to Movie, so it only suits adapters that hold movies.
     */
    private static List<Movie> movies(ObjectAdapter adapter) {
        List<Movie> out = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) out.add((Movie) adapter.get(i));
        return out;
    }

    private static List<String> titles(ObjectAdapter adapter) {
        return titles(movies(adapter));
    }

    private static List<String> titles(List<Movie> movies) {
        List<String> out = new ArrayList<>();
        for (Movie m : movies) out.add(m.getTitle());
        return out;
    }

    /** Idles the main looper (and its delayed posts) until the background work has handed on. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idleFor(100);
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
