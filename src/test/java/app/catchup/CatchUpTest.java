/*
 * Drives catch-up end to end under Robolectric with a television configuration. Each test starts a
 * local Xtream panel or MAC portal server, stores a provider through IptvServiceLoader, then walks
 * the VOD menu, provider step, browse screen, channel dialog and programme grid by calling their
 * click handlers. Nothing launches by itself, so the helpers build each next activity from the
 * intent the previous screen recorded. The main looper is advanced by hand for the delayed loads.
 * setUp pins the default time zone to UTC and clears the grid's static field; tearDown stops
 * whichever server ran and restores the zone.
 */
package app.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;
import static testing.Robo.waitUntil;
import static testing.Robo.current;
import static testing.Robo.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import app.elbelix.CatchupSettingsFragment;
import app.elbelix.VodProviderStepFragment;
import app.playlist.ErrorFragment;

import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.vod.VodControllerActivity;
import com.solrorio.tuner.vod.VodMainActivity;
import com.solrorio.tuner.vod.catchup.CatchupPlaybackActivity;
import com.solrorio.tuner.vod.catchup.VerticalGridActivity;
import com.solrorio.tuner.vod.catchup.VerticalGridFragment;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.portal.PortalServer;
import stubs.xtream.XtreamPanel;

/**
 * Job 17: VOD -> Catch-up -> provider -> the archive channels by genre -> a channel's past
 * programmes -> a programme, against the stand-in Xtream panel and MAC portal; the catch-up EPG
 * offset shifts the timeshift start; a channel the panel keeps no archive for shows the
 * no-schedule message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class CatchUpTest {
    /**
     * Each test starts only one of panel and portal; the other stays null, which tearDown checks
     * before stopping.
     */
    private XtreamPanel panel;
    private PortalServer portal;
    private Context app;
    /**
     * Set by openGrid to the last grid activity built, so tests can later read what it started or
     * which fragment it shows.
     */
    private FragmentActivity gridActivity;
    /**
     * Holds the default zone from before setUp, put back in tearDown because TimeZone.setDefault
     * changes it for the whole JVM.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the grid keeps the last offset it read in a static field
        VerticalGridFragment.timeoutMillis = 0L;
        // the panel's schedule is in UTC
        zone = TimeZone.getDefault();
        // The expected starts and studio strings come from format(), whose SimpleDateFormat takes
        // the default zone, so both sides of each comparison are in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        if (panel != null) panel.stop();
        if (portal != null) portal.stop();
        // Restored after every test so later tests in the same JVM do not run in UTC.
        TimeZone.setDefault(zone);
    }

    @Test
    public void xtreamChannelListsItsPastProgrammesWithTimeshiftUrls() throws Exception {
        panel = XtreamPanel.start(0);
        // Drops one trailing slash from the base URL so host + "/streaming/..." below has a single
        // slash; a URL without one passes through unchanged.
        String host = panel.baseUrl().replaceAll("/$", "");
        IptvService service = new IptvService(1002, "Panel");
        service.setXcServerUrl(host);
        service.setXcUsername("demo");
        service.setXcPassword("demo123");
        // save() stores only this service, and openCatchUp later takes the first provider
        // sub-action as the one to launch.
        save(service);

        FragmentActivity browse = openCatchUp();
        // the panel answers the login after 5 s; the browse screen then loads the archive channels
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The instanceof check comes first so the cast cannot fail while the controller still
        // shows another fragment; the adapter is set only once the archive channels are loaded.
        waitUntil(() -> content(browse) instanceof CatchUpBrowseFragment
                && ((CatchUpBrowseFragment) content(browse)).getAdapter() != null);
        CatchUpBrowseFragment fragment = (CatchUpBrowseFragment) content(browse);
        // Each entry is a genre header followed by its channel titles, as rows() renders them;
        // every genre here has one channel.
        assertEquals(Arrays.asList("News: Harbour News", "Sports: Goal Line", "Documentary: Planet Wild"),
                rows(fragment.getAdapter()));

        // The first channel of the first row, Harbour News, whose timeshift URL below carries
        // stream 101.
        Movie channel = (Movie) ((ListRow) fragment.getAdapter().get(0)).getAdapter().get(0);
        Intent gridIntent = pickChannel(browse, fragment, channel);
        // An Xtream channel's grid intent carries the panel host and no token; the portal test
        // expects a MAC address and a token instead.
        assertEquals(host, gridIntent.getStringExtra("host"));
        assertNull(gridIntent.getStringExtra("token"));

        VerticalGridFragment grid = openGrid(gridIntent);
        // the panel's schedule repeats hourly from midnight UTC yesterday; each ended programme
        // is in the archive
        long now = System.currentTimeMillis();
        // Midnight UTC of the previous day: now, minus its time past midnight, minus one day. With
        // now at 10:30 UTC, now - yesterday is 34.5 hours.
        long yesterday = now - now % 86400000L - 86400000L;
        // Integer division floors 34.5 to 34, leaving out the programme still running, since only
        // ended programmes are in the archive.
        assertEquals((now - yesterday) / 3600000L, grid.adapter.size());
        Movie first = (Movie) grid.adapter.get(0);
        Movie second = (Movie) grid.adapter.get(1);
        assertEquals("Morning Bulletin", first.getTitle());
        assertEquals("Headlines and weather.", first.getDescription());
        assertEquals("Business Hour", second.getTitle());
        // The archive URL carries the programme's UTC start in yyyy-MM-dd:HH:mm and its length in
        // minutes; the first programme starts exactly at yesterday's midnight.
        assertEquals(host + "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start="
                + format("yyyy-MM-dd:HH:mm", yesterday) + "&duration=60", first.getVideoUrl());
        // The studio line shows the start in the 12-hour US format, then the length in parentheses
        // with inner spaces; here it is the second programme, one hour after midnight, e.g. 1:00
        // AM.
        assertEquals(format("yyyy-MM-dd h:mm a", yesterday + 3600000L) + " ( 60m )", second.getStudio());

        // a programme opens the catch-up player, which an unpaid user is refused: billing opens
        grid.getOnItemViewClickedListener().onItemClicked(null, first, null, null);
        // Robolectric records the started intent instead of launching it, so the test reads it
        // back and builds the player itself.
        Intent playback = shadowOf(gridActivity).getNextStartedActivity();
        assertEquals(CatchupPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(first.getVideoUrl(), ((Movie) playback.getSerializableExtra("Movie")).getVideoUrl());
        CatchupPlaybackActivity player = Robolectric.buildActivity(CatchupPlaybackActivity.class, playback).setup().get();
        // The player created no playback fragment; the only activity it started is the billing
        // screen.
        assertNull(player.fragment);
        assertEquals(BillingActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void catchUpEpgOffsetShiftsTheTimeshiftStartButNotTheDuration() throws Exception {
        panel = XtreamPanel.start(0);
        String host = panel.baseUrl().replaceAll("/$", "");
        // Goes to Settings instead of Catch-up; no provider is stored in this test, and the offset
        // chosen here is what the grid opened afterwards applies.
        FragmentActivity vod = Robolectric.buildActivity(VodMainActivity.class).setup().get();
        idle();
        GuidedStepSupportFragment menu = current(vod);
        menu.onGuidedActionClicked(menu.findActionById(4L));   // Settings
        idle();
        CatchupSettingsFragment settings = (CatchupSettingsFragment) current(vod);
        GuidedAction plusOneHour = null;
        // Scans the sub-actions of setting 104 for the one with id 4800 + 60, keeping the last
        // match; the description assertion below shows it reads as 1:00 Hours.
        for (GuidedAction a : settings.findActionById(104L).getSubActions()) {
            if (a.getId() == 4800L + 60L) plusOneHour = a;
        }
        settings.onSubGuidedActionClicked(plusOneHour);
        assertEquals(app.getString(R.string.setup_cuepgoffset_desc, "1:00 Hours"),
                settings.findActionById(104L).getDescription().toString());

        // Builds the grid intent directly for stream 201, skipping the provider and browse
        // screens; the intent carries the host and credentials itself.
        VerticalGridFragment grid = openGrid(gridIntent(host, "201", "Goal Line"));
        long now = System.currentTimeMillis();
        long yesterday = now - now % 86400000L - 86400000L;
        Movie first = (Movie) grid.adapter.get(0);
        assertEquals("Match of the Week", first.getTitle());
        // The start is one hour after yesterday's midnight, while the duration stays 120, the
        // length of Match of the Week, so the offset moves only the start.
        assertEquals(host + "/streaming/timeshift.php?username=demo&password=demo123&stream=201&start="
                + format("yyyy-MM-dd:HH:mm", yesterday + 3600000L) + "&duration=120", first.getVideoUrl());
    }

    @Test
    public void channelWithoutArchiveShowsTheNoScheduleMessage() throws Exception {
        panel = XtreamPanel.start(0);
        // Stream 102 is the channel the panel keeps no archive for, so the grid shows an error
        // fragment instead of programmes.
        VerticalGridFragment grid = openGrid(gridIntent(panel.baseUrl().replaceAll("/$", ""), "102", "City Today"));
        Fragment shown = content(gridActivity);
        assertTrue(shown instanceof ErrorFragment);
        // The expected text is the vod_error resource filled with the code and the sentence, so
        // the check follows the template rather than hard-coding it.
        assertEquals(app.getString(R.string.vod_error, "CUVGF0002", "Sorry but there is no catch up schedule for this channel"),
                ((ErrorFragment) shown).getMessage().toString());
        // No programmes reach the grid's adapter.
        assertEquals(0, grid.adapter.size());
    }

    @Test
    public void portalChannelListsTheArchivedProgrammesOfTheLastDays() throws Exception {
        portal = PortalServer.start(0);
        IptvService service = new IptvService(1004, "Portal");
        // The portal URL is built from the port the server reports, with the /c/ path the service
        // expects.
        service.setMacPortalUrl("http://127.0.0.1:" + portal.port() + "/c/");
        service.setMacAddress("00:1A:79:5E:10:01");
        save(service);

        // Unlike the Xtream test, no five-second advance comes first; polling for the loaded
        // browse fragment is enough here.
        FragmentActivity browse = openCatchUp();
        waitUntil(() -> content(browse) instanceof CatchUpBrowseFragment
                && ((CatchUpBrowseFragment) content(browse)).getAdapter() != null);
        CatchUpBrowseFragment fragment = (CatchUpBrowseFragment) content(browse);
        assertEquals(Arrays.asList("News: World News 24", "Sports: Sports Arena"), rows(fragment.getAdapter()));

        Movie channel = (Movie) ((ListRow) fragment.getAdapter().get(0)).getAdapter().get(0);
        Intent gridIntent = pickChannel(browse, fragment, channel);
        // A portal channel's grid intent carries the MAC address and a non-empty token, and no
        // host check is made.
        assertEquals("00:1A:79:5E:10:01", gridIntent.getStringExtra("macaddress"));
        assertTrue(gridIntent.getStringExtra("token").length() > 0);

        VerticalGridFragment grid = openGrid(gridIntent);
        assertTrue(grid.adapter.size() > 0);
        Movie first = (Movie) grid.adapter.get(0);
        Movie last = (Movie) grid.adapter.get(grid.adapter.size() - 1);
        // the archive reaches three days back; programmes are listed oldest first
        long oldest = Long.parseLong(first.getVideoUrl().replaceAll("auto /media/1001_(\\d+)\\.mpg", "$1")) * 1000L;
        // Each video URL must be auto /media/1001_<seconds>.mpg. replaceAll keeps only the
        // seconds, which are turned into milliseconds. A URL of any other shape survives
        // replaceAll whole, so parseLong throws and the test fails.
        long newest = Long.parseLong(last.getVideoUrl().replaceAll("auto /media/1001_(\\d+)\\.mpg", "$1")) * 1000L;
        long now = System.currentTimeMillis();
        // The oldest start lies between three days plus 90 minutes ago and two days ago.
        assertTrue(oldest >= now - 3 * 86400000L - 90 * 60000L && oldest < now - 2 * 86400000L);
        // The newest start is still before now, so no future programme is listed.
        assertTrue(newest < now && newest > oldest);
        assertTrue(Arrays.asList("Morning Briefing", "Headlines", "World Report").contains(first.getTitle()));
        // Portal studio lines use a 24-hour date and time with seconds, followed by a length of
        // 30, 60 or 90 minutes in parentheses without inner spaces, unlike the Xtream format.
        assertTrue(first.getStudio().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\((60|30|90)m\\)"));
    }

    /** VOD -> Catch-up -> the stored provider -> Launch: the controller screen for vodservice 1. */
    private FragmentActivity openCatchUp() {
        // Builds the VOD menu and runs pending main-looper tasks so its guided step is in place
        // before current() reads it.
        FragmentActivity vod = Robolectric.buildActivity(VodMainActivity.class).setup().get();
        idle();
        GuidedStepSupportFragment menu = current(vod);
        menu.onGuidedActionClicked(menu.findActionById(1L));   // Catch-up
        idle();
        VodProviderStepFragment step = (VodProviderStepFragment) current(vod);
        // The first sub-action of action 2 is taken as the provider to launch.
        GuidedAction provider = step.findActionById(2L).getSubActions().get(0);
        // The sub-action is checked before its click handler runs, as a user's selection would
        // leave it.
        provider.setChecked(true);
        step.onSubGuidedActionClicked(provider);
        step.onGuidedActionClicked(step.findActionById(1L));
        Intent intent = shadowOf(vod).getNextStartedActivity();
        assertEquals(VodControllerActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing vodservice extra fails here instead of passing
        // unnoticed.
        assertEquals(1, intent.getIntExtra("vodservice", 0));
        // The controller is built from the recorded intent and idled so its first fragment is
        // shown before the caller polls it.
        FragmentActivity controller = Robolectric.buildActivity(VodControllerActivity.class, intent).setup().get();
        idle();
        return controller;
    }

    /** A channel card opens a dialog; Continue starts the grid. */
    private Intent pickChannel(FragmentActivity browse, CatchUpBrowseFragment fragment, Movie channel) {
        fragment.getOnItemViewClickedListener().onItemClicked(null, channel, null, null);
        // The card click opens an AlertDialog rather than an activity; Robolectric's shadow hands
        // back the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(channel.getTitle(), shadowOf(dialog).getTitle().toString());
        // The positive button continues, and the idle lets its handler record the grid's start
        // intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(browse).getNextStartedActivity();
        assertEquals(VerticalGridActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The grid loads the channel's programmes 500 ms after it is created. */
    private VerticalGridFragment openGrid(Intent intent) {
        FragmentActivity activity = Robolectric.buildActivity(VerticalGridActivity.class, intent).setup().get();
        gridActivity = activity;
        idle();
        VerticalGridFragment grid = (VerticalGridFragment) content(activity);
        // Advances the main looper clock by the 500 ms delay so the programme load runs; the
        // second idle runs whatever that load posted, such as filling the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        return grid;
    }

    /** The grid's intent as the browse screen builds it for an Xtream channel. */
    private Intent gridIntent(String host, String streamId, String name) {
        Intent intent = new Intent(app, VerticalGridActivity.class);
        // Passes the same Movie arguments the browse screen would, with the name and stream id
        // filled in and the other fields as listed.
        intent.putExtra("Movie", com.solrorio.tuner.vod.model.VodMovieFactory.createMovie(
                name, "", "", streamId, "", "", "", 0, 0, Long.MIN_VALUE, 0));
        intent.putExtra("host", host);
        intent.putExtra("username", "demo");
        intent.putExtra("password", "demo123");
        return intent;
    }

    private void save(IptvService service) {
        List<IptvService> list = new ArrayList<>();
        list.add(service);
        new IptvServiceLoader(app).saveServices(list);
    }

    private static List<String> rows(ObjectAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            ListRow row = (ListRow) adapter.get(i);
            // Each row becomes its header, a colon, then its titles: header News with titles A and
            // B gives "News: A, B", and a row with no items gives just "News:".
            StringBuilder s = new StringBuilder(row.getHeaderItem().getName()).append(":");
            for (int j = 0; j < row.getAdapter().size(); j++) {
                s.append(j == 0 ? " " : ", ").append(((Movie) row.getAdapter().get(j)).getTitle());
            }
            out.add(s.toString());
        }
        return out;
    }

    private static String format(String pattern, long millis) {
        // Locale.US fixes the AM/PM and digit forms, and the zone is the JVM default, which setUp
        // made UTC.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
