/*
 * Adds, rejects and inspects Xtream Codes accounts through the TV input set-up activity against a
 * local XtreamPanel started for each test. openXtreamEditor goes from the sources hub to the
 * editor and fills in the URL and login. Each test then clicks editor actions and uses waitFor to
 * wait for the panel's asynchronous answer. Saved accounts are read back from storage through
 * IptvServiceLoader. current() gives the guided step on top, while content() gives the fragment
 * filling the content container.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;
import static testing.Robo.waitFor;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tv.R;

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

import stubs.xtream.XtreamPanel;

/**
 * Job 4: an Xtream Codes account is added from the TV input set-up's sources hub against the
 * stand-in panel (stubs/xtream), and its Account Info screen reads the panel's account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class XtreamAccountTest {
    private XtreamPanel panel;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The panel is stopped in tearDown, so each test talks to its own server.
        panel = XtreamPanel.start(0);
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    @Test
    public void addsAccountThroughGroupSelectionToEpgEditorAndSavesIt() {
        PlaylistSetupFragment3 editor = openXtreamEditor("demo", "demo123");
        // Clicking action 1 picks the stream type that is later saved as 1. Action 93 is checked
        // before it is clicked, and the saved service then reports useChannelPrefix.
        editor.onGuidedActionClicked(editor.findActionById(1L));     // HLS
        GuidedAction prefix = editor.findActionById(93L);
        prefix.setChecked(true);
        editor.onGuidedActionClicked(prefix);
        editor.onGuidedActionClicked(editor.findButtonActionById(90L)); // Continue

        // Continue contacts the panel in the background, so the test waits for the group list,
        // which must show the panel's four categories in this order.
        waitFor(() -> current() instanceof PlaylistSetupFragment3.GroupSelectionFragment);
        GuidedStepSupportFragment groups = current();
        List<String> names = new ArrayList<>();
        for (GuidedAction a : groups.getActions()) names.add(a.getTitle().toString());
        assertEquals(Arrays.asList("Documentary", "Kids", "News", "Sports"), names);

        // Indexes 2 and 3 are News and Sports in the list just checked, so these become the active
        // groups, and Save leads to the EPG editor.
        groups.getActions().get(2).setChecked(true);
        groups.getActions().get(3).setChecked(true);
        groups.onGuidedActionClicked(groups.findButtonActionById(9L));  // Save
        idle();

        assertTrue(current() instanceof EpgSourceFragment.EpgEditFragment);
        List<IptvService> saved = new IptvServiceLoader(activity).getServices();
        assertEquals(1, saved.size());
        IptvService service = saved.get(0);
        assertEquals(1002, service.getServiceType());
        // The editor was given the URL without a trailing slash, so the stored URL is compared in
        // that same form.
        assertEquals(panel.baseUrl().replaceAll("/$", ""), service.getXcServerUrl());
        assertEquals("demo", service.getXcUsername());
        assertEquals(1L, service.getXcStreamType());
        assertTrue(service.useChannelPrefix());
        assertEquals(Arrays.asList("News", "Sports"), service.getActiveGroups());
        // All four live categories are stored even though only two groups are active. The first
        // EPG source is an xmltv.php URL that carries the login.
        assertEquals(4, service.getXcLiveCats().size());
        assertTrue(service.getEPG1().contains("/xmltv.php?username=demo&password=demo123"));
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndSavesNothing() {
        PlaylistSetupFragment3 editor = openXtreamEditor("demo", "wrong");
        editor.onGuidedActionClicked(editor.findButtonActionById(90L));

        waitFor(() -> content() instanceof ErrorFragment);
        // The panel's reply for this login appears through the xcplaylist_errorx string with code
        // 101 and its text. The empty service list shows that a failed login saves nothing.
        assertEquals(activity.getString(R.string.xcplaylist_errorx, "101", "Service Expired"),
                ((ErrorFragment) content()).getMessage().toString());
        assertTrue(new IptvServiceLoader(activity).getServices().isEmpty());
    }

    @Test
    public void accountInfoShowsThePanelsAccount() {
        PlaylistSetupFragment3 editor = openXtreamEditor("trial", "trial123");
        editor.onGuidedActionClicked(editor.findButtonActionById(95L)); // Account Info

        // The screen appears before the panel answers, so the wait also requires action 100 to
        // read Active, which shows the account data has been filled in.
        waitFor(() -> current() instanceof AccountInfoFragment
                && "Active".equals(String.valueOf(current().findActionById(100L).getDescription())));
        GuidedStepSupportFragment info = current();
        // The expected text is built with AppUtils.formatDate from the same value, so the check
        // does not depend on the date format or time zone.
        assertEquals(AppUtils.formatDate(1924992000L), info.findActionById(101L).getDescription().toString());
        assertEquals("1", info.findActionById(102L).getDescription().toString());
        assertEquals("0", info.findActionById(103L).getDescription().toString());
        assertEquals("1", info.findActionById(104L).getDescription().toString());
    }

    @Test
    public void savingAStoredAccountKeepsItsStreamType() {
        // A service of type 1002 with stream type 1 is saved directly, and a new activity is built
        // so the hub lists it as a sub-action of action 1002.
        IptvService stored = new IptvService(1002, "XC:Home");
        stored.setXcServerUrl(panel.baseUrl().replaceAll("/$", ""));
        stored.setXcUsername("demo");
        stored.setXcPassword("demo123");
        stored.setXcStreamType(1);
        new IptvServiceLoader(activity).saveServices(new ArrayList<>(Arrays.asList(stored)));
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
        GuidedAction entry = ((PlaylistSetupFragment2) content()).findActionById(1002L).getSubActions().get(0);
        entry.setChecked(true);
        ((PlaylistSetupFragment2) content()).onSubGuidedActionClicked(entry);
        idle();
        PlaylistSetupFragment3 editor = (PlaylistSetupFragment3) current();
        // The save happens without touching the stream-type actions, so the stored 1 must come
        // through unchanged.
        editor.onGuidedActionClicked(editor.findButtonActionById(9L)); // Save
        idle();
        assertEquals(1L, new IptvServiceLoader(activity).getServices().get(0).getXcStreamType());
    }

    /** Sources hub: Xtream Codes, Add new; then types the panel's URL and the login. */
    private PlaylistSetupFragment3 openXtreamEditor(String user, String pass) {
        // The set-up activity adds the hub untagged, so it is found by its container
        PlaylistSetupFragment2 hub = (PlaylistSetupFragment2) content();
        GuidedAction addNew = null;
        // Picks the sub-action with id 1012 under action 1002. If several match, the last one
        // wins; if none match, addNew stays null.
        for (GuidedAction sub : hub.findActionById(1002L).getSubActions()) {
            if (sub.getId() == 1012L) addNew = sub;
        }
        hub.onSubGuidedActionClicked(addNew);
        idle();
        PlaylistSetupFragment3 editor = (PlaylistSetupFragment3) current();
        // The URL and login are entered by setting the descriptions of actions 5, 6 and 7. The URL
        // loses one trailing slash, so a base ending in "/" is typed without it.
        editor.findActionById(5L).setDescription(panel.baseUrl().replaceAll("/$", ""));
        editor.findActionById(6L).setDescription(user);
        editor.findActionById(7L).setDescription(pass);
        return editor;
    }

    private GuidedStepSupportFragment current() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private Fragment content() {
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(android.R.id.content);
    }
}
