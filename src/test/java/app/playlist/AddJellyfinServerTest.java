/*
 * Walks the channel setup activity through adding a Jellyfin server that JellyfinServer serves
 * locally, and then through its genre setup. It calls the guided steps' click handlers directly
 * and waits for each next step. Each step is reached through current(), the top guided step, or
 * through content() for the error screen, which isn't a guided step. After saving, two sources
 * show what the steps wrote: the stored IptvService, and the server's master lineup list, read
 * back through JellyfinClient and parsed with Gson. Each lineup's Group field joins its groups and
 * genres with commas.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;
import static testing.Robo.waitFor;

import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.iptv.JellyfinClient;
import app.iptv.StringLoadTask;

import com.google.gson.Gson;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels.JellyfinLineup;
import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.IptvServiceLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.jellyfin.JellyfinServer;

/**
 * Job 7: from the sources hub, add a Jellyfin server (the stand-in of stubs/jellyfin) through
 * JsonPlaylistFragment, ValidationFragment/ValidateServerTask and ChannelGroupsFragment, then set
 * up its genres by genre (GenreSetupFragment2, GenreDetailFragment) and by channel
 * (GenreSetupFragment).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AddJellyfinServerTest {
    /**
     * The channel id of Harbour News, as it appears in the server's stream path.
     */
    private static final String HARBOUR_NEWS = "c0000000000040008000000000000101";

    private JellyfinServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = JellyfinServer.start(0);
        // the lineup list is static and only appended to; each test is a fresh app process
        JsonPlaylistFragment.jellyfinLineups = new ArrayList<>();
        // The activity is built after the server starts, so its steps can reach baseUrl.
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        // a device has an ANDROID_ID; the client sends it as its device id
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c2b9d4e31");
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addsServerPicksGroupsAndSavesItWithPlayableChannels() throws Exception {
        JsonPlaylistFragment form = openNewServerForm();
        fillForm(form, "viewer", "tv1234");
        // Action 5 submits the filled form. The next step arrives asynchronously, hence waitFor.
        form.onGuidedActionClicked(form.findActionById(5));

        waitFor(() -> current() instanceof JsonPlaylistFragment.ChannelGroupsFragment);
        GuidedStepSupportFragment groups = current();
        List<String> titles = new ArrayList<>();
        for (GuidedAction a : groups.getActions()) titles.add(a.getTitle().toString());
        // the server's own group holds the channel in no folder; _FAVS the favourite
        assertEquals(Arrays.asList("_Den", "_FAVS", "News", "Sports"), titles);
        // The server's own group can't be toggled; it is still stored as active below, though
        // never checked.
        assertFalse(groups.getActions().get(0).isEnabled());
        // Index 2 is News, and button 9 saves the choice.
        groups.getActions().get(2).setChecked(true);
        groups.onGuidedActionClicked(groups.findButtonActionById(9));

        waitFor(() -> current() instanceof JsonPlaylistFragment.GroupModeFragment);
        List<IptvService> saved = new IptvServiceLoader(activity).getServices();
        assertEquals(1, saved.size());
        IptvService service = saved.get(0);
        // 1007 is the id of the hub row the form was opened from.
        assertEquals(1007, service.getServiceType());
        // The service name is the server group _Den without its underscore, after JF:.
        assertEquals("JF:Den", service.getServiceName());
        assertEquals(server.baseUrl(), service.getPlaylistUrl());
        assertEquals("viewer", service.getXcUsername());
        // Only News was checked, yet _Den and _FAVS are kept ahead of it, and the unchecked Sports
        // is left out.
        assertEquals(Arrays.asList("_Den", "_FAVS", "News"), service.getActiveGroups());

        List<JellyfinLineup> lineups = master();
        // The server offers five channels; Harbour News comes first and the channel with no folder
        // comes last.
        assertEquals(5, lineups.size());
        JellyfinLineup harbour = lineups.get(0);
        assertEquals("Harbour News", harbour.ChannelName);
        // Harbour News sits in two groups joined by a comma, while lineup 4 is only in the
        // server's own group.
        assertEquals("_FAVS,News", harbour.Group);
        assertEquals("_Den", lineups.get(4).Group);
        // tuning the channel's pseudo-URL logs in again and asks the server for the stream
        assertTrue(harbour.URL.startsWith("http://localhost/ch/XCMDX|"));
        // StringLoadTask resolves the pseudo-URL to the server's stream path for Harbour News.
        assertEquals(server.baseUrl() + "/LiveTv/LiveStreamFiles/" + HARBOUR_NEWS + "/stream.ts",
                new StringLoadTask(activity, harbour.URL).call());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndSavesNothing() {
        JsonPlaylistFragment form = openNewServerForm();
        fillForm(form, "viewer", "wrong");
        // The password is wrong, so the login is refused.
        form.onGuidedActionClicked(form.findActionById(5));

        waitFor(() -> content() instanceof ErrorFragment);
        // The message is the text of the refused login's exception, with its 401 status.
        assertEquals("org.jellyfin.sdk.api.client.exception.InvalidStatusException: Invalid HTTP status in response: 401",
                String.valueOf(((ErrorFragment) content()).getMessage()));
        // Nothing is stored when the login fails.
        assertTrue(new IptvServiceLoader(activity).getServices().isEmpty());
    }

    @Test
    public void genresAreSetByGenreAndByChannel() throws Exception {
        JsonPlaylistFragment form = openNewServerForm();
        fillForm(form, "viewer", "tv1234");
        form.onGuidedActionClicked(form.findActionById(5));
        waitFor(() -> current() instanceof JsonPlaylistFragment.ChannelGroupsFragment);
        // Button 9, with no group checked, saves the server so that the group-mode step follows.
        current().onGuidedActionClicked(current().findButtonActionById(9));
        waitFor(() -> current() instanceof JsonPlaylistFragment.GroupModeFragment);

        // By Genre: a row per catalogue genre with its channel count
        current().onGuidedActionClicked(current().findActionById(14));
        // Action 14 opens the by-genre step. Its rows load later, so the wait also needs a
        // non-empty action list.
        waitFor(() -> current() instanceof GenreSetupFragment2 && !current().getActions().isEmpty());
        GenreSetupFragment2 byGenre = (GenreSetupFragment2) current();
        // A genre row's id is 300 plus the label's index in genre_labels: if News were at index 4,
        // the id would be 304. The title shows 2 channels in News.
        long news = 300 + Arrays.asList(activity.getResources().getStringArray(com.solrorio.tv.R.array.genre_labels)).indexOf("News");
        assertEquals("News ( 2 ) ", byGenre.findActionById(news).getTitle().toString());

        // the detail step checks the channels of the genre; adding one appends the genre
        byGenre.onGuidedActionClicked(byGenre.findActionById(news));
        // The detail step fills its channel actions later too, hence the second condition.
        waitFor(() -> current() instanceof GenreSetupFragment2.GenreDetailFragment && !current().getActions().isEmpty());
        GenreSetupFragment2.GenreDetailFragment detail = (GenreSetupFragment2.GenreDetailFragment) current();
        // the focused channel previews the stream its pseudo-URL resolves to
        waitFor(() -> detail.player != null);
        assertEquals(server.baseUrl() + "/LiveTv/LiveStreamFiles/" + HARBOUR_NEWS + "/stream.ts",
                detail.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Channel actions have id 500 plus the lineup index. 500 is Harbour News, already in News;
        // 504 is lineups.get(4), which isn't yet.
        assertTrue(detail.findActionById(500).isChecked());
        assertFalse(detail.findActionById(504).isChecked());
        GuidedAction radar = detail.findActionById(504);
        radar.setChecked(true);
        // The click appends News to that lineup's Group at once, in GenreSetupFragment2.lineups,
        // before anything is saved.
        detail.onGuidedActionClicked(radar);
        assertEquals("_Den,News", GenreSetupFragment2.lineups.get(4).Group);
        // Button 9 saves and goes back. The wait holds until the News row's count has risen from 2
        // to 3.
        detail.onGuidedActionClicked(detail.findButtonActionById(9));
        waitFor(() -> current() instanceof GenreSetupFragment2
                && "News ( 3 ) ".equals(String.valueOf(current().findActionById(news).getTitle())));
        // The server's master list now holds the change too.
        assertEquals("_Den,News", master().get(4).Group);
        // the first stored group stays first, then every genre that has channels
        assertEquals(Arrays.asList("_Den", "News", "Sports"), new IptvServiceLoader(activity).getServices().get(0).getActiveGroups());

        // By Channel: unchecking a genre option of a channel removes it with its comma
        activity.getSupportFragmentManager().popBackStack();
        idle();
        current().onGuidedActionClicked(current().findActionById(15));
        waitFor(() -> current() instanceof GenreSetupFragment && !current().getActions().isEmpty());
        GenreSetupFragment byChannel = (GenreSetupFragment) current();
        GuidedAction newsOption = null;
        // Action 500 is Harbour News again; its sub-actions are one option per genre, found here
        // by title.
        for (GuidedAction option : byChannel.findActionById(500).getSubActions()) {
            if (option.getTitle().toString().equals("News")) newsOption = option;
        }
        assertTrue(newsOption.isChecked());
        newsOption.setChecked(false);
        // Worked: "_FAVS,News" becomes "_FAVS" once the News option is unchecked.
        byChannel.onSubGuidedActionClicked(newsOption);
        assertEquals("_FAVS", GenreSetupFragment.lineups.get(0).Group);
    }

    /** Sources hub: Jellyfin, Add new; waits for the form that discovery's end brings up. */
    private JsonPlaylistFragment openNewServerForm() {
        // At start the hub is the activity's content fragment. Row 1007 holds the Jellyfin
        // entries, and sub-action 1017 adds a new server.
        PlaylistSetupFragment2 hub = (PlaylistSetupFragment2) content();
        GuidedAction addNew = null;
        for (GuidedAction sub : hub.findActionById(1007L).getSubActions()) {
            if (sub.getId() == 1017L) addNew = sub;
        }
        hub.onSubGuidedActionClicked(addNew);
        // The wait also needs action 1017 on the form, the address field that fillForm fills.
        waitFor(() -> current() instanceof JsonPlaylistFragment && current().findActionById(1017) != null);
        return (JsonPlaylistFragment) current();
    }

    private void fillForm(JsonPlaylistFragment form, String user, String pass) {
        // A GuidedAction's description holds the field's edited text, so setting it stands for
        // typing: 1017 is the address, 6 the user name and 7 the password.
        form.findActionById(1017).setDescription(server.baseUrl());
        form.findActionById(6).setDescription(user);
        form.findActionById(7).setDescription(pass);
    }

    private List<JellyfinLineup> master() {
        // readMaster returns the lineup list as JSON, parsed here into an array and wrapped as a
        // fixed-size list.
        JellyfinLineup[] list = new Gson().fromJson(new JellyfinClient(activity, server.baseUrl()).readMaster(),
                JellyfinLineup[].class);
        return Arrays.asList(list);
    }

    private GuidedStepSupportFragment current() {
        // The top guided step in the back stack, which may differ from the content fragment when
        // an error screen is shown.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private Fragment content() {
        // The fragment in the content container, used to find ErrorFragment, which isn't a guided
        // step.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
