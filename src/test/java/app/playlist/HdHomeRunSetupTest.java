/*
 * Drives adding a network tuner from the TV input set-up's sources hub against an HdHomeRunDevice
 * server on a free port, whose base URL is also published through HdHomeRunDevice.CLOUD_PROPERTY
 * before the activity starts. The main path types the host into HdHomeRunSetupFragment, sets the
 * guide URL, continues to ChannelSelectionFragment, edits one channel in ChannelEditFragment and
 * saves. It then checks both the stored IptvService and the M3U that HdHomeRunManager builds from
 * the saved lineup. The failure path points the host at a port where nothing listens and expects
 * an ErrorFragment and no stored service. tearDown clears the property and stops the device so
 * tests share no state.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;
import static testing.Robo.waitFor;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.json.HdHomeRunManager;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tv.R;

import java.net.ServerSocket;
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

import stubs.hdhomerun.HdHomeRunDevice;

/**
 * Job 6: an HDHomeRun tuner is added from the TV input set-up's sources hub against the stand-in
 * device (stubs/hdhomerun): its host is typed, the lineup downloaded with the user's XMLTV guide,
 * one channel edited with an EPG id picked from that guide, and the service saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class HdHomeRunSetupTest {
    private HdHomeRunDevice device;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        device = HdHomeRunDevice.start(0);
        // The property is set before the activity is built, so anything that reads it during setup
        // already sees the local server.
        System.setProperty(HdHomeRunDevice.CLOUD_PROPERTY, device.baseUrl());
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty(HdHomeRunDevice.CLOUD_PROPERTY);
        device.stop();
    }

    @Test
    public void addsTunerThroughLineupAndChannelEditToEpgEditor() {
        // The guide URL points at the device's own xmltv.php path, so the XMLTV channels used for
        // EPG ids come from the same server.
        String guide = device.baseUrl() + "/api/xmltv.php?DeviceAuth=t8Wq2rXzK4nY10A1B2C3";
        HdHomeRunSetupFragment setup = openAddTuner();
        GuidedAction host = setup.findActionById(HdHomeRunSetupFragment.TYPEIN_ID);
        // setEditDescription followed by onGuidedActionEditedAndProceed imitates the user
        // finishing the text field, after which the guidance text shows what was discovered at the
        // host.
        host.setEditDescription(device.baseUrl());
        setup.onGuidedActionEditedAndProceed(host);
        String info = ((TextView) setup.getView().findViewById(R.id.guidance_description)).getText().toString();
        assertTrue(info, info.contains("Name: HDHomeRun DUO") && info.contains("DeviceID: 10A1B2C3"));
        // The second text row is set without an edit callback, so its value is read when continue
        // is clicked.
        setup.findActionById(HdHomeRunSetupFragment.TYPEIN_ID1).setDescription(guide);
        setup.onGuidedActionClicked(setup.findButtonActionById(HdHomeRunSetupFragment.ACTION_CONTINUE_ID));

        // The lineup and the guide download asynchronously, so waitFor polls until the channel
        // list screen is current.
        waitFor(() -> current() instanceof HdHomeRunSetupFragment.ChannelSelectionFragment);
        GuidedStepSupportFragment selection = current();
        List<String> rows = new ArrayList<>();
        for (GuidedAction a : selection.getActions()) {
            rows.add(a.getTitle().toString());
            assertTrue(a.isEnabled());  // the XMLTV channels were loaded, so rows can be edited
        }
        // Each row reads channel number, " - ", then name, and the rows are in channel-number
        // order.
        assertEquals(Arrays.asList("2.1 - WTWO-HD", "4.1 - KFOR", "4.2 - KFOR-WX", "9.1 - WNIN PBS"), rows);

        selection.onGuidedActionClicked(selection.findActionById(6001L));   // 4.1 - KFOR
        idle();
        ChannelEditFragment edit = (ChannelEditFragment) current();
        GuidedAction pick = null;
        // Row 5 of the edit screen lists the guide's EPG ids as sub-actions; the one titled
        // kfor.us is picked, and pick stays null if it is absent.
        for (GuidedAction id : edit.findActionById(5L).getSubActions()) {
            if (id.getTitle().toString().equals("kfor.us")) pick = id;
        }
        edit.onSubGuidedActionClicked(pick);
        edit.findActionById(103L).setDescription("News");                  // group
        edit.onGuidedActionClicked(edit.findButtonActionById(9L));          // Save
        idle();

        // Re-read after the edit screen closes, so the save click goes to the screen now shown.
        selection = current();
        selection.onGuidedActionClicked(selection.findButtonActionById(HdHomeRunSetupFragment.ACTION_SAVE_ID));
        idle();
        assertTrue(current() instanceof EpgSourceFragment.EpgEditFragment);

        // Reads back what was saved and expects exactly one service.
        List<IptvService> saved = new IptvServiceLoader(activity).getServices();
        assertEquals(1, saved.size());
        IptvService service = saved.get(0);
        assertEquals(1006, service.getServiceType());
        // The service name is "HD:" followed by the DeviceID shown during discovery.
        assertEquals("HD:10A1B2C3", service.getServiceName());
        assertEquals(device.baseUrl(), service.getPlaylistUrl());
        assertEquals("http://hdhomerun.default", service.getEPG1());
        assertEquals(guide, service.getEPG2());
        // The active groups are HDHR followed by the News group typed for the edited channel.
        assertEquals(Arrays.asList("HDHR", "News"), service.getActiveGroups());

        // The edited lineup is kept as the device's _MASTER file, which the channel scan turns into M3U
        String lineupUrl = device.baseUrl() + "/lineup.json";
        // The lineup file is written asynchronously after the save, so buildPlaylist is polled
        // until it returns non-null and is then called again for the text.
        waitFor(() -> HdHomeRunManager.buildPlaylist(lineupUrl) != null);
        String m3u = HdHomeRunManager.buildPlaylist(lineupUrl);
        // The edited channel's EXTINF line carries its number, the EPG id picked from the guide,
        // and its name.
        assertTrue(m3u, m3u.contains("#EXTINF:-1 tvg-chno=\"4.1\" tvg-id=\"kfor.us\" tvg-name=\"KFOR\""));
        // It also carries the typed group title, followed by a stream URL made of the device base,
        // /auto/v and the channel number.
        assertTrue(m3u, m3u.contains("group-title=\"News\",KFOR\n" + device.baseUrl() + "/auto/v4.1"));
    }

    @Test
    public void hostWhereNothingAnswersShowsDiscoveryFailed() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // so nothing should answer on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        HdHomeRunSetupFragment setup = openAddTuner();
        // Here the host is set as a plain description and continue is clicked, without the
        // edit-and-proceed step of the other test.
        setup.findActionById(HdHomeRunSetupFragment.TYPEIN_ID).setDescription("http://127.0.0.1:" + closed);
        setup.onGuidedActionClicked(setup.findButtonActionById(HdHomeRunSetupFragment.ACTION_CONTINUE_ID));

        waitFor(() -> content() instanceof ErrorFragment);
        // The expected message is the m3ulist_error string formatted with the code HDR01 and the
        // discovery failure text.
        assertEquals(activity.getString(R.string.m3ulist_error, "HDR01",
                        "Discovery failed, invalid host or incompatible HDHR Device"),
                ((ErrorFragment) content()).getMessage().toString());
        assertTrue(new IptvServiceLoader(activity).getServices().isEmpty());
    }

    /** Sources hub: HDHomeRun, Add new. */
    private HdHomeRunSetupFragment openAddTuner() {
        // The set-up activity adds the hub untagged, so it is found by its container
        PlaylistSetupFragment2 hub = (PlaylistSetupFragment2) content();
        GuidedAction addNew = null;
        // Row 1006 holds this source type's sub-actions, where 1016 opens a new tuner set-up; 1006
        // is also the saved service type asserted above.
        for (GuidedAction sub : hub.findActionById(1006L).getSubActions()) {
            if (sub.getId() == 1016L) addNew = sub;
        }
        hub.onSubGuidedActionClicked(addNew);
        idle();
        return (HdHomeRunSetupFragment) current();
    }

    private GuidedStepSupportFragment current() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
