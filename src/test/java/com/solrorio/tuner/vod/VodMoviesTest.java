/*
 * Drives the VOD movie screens end to end under Robolectric against an XtreamPanel that each test
 * starts fresh and stops afterwards. setUp saves one provider pointing at that panel. Each test
 * then walks the settings wizard (controllerIntent) and starts the controller. It waits past the
 * controller's delayed login (openMovies) and reaches details or search by building each next
 * activity from the intent the previous screen recorded. Rows, titles and action ids are read
 * straight from the fragments' adapters. The watched-position store is cleared on every walk
 * through the wizard, so personal rows only come from what a test stores itself.
 */
package com.solrorio.tuner.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.delivered;
import static testing.Robo.idle;
import static testing.Robo.idleFor;
import static testing.Robo.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.robolectric.RuntimeEnvironment;

import app.elbelix.ElbeLixFragment;
import app.elbelix.VodProviderStepFragment;
import app.elbelix.WatchedPositionStore;
import app.vod.browse.MovieDetailsFragment;
import app.vod.browse.MovieSearchFragment;
import app.vod.browse.VodBrowseFragment2;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tuner.vod.movies.MovieSearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.HttpClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.xtream.XtreamPanel;

/**
 * Job 15, VOD movies from an Xtream account (the stand-in panel of stubs/xtream): VOD, Movies,
 * the provider, the category rows; a movie's details, the watchlist, the personal rows and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class VodMoviesTest {
    /**
     * Started in setUp and stopped in tearDown, so no test sees another test's panel.
     */
    private XtreamPanel panel;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        panel = XtreamPanel.start(0);
        ctx = RuntimeEnvironment.getApplication();
        // The display name is what the wizard's provider step must list; controllerIntent asserts
        // it on the first provider sub-action.
        IptvService service = new IptvService(1002, "Harbour IPTV");
        // The saved server URL has its one trailing slash removed, while expected URLs in the
        // tests are built from baseUrl with the slash kept, as in the video URL check of the first
        // test.
        service.setXcServerUrl(panel.baseUrl().replaceAll("/$", ""));
        service.setXcUsername("demo");
        service.setXcPassword("demo123");
        // Saved before any activity is built, so the provider step finds exactly this one service.
        new IptvServiceLoader(ctx).saveServices(new ArrayList<>(Arrays.asList(service)));
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    /**
     * Covers the category rows, the details screen of one movie, and a watchlist round trip that
     * adds the movie and then removes it again.
     */
    @Test
    public void browsesCategoriesOpensDetailsAndAddsToWatchlist() {
        VodBrowseFragment2 browse = openMovies();
        // Only category rows exist at first because the position store was cleared; a personal row
        // appears only once something is stored for a movie.
        assertEquals(Arrays.asList("Drama", "Comedy"), headers(browse.rowsAdapter));
        // highest rating first within a category
        assertEquals(Arrays.asList("The Long Road", "Quiet Harbour"), titles(((ListRow) browse.rowsAdapter.get(0)).getAdapter()));

        // Index 1 of the Drama row is Quiet Harbour, by the order asserted just above; the same
        // object is reused to reopen details later.
        Movie movie = (Movie) ((ListRow) browse.rowsAdapter.get(0)).getAdapter().get(1);
        MovieDetailsFragment details = openDetails(browse, movie);
        assertEquals("A fishing town keeps a secret.", details.movie.getDescription());
        // The video URL is built from the panel base URL, a movie segment, the account username
        // and password, and the stream file name.
        assertEquals(panel.baseUrl() + "movie/demo/demo123/1002.mkv", details.movie.getVideoUrl());
        // Action ids in display order; 9 is the add action clicked below, and the same slot shows
        // 11 once the movie is on the watchlist.
        assertEquals(Arrays.asList(2L, 10L, 9L, 3L), actionIds(details));

        click(details, 9L);   // Add to watchlist
        // Adding closes the details activity; the browse fragment is then made to rebuild its rows
        // through resume.
        assertTrue(details.getActivity().isFinishing());
        resume(browse);
        // The Watchlist row is put before the category rows and holds only the movie just added.
        assertEquals(Arrays.asList("Watchlist", "Drama", "Comedy"), headers(browse.rowsAdapter));
        assertEquals(Arrays.asList("Quiet Harbour"), titles(((ListRow) browse.rowsAdapter.get(0)).getAdapter()));

        // Opened again, a watchlisted movie offers removal instead of watch later
        details = openDetails(browse, movie);
        assertEquals(Arrays.asList(2L, 10L, 11L, 3L), actionIds(details));
        // Removing empties the watchlist, and the assertion below shows that an empty personal row
        // is dropped rather than shown.
        click(details, 11L);
        resume(browse);
        assertEquals(Arrays.asList("Drama", "Comedy"), headers(browse.rowsAdapter));
    }

    /**
     * Seeds the position store directly instead of playing anything, then checks which personal
     * rows the browse screen builds and which actions details offers in each state.
     */
    @Test
    public void personalRowsFollowTheStoredPosition() {
        VodBrowseFragment2 browse = openMovies();
        // The same store the app reads, reached through the shared factory with the browse
        // activity as context.
        WatchedPositionStore store = HttpClientFactory.getWatchedPositionStore(browse.getActivity());
        List<Movie> drama = movies(((ListRow) browse.rowsAdapter.get(0)).getAdapter());
        Movie comedy = (Movie) ((ListRow) browse.rowsAdapter.get(1)).getAdapter().get(0);
        store.savePosition(drama.get(0).getId(), 0L, 5400000L);     // started: Continue Watching
        store.markPending(drama.get(1).getId());                     // Watched
        store.markHidden(comedy.getId());                            // hidden: no personal row
        // The rows built when browsing opened stay as they were until onResume makes the fragment
        // read the store again.
        resume(browse);
        assertEquals(Arrays.asList("Continue Watching", "Watched", "Drama", "Comedy"), headers(browse.rowsAdapter));
        // Continue Watching holds only the started movie; the hidden comedy and the pending drama
        // do not appear in it.
        assertEquals(Arrays.asList("The Long Road"), titles(((ListRow) browse.rowsAdapter.get(0)).getAdapter()));
        assertEquals(Arrays.asList("Quiet Harbour"), titles(((ListRow) browse.rowsAdapter.get(1)).getAdapter()));

        // A started movie offers resume, from the beginning and both marks
        MovieDetailsFragment details = openDetails(browse, drama.get(0));
        assertEquals(Arrays.asList(6L, 7L, 8L, 10L, 3L), actionIds(details));
        // Marking the started movie unwatched clears its stored state, so after the resume below
        // only the Watched row is left.
        click(details, 8L);   // Mark unwatched
        // A watched movie offers no second mark watched and no watch later
        details = openDetails(browse, drama.get(1));
        // Compared with the unwatched list of the first test, 10 and 9 are gone and 8 takes their
        // place.
        assertEquals(Arrays.asList(2L, 8L, 3L), actionIds(details));
        resume(browse);
        assertEquals(Arrays.asList("Watched", "Drama", "Comedy"), headers(browse.rowsAdapter));
    }

    /**
     * No purchase is set up in these tests, so Play leads to billing instead of a player.
     */
    @Test
    public void playingAsAnUnpaidUserOpensTheStoreInstead() {
        VodBrowseFragment2 browse = openMovies();
        MovieDetailsFragment details = openDetails(browse, (Movie) ((ListRow) browse.rowsAdapter.get(1)).getAdapter().get(0));
        click(details, 2L);   // Play
        // getNextStartedActivity takes the recorded intent off the queue, so each check consumes
        // it.
        Intent next = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void searchFindsATitleAndAnswersANoMatchWithAnEmptyRow() {
        VodBrowseFragment2 browse = openMovies();
        // Search is reached through the title view's search affordance, which starts its own
        // activity rather than swapping fragments.
        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        Intent intent = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(MovieSearchActivity.class.getName(), intent.getComponent().getClassName());
        MovieSearchActivity search = Robolectric.buildActivity(MovieSearchActivity.class, delivered(intent)).setup().get();
        idle();
        MovieSearchFragment fragment = search.searchFragment;

        fragment.onQueryTextSubmit("harbour");
        // Results arrive asynchronously, so waitFor polls until the single result row is there
        // before reading it.
        waitFor(() -> fragment.resultsAdapter.size() == 1);
        assertEquals(Arrays.asList("Quiet Harbour"), titles(((ListRow) fragment.resultsAdapter.get(0)).getAdapter()));

        fragment.onQueryTextSubmit("submarine");
        // A query with no match still yields exactly one row, with no items, under the usual
        // results header.
        waitFor(() -> fragment.resultsAdapter.size() == 1
                && ((ListRow) fragment.resultsAdapter.get(0)).getAdapter().size() == 0);
        assertEquals("Search Results", ((ListRow) fragment.resultsAdapter.get(0)).getHeaderItem().getName());
    }

    /**
     * Nothing is asserted: the test passes if running past the controller's scheduled login, after
     * the activity has stopped with its state saved, throws nothing.
     */
    @Test
    public void controllerSentToTheBackgroundBeforeTheLoginDoesNotCrash() {
        ActivityController<VodControllerActivity> controller =
                Robolectric.buildActivity(VodControllerActivity.class, delivered(controllerIntent())).setup();
        // Left before the login 5 s after the start: its state is saved and it stops.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Six seconds of main-looper time run past the login delay, so the scheduled work fires
        // against the stopped activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The controller opened from the Settings VOD screen; it logs in. */
    private VodBrowseFragment2 openMovies() {
        // The controller is built from the intent the wizard started, so it gets the same
        // vodservice extra.
        FragmentActivity controller = Robolectric.buildActivity(VodControllerActivity.class, delivered(controllerIntent())).setup().get();
        // the controller logs in 5 s after it starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Fragment content = controller.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The message prints whatever fragment is in place if it is not the browse fragment.
        assertTrue(String.valueOf(content), content instanceof VodBrowseFragment2);
        // A further 100 ms lets the category rows fill from the panel before callers read
        // rowsAdapter.
        idleFor(100);
        return (VodBrowseFragment2) content;
    }

    /** Settings VOD screen: Movies, the saved provider, launch: the intent of the controller. */
    private Intent controllerIntent() {
        // A fresh main activity on each call; its wizard is the current guided step once the
        // looper idles.
        FragmentActivity main = Robolectric.buildActivity(VodMainActivity.class).setup().get();
        idle();
        // positions are kept per process; each test starts from none
        HttpClientFactory.getWatchedPositionStore(main).preferences.edit().clear().commit();
        ElbeLixFragment wizard = (ElbeLixFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // Action 3 of the first step picks Movies; the chosen id comes back as the vodservice
        // extra asserted at the end.
        wizard.onGuidedActionClicked(wizard.findActionById(3L));
        idle();
        VodProviderStepFragment step = (VodProviderStepFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // Action 2 holds the saved providers as sub-actions; the first is the one saved in setUp.
        GuidedAction provider = step.findActionById(2L).getSubActions().get(0);
        assertEquals("Harbour IPTV", provider.getTitle().toString());
        provider.setChecked(true);
        // Checking a provider is what enables launch action 1, asserted before it is clicked.
        step.onSubGuidedActionClicked(provider);
        assertTrue(step.findActionById(1L).isEnabled());
        step.onGuidedActionClicked(step.findActionById(1L));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VodControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("vodservice", 0));
        return intent;
    }

    /**
     * Simulates a card click with null view holders and row, builds the details activity from the
     * intent that click recorded, and waits until its fragment is in place.
     */
    private MovieDetailsFragment openDetails(VodBrowseFragment2 browse, Movie movie) {
        browse.getOnItemViewClickedListener().onItemClicked(null, movie, null, null);
        Intent intent = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(MovieDetailsActivity.class, delivered(intent)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MovieDetailsFragment);
        // The extra idle lets the overview row and its actions settle before they are read.
        idle();
        return (MovieDetailsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Reads the ids from the overview row's actions adapter, so the list follows display order.
     */
    private static List<Long> actionIds(MovieDetailsFragment details) {
        DetailsOverviewRow row = details.overviewRow;
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < row.getActionsAdapter().size(); i++) ids.add(((Action) row.getActionsAdapter().get(i)).getId());
        return ids;
    }

    /** Clicks an action through the listener the details presenter carries. */
    private static void click(MovieDetailsFragment details, long id) {
        // Goes through the presenter's click listener instead of a view, which needs no laid-out
        // buttons; fails with the id if that action is not offered now.
        DetailsOverviewRow row = details.overviewRow;
        FullWidthDetailsOverviewRowPresenter presenter =
                (FullWidthDetailsOverviewRowPresenter) details.rowsAdapter.getPresenter(row);
        Action action = null;
        for (int i = 0; i < row.getActionsAdapter().size(); i++) {
            if (((Action) row.getActionsAdapter().get(i)).getId() == id) action = (Action) row.getActionsAdapter().get(i);
        }
        assertNotNull("no action " + id, action);
        presenter.getOnActionClickedListener().onActionClicked(action);
        // Runs whatever the action posts, such as finishing the activity, before the test checks
        // the result.
        idle();
    }

    /**
     * Calls onResume directly so the browse fragment reloads from the store, then idles 100 ms for
     * the rows to rebuild.
     */
    private static void resume(VodBrowseFragment2 browse) {
        browse.onResume();
        idleFor(100);
    }

    /**
     * Every row must be a ListRow; any other row type would throw ClassCastException.
     */
    private static List<String> headers(ArrayObjectAdapter rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return names;
    }

    /**
     * Casts every item to Movie; the personal and category rows hold only Movie cards.
     */
    private static List<Movie> movies(ObjectAdapter adapter) {
        List<Movie> out = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) out.add((Movie) adapter.get(i));
        return out;
    }

    /**
     * Titles follow adapter order, so the order assertions compare positions.
     */
    private static List<String> titles(ObjectAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (Movie m : movies(adapter)) out.add(m.getTitle());
        return out;
    }
}
