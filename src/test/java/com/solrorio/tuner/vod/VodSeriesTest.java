/*
 * Runs the series side of the VOD screens end to end under Robolectric against a local XtreamPanel
 * HTTP server that setUp starts and tearDown stops for each test. setUp saves one IptvService that
 * points at that server, so the browse screen reached later loads its rows from it. Each test goes
 * through openSeries first, which drives the settings wizard and the controller activity and
 * returns the browse fragment. Tests then open a series with openDetails, which replays the intent
 * the browse click started. The static helpers flatten leanback adapters into plain lists of
 * headers, titles, movies or action ids, so the assertions compare ordinary lists.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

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
import androidx.leanback.widget.Presenter;
import org.robolectric.RuntimeEnvironment;

import app.elbelix.ElbeLixFragment;
import app.elbelix.VodProviderStepFragment;
import app.tv.cards.FragmentPosterPresenter;
import app.vod.series.ConfirmClickListener;
import app.vod.series.SeriesBrowseFragment;
import app.vod.series.SeriesDetailFragment;
import app.vod.series.SeriesSearchFragment;

import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tuner.vod.series.SeriesSearchActivity;
import com.solrorio.tv.R;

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
import org.robolectric.annotation.Config;

import stubs.xtream.XtreamPanel;

/**
 * Job 16, VOD series from an Xtream account (the stand-in panel of stubs/xtream): the series rows,
 * a series' seasons and episodes, the watchlist, marking an episode watched, search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class VodSeriesTest {
    /**
     * Set in setUp and read by tearDown and by the image test, which builds a URL that cannot be
     * loaded from the panel's base URL.
     */
    private XtreamPanel panel;

    @Before
    public void setUp() throws Exception {
        panel = XtreamPanel.start(0);
        Context ctx = RuntimeEnvironment.getApplication();
        IptvService service = new IptvService(1002, "Harbour IPTV");
        // The "/$" pattern strips one trailing slash, if there is one, so the stored server URL
        // does not end in a slash; the image test appends "missing.jpg" straight onto baseUrl().
        service.setXcServerUrl(panel.baseUrl().replaceAll("/$", ""));
        service.setXcUsername("demo");
        service.setXcPassword("demo123");
        // Persists the account through IptvServiceLoader on the application context, where the VOD
        // screens opened later in the test can read it.
        new IptvServiceLoader(ctx).saveServices(new ArrayList<>(Arrays.asList(service)));
    }

    @After
    public void tearDown() {
        // Each test starts a fresh panel in setUp, so it is stopped after every test.
        panel.stop();
    }

    @Test
    public void opensASeriesGroupedBySeasonAndMarksAnEpisodeWatched() {
        SeriesBrowseFragment browse = openSeries();
        // The browse rows come back in this order, Crime at index 0 and Sitcom at index 1; the
        // later tests index the rows on that basis.
        assertEquals(Arrays.asList("Crime", "Sitcom"), headers(browse.rowsAdapter));
        Movie nightDesk = (Movie) ((ListRow) browse.rowsAdapter.get(0)).getAdapter().get(0);
        assertEquals("Night Desk", nightDesk.getTitle());

        SeriesDetailFragment details = openDetails(browse, nightDesk);
        // the overview row, then one row per season with its own episodes in order
        assertEquals(Arrays.asList("Season 1", "Season 2"), seasonHeaders(details));
        // Index 0 of the details adapter is the overview row, so Season 1 sits at index 1 and
        // Season 2 at index 2.
        List<Movie> season1 = movies(((ListRow) details.rowsAdapter.get(1)).getAdapter());
        assertEquals(Arrays.asList("Night Desk - S01E01 - Deadline", "Night Desk - S01E02 - Sources"), titles(season1));
        Movie episode = season1.get(1);
        // The studio field carries season and episode as text, while getEpisodeNum returns the
        // episode number alone.
        assertEquals("S (1) E (2)", episode.getStudio());
        assertEquals(2, episode.getEpisodeNum());
        // For an episode the video URL field holds the bare episode id, not a full URL.
        assertEquals("50102", episode.getVideoUrl());
        Movie front = (Movie) ((ListRow) details.rowsAdapter.get(2)).getAdapter().get(0);
        assertEquals("S (2) E (1)", front.getStudio());
        // Each episode carries its own extension; here the first episode of Season 2 is "mkv".
        assertEquals("mkv", front.getExtension());

        // An unpaid user who picks an episode is sent to the store
        details.getOnItemViewClickedListener().onItemClicked(null, episode, null, null);
        // The details activity's shadow queue holds what the episode click started: the store,
        // because the user has not paid.
        Intent next = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());

        // Marked watched (the episode dialog's button), the card shows it
        new ConfirmClickListener(details, episode).onClick(new NoDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Looper time is advanced so the store write and the row refresh can run before the card
        // is read again from the adapter.
        idleFor(200);
        Movie card = (Movie) ((ListRow) details.rowsAdapter.get(1)).getAdapter().get(1);
        assertEquals(-2L, card.getWatchedPosition());
        // The first episode still reads Long.MIN_VALUE because openSeries cleared the position
        // store, so only the chosen card changes.
        assertEquals(Long.MIN_VALUE, ((Movie) ((ListRow) details.rowsAdapter.get(1)).getAdapter().get(0)).getWatchedPosition());
    }

    @Test
    public void anEpisodeCardWhoseImageFailsShowsTheBackgroundImage() {
        SeriesBrowseFragment browse = openSeries();
        SeriesDetailFragment details = openDetails(browse, (Movie) ((ListRow) browse.rowsAdapter.get(0)).getAdapter().get(0));
        FragmentPosterPresenter presenter = new FragmentPosterPresenter(details.getActivity());
        Movie episode = new Movie();
        // The panel is expected to fail this request, which makes the presenter fall back to the
        // background image.
        episode.setCardImageUrl(panel.baseUrl() + "missing.jpg");
        // This android.resource URI points to the app's own default_background drawable, so the
        // fallback can load locally.
        episode.setBgImageUrl("android.resource://" + details.getActivity().getPackageName() + "/" + R.drawable.default_background);
        Presenter.ViewHolder card = presenter.onCreateViewHolder(null);
        presenter.onBindViewHolder(card, episode);
        ImageView image = card.view.findViewById(R.id.main_image);
        // The test passes once the image view holds a drawable other than the presenter's
        // placeholder, meaning the fallback image replaced the failed card image.
        waitFor(() -> image.getDrawable() != null && image.getDrawable() != presenter.placeholder);
    }

    @Test
    public void favouritesPutASeriesOnTheWatchlistRow() {
        SeriesBrowseFragment browse = openSeries();
        // With no watchlist row yet, index 1 is the Sitcom row.
        Movie flatShare = (Movie) ((ListRow) browse.rowsAdapter.get(1)).getAdapter().get(0);
        SeriesDetailFragment details = openDetails(browse, flatShare);
        assertEquals(Arrays.asList(3L, 9L), actionIds(details));
        click(details, 9L);   // Add to favourites
        // The favourite action finishes the details activity instead of refreshing it in place.
        assertTrue(details.getActivity().isFinishing());
        // Calling onResume by hand reruns the browse fragment's resume work, which rebuilds the
        // rows from the saved favourites.
        browse.onResume();
        idleFor(100);
        // The Watchlist row is added at the top, which moves both category rows down by one index.
        assertEquals(Arrays.asList("Watchlist", "Crime", "Sitcom"), headers(browse.rowsAdapter));
        assertEquals(Arrays.asList("Flat Share"), titles(movies(((ListRow) browse.rowsAdapter.get(0)).getAdapter())));

        details = openDetails(browse, flatShare);
        // Reopening the same series now offers action 8 where it offered 9 before, because it is
        // now a favourite.
        assertEquals(Arrays.asList(3L, 8L), actionIds(details));
        click(details, 8L);   // Remove from favourites
        browse.onResume();
        idleFor(100);
        // Removing the only favourite drops the Watchlist row entirely rather than leaving an
        // empty one.
        assertEquals(Arrays.asList("Crime", "Sitcom"), headers(browse.rowsAdapter));
    }

    @Test
    public void searchFindsASeriesAndAnswersANoMatchWithAnEmptyRow() {
        SeriesBrowseFragment browse = openSeries();
        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        Intent intent = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(SeriesSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The search activity is built from the exact intent the affordance click started.
        SeriesSearchActivity search = Robolectric.buildActivity(SeriesSearchActivity.class, delivered(intent)).setup().get();
        idle();
        SeriesSearchFragment fragment = (SeriesSearchFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);

        fragment.onQueryTextSubmit("flat");
        // Results arrive asynchronously, so the test waits for the single result row instead of
        // asserting at once.
        waitFor(() -> fragment.rowsAdapter.size() == 1);
        assertEquals(Arrays.asList("Flat Share"), titles(movies(((ListRow) fragment.rowsAdapter.get(0)).getAdapter())));

        fragment.onQueryTextSubmit("submarine");
        // A query with no matches still yields one row, whose adapter is empty.
        waitFor(() -> fragment.rowsAdapter.size() == 1
                && ((ListRow) fragment.rowsAdapter.get(0)).getAdapter().size() == 0);
    }

    /** Settings VOD screen: Series, the saved provider, launch; then the controller logs in. */
    private SeriesBrowseFragment openSeries() {
        // VodMainActivity opens on the settings wizard that the following lines step through.
        FragmentActivity main = Robolectric.buildActivity(VodMainActivity.class).setup().get();
        idle();
        // positions are kept per process; each test starts from none
        HttpClientFactory.getWatchedPositionStore(main).preferences.edit().clear().commit();
        ElbeLixFragment wizard = (ElbeLixFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // Wizard action 2 leads to VodProviderStepFragment, which is fetched again from the
        // fragment manager below.
        wizard.onGuidedActionClicked(wizard.findActionById(2L));
        idle();
        VodProviderStepFragment step = (VodProviderStepFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
        // The first sub-action of provider action 2 is checked and clicked to select it; action 1
        // then launches with that choice.
        GuidedAction provider = step.findActionById(2L).getSubActions().get(0);
        provider.setChecked(true);
        step.onSubGuidedActionClicked(provider);
        step.onGuidedActionClicked(step.findActionById(1L));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The launch intent carries "vodservice" = 2, and the controller is built from this same
        // intent.
        assertEquals(2, intent.getIntExtra("vodservice", 0));

        FragmentActivity controller = Robolectric.buildActivity(VodControllerActivity.class, delivered(intent)).setup().get();
        // Six seconds of main-looper time are advanced rather than just idling, so delayed work
        // such as the login can run before the content fragment is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Fragment content = controller.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The failure message is the fragment's string form, so a failed run shows which fragment
        // was shown instead.
        assertTrue(String.valueOf(content), content instanceof SeriesBrowseFragment);
        idleFor(100);
        return (SeriesBrowseFragment) content;
    }

    private SeriesDetailFragment openDetails(SeriesBrowseFragment browse, Movie series) {
        // Only the item matters to the listener here, so the view holder, row and row view holder
        // are passed as null.
        browse.getOnItemViewClickedListener().onItemClicked(null, series, null, null);
        Intent intent = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(SeriesDetailsActivity.class, delivered(intent)).setup().get();
        // The details fragment appears in android.R.id.content only after the activity's own work,
        // so the test waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SeriesDetailFragment);
        idleFor(200);
        return (SeriesDetailFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static List<String> seasonHeaders(SeriesDetailFragment details) {
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the overview row at index 0, which is not a ListRow and would fail
        // the cast.
        for (int i = 1; i < details.rowsAdapter.size(); i++) names.add(((ListRow) details.rowsAdapter.get(i)).getHeaderItem().getName());
        return names;
    }

    private static List<Long> actionIds(SeriesDetailFragment details) {
        ObjectAdapter actions = details.detailsOverview.getActionsAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) ids.add(((Action) actions.get(i)).getId());
        return ids;
    }

    private static void click(SeriesDetailFragment details, long id) {
        DetailsOverviewRow row = details.detailsOverview;
        // The overview row's presenter, taken from the rows adapter's presenter selector, owns the
        // action click listener that the click is sent through.
        FullWidthDetailsOverviewRowPresenter presenter =
                (FullWidthDetailsOverviewRowPresenter) details.rowsAdapter.getPresenter(row);
        Action action = null;
        for (int i = 0; i < row.getActionsAdapter().size(); i++) {
            // If several actions share the id, the last one wins; if none matches, action stays
            // null and the assertion below fails with the id in its message.
            if (((Action) row.getActionsAdapter().get(i)).getId() == id) action = (Action) row.getActionsAdapter().get(i);
        }
        assertNotNull("no action " + id, action);
        // The listener is called directly, so no laid-out action button is needed; idle then runs
        // whatever the action posted.
        presenter.getOnActionClickedListener().onActionClicked(action);
        idle();
    }

    private static List<String> headers(ArrayObjectAdapter rows) {
        List<String> names = new ArrayList<>();
        // Every row is cast to ListRow, so this helper only suits adapters that hold nothing but
        // ListRows, such as the browse rows here.
        for (int i = 0; i < rows.size(); i++) names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return names;
    }

    private static List<Movie> movies(ObjectAdapter adapter) {
        List<Movie> out = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) out.add((Movie) adapter.get(i));
        return out;
    }

    private static List<String> titles(List<Movie> movies) {
        List<String> out = new ArrayList<>();
        for (Movie m : movies) out.add(m.getTitle());
        return out;
    }

    /** The episode dialog the listener closes; the dialog itself is behind the purchase check. */
    private static final class NoDialog implements DialogInterface {
        /**
         * Both methods are empty, so the listener can close the "dialog" without a real one
         * existing.
         */
        @Override public void cancel() { }
        @Override public void dismiss() { }
    }
}
