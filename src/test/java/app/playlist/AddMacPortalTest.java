/*
 * Drives the TV input set-up activity through adding a MAC portal source against a local
 * PortalServer on a free port. The hub's add-new sub-action opens PlaylistSetupFragment, the form
 * is filled, and the continue button fetches from the portal. The flow then ends either on
 * GroupSelectionFragment and then EpgSourceFragment.EpgEditFragment with one saved IptvService, or
 * on an ErrorFragment with nothing saved. Each test gets its own server and activity from setUp,
 * and tearDown stops the server. The helpers openNewPortalForm, fillForm and current are used in
 * that order, with idle or waitUntil after each step so transactions and fetches can finish.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;
import static testing.Robo.waitUntil;


import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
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

import stubs.portal.PortalServer;

/**
 * Job 5: from the sources hub, add a MAC portal (the stand-in portal of stubs/portal) through
 * PlaylistSetupFragment, MacLoadingFragment/PortalFetchTask, the group choice and on to the EPG
 * editor, with the service saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AddMacPortalTest {
    private PortalServer portal;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so every URL below is built from portal.port()
        // to match it.
        portal = PortalServer.start(0);
        // setup() drives the activity to resumed, and idle() then drains the main looper so the
        // hub fragment is attached before openNewPortalForm looks it up.
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Runs after each test even when it fails, so no server outlives its test.
        portal.stop();
    }

    @Test
    public void addsPortalWithLoginAndSavesChosenGroups() {
        PlaylistSetupFragment form = openNewPortalForm();
        // the MAC row starts with a random set-top box MAC
        assertTrue(form.findActionById(8).getDescription().toString().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        fillForm(form, "00:1A:79:5E:10:02");
        // Setting checked and then calling onGuidedActionClicked mirrors a user click on a check
        // box row, and it is done before rows 6 and 7 are filled.
        GuidedAction loginToggle = form.findActionById(121211);
        loginToggle.setChecked(true);
        form.onGuidedActionClicked(loginToggle);
        form.findActionById(6).setDescription("alice");
        form.findActionById(7).setDescription("secret");
        // Button 90 starts the portal fetch, whose result arrives asynchronously, so the test
        // polls with waitUntil instead of a single idle.
        form.onGuidedActionClicked(form.findButtonActionById(90));

        waitUntil(() -> current() instanceof PlaylistSetupFragment.GroupSelectionFragment);
        GuidedStepSupportFragment groups = current();
        List<String> titles = new ArrayList<>();
        // Titles come back as Kids, News, Sports, so indexes 1 and 2 below are News and Sports.
        for (GuidedAction a : groups.getActions()) titles.add(a.getTitle().toString());
        assertEquals(Arrays.asList("Kids", "News", "Sports"), titles);
        // Reads the guidance text from the leanback guidance_description view, which shows that
        // the portal's account expiry reached the screen.
        String guidance = ((android.widget.TextView) groups.getView().findViewById(
                androidx.leanback.R.id.guidance_description)).getText().toString();
        assertEquals("Exp. Date: December 31, 2026, 12:00 PM", guidance);

        groups.getActions().get(1).setChecked(true);
        groups.getActions().get(2).setChecked(true);
        // Button 9 saves the chosen groups; a single idle() follows, so the save and the move to
        // the EPG editor are expected to finish on the main looper.
        groups.onGuidedActionClicked(groups.findButtonActionById(9));
        idle();

        assertTrue(current() instanceof EpgSourceFragment.EpgEditFragment);
        // Reads back through IptvServiceLoader, which proves the service was persisted and not
        // only held by the fragment.
        List<IptvService> stored = new IptvServiceLoader(activity).loadServices();
        assertEquals(1, stored.size());
        IptvService service = stored.get(0);
        assertEquals(1004, service.getServiceType());
        assertEquals("http://127.0.0.1:" + portal.port() + "/c/", service.getMacPortalUrl());
        assertEquals("alice", service.getMacUsername());
        assertEquals("box-77", service.getMacDeviceID());
        // Only the two checked groups are kept, in list order, while getMacGenres holds four
        // entries although three groups were listed.
        assertEquals(Arrays.asList("News", "Sports"), service.getActiveGroups());
        assertEquals(4, service.getMacGenres().size());
        // The playlist URL joins the portal's load.php endpoint and the service name with a |
        // separator.
        assertEquals("http://127.0.0.1:" + portal.port() + "/stalker_portal/server/load.php|" + service.getServiceName(),
                service.getPlaylistUrl());
    }

    @Test
    public void unknownMacShowsThePortalErrorAndSavesNothing() {
        PlaylistSetupFragment form = openNewPortalForm();
        // This MAC is one the portal does not know, so it answers with error 100, and the message
        // quotes the MAC in brackets.
        fillForm(form, "00:1A:79:00:00:99");
        form.onGuidedActionClicked(form.findButtonActionById(90));

        // The error screen is looked up through the content container, not through
        // getCurrentGuidedStepSupportFragment.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ErrorFragment);
        ErrorFragment error = (ErrorFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String message = error.getMessage().toString();
        assertTrue(message, message.startsWith("Portal error 100"));
        assertTrue(message, message.contains("[MAC address 00:1A:79:00:00:99 is not registered]"));
        // A failed fetch stores nothing.
        assertEquals(0, new IptvServiceLoader(activity).loadServices().size());
    }

    private PlaylistSetupFragment openNewPortalForm() {
        // the setup activity puts the hub straight into its content view
        GuidedStepSupportFragment hub = (GuidedStepSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The hub is PlaylistSetupFragment2; its row 1004 holds sub-action 1014, which opens a new
        // portal form, and 1004 is also the service type asserted after a save.
        assertTrue(hub instanceof PlaylistSetupFragment2);
        GuidedAction addNew = null;
        for (GuidedAction a : hub.findActionById(1004).getSubActions()) if (a.getId() == 1014) addNew = a;
        assertNotNull(addNew);
        // Calls onSubGuidedActionClicked as leanback would when a sub-action is picked; idle()
        // lets the replacing transaction commit so that current() returns the form.
        hub.onSubGuidedActionClicked(addNew);
        idle();
        return (PlaylistSetupFragment) current();
    }

    private void fillForm(PlaylistSetupFragment form, String mac) {
        // Only descriptions are set, with no click per row, so the form's values are picked up
        // when continue is clicked.
        form.findActionById(5).setDescription("http://127.0.0.1:" + portal.port() + "/c/");
        form.findActionById(8).setDescription(mac);
        form.findActionById(21).setDescription("box-77");
        form.findActionById(22).setDescription("SN0042");
    }

    private GuidedStepSupportFragment current() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Returns the guided step most recently added to the fragment manager, which is the screen
        // a user would see.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
    }
}
