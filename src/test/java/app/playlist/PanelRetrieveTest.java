/*
 * Drives the sources hub's panel-retrieve action against a local PanelServer and checks the result
 * for a known and an unknown device MAC. setUp starts the server and puts its URL in the
 * tuner.panel.url system property before building the set-up activity, and tearDown clears the
 * property and stops the server. Each test sets the hub's MAC and clicks the retrieve sub-action
 * through retrieve. It then polls the main looper with waitFor until the resulting screen appears,
 * and reads the stored services back through IptvServiceLoader.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tv.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.panel.PanelServer;
import testing.Robo;

/**
 * Job 8: from the sources hub, panel retrieve posts the md5 of the device's MAC to the stand-in
 * panel (stubs/panel); a known device gets its Xtream service stored and its editor opened, an
 * unknown one gets the code's own message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", shadows = PanelRetrieveTest.PageLoadingWebView.class)
public class PanelRetrieveTest {

    /** Plays the system WebView's part: a loaded page reports its end to the client (posted to the main thread). */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The client callbacks run before the shadow's own loadUrl, so every URL loaded during
            // a test counts as a page that finished loading successfully, with no real rendering.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    private PanelServer panel;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts and its URL is published before the activity is built, so the property
        // is already set when the hub is created.
        panel = PanelServer.start(0);
        System.setProperty("tuner.panel.url", panel.panelUrl());
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this run's server URL from reaching other tests in the same
        // JVM.
        System.clearProperty("tuner.panel.url");
        panel.stop();
    }

    @Test
    public void knownDeviceGetsItsXtreamServiceAndEditor() {
        retrieve("00:1A:79:12:34:56");

        // The panel's answer is handled asynchronously, so the test polls for the editor instead
        // of expecting it right after the click.
        waitFor(() -> current() instanceof PlaylistSetupFragment3);
        List<IptvService> saved = new IptvServiceLoader(activity).getServices();
        assertEquals(1, saved.size());
        IptvService service = saved.get(0);
        assertEquals(1002, service.getServiceType());
        assertEquals("XC:Living room", service.getServiceName());
        assertEquals("http://127.0.0.1:8080", service.getXcServerUrl());
        assertEquals("demo", service.getXcUsername());
        assertEquals("demo123", service.getXcPassword());
        assertTrue(service.isLocked());

        // A fresh hub lists it under Xtream Codes
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
        // The freshly built hub reads the saved service from storage and shows it as the first
        // sub-action of action 1002, titled with the service name.
        GuidedAction xtream = ((PlaylistSetupFragment2) content()).findActionById(1002L);
        assertEquals("XC:Living room", xtream.getSubActions().get(0).getTitle().toString());
    }

    @Test
    public void unknownDeviceShowsThePanelsNothingFoundMessage() {
        retrieve("00:1A:79:00:00:99");

        waitFor(() -> content() instanceof ErrorFragment);
        // The expected text is "002-" followed by the app's nothing-found string, formatted with a
        // fixed panel address. The empty service list shows that a failed retrieve saves nothing.
        assertEquals("002-" + activity.getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"),
                ((ErrorFragment) content()).getMessage().toString());
        assertTrue(new IptvServiceLoader(activity).getServices().isEmpty());
    }

    /** Sources hub on a device with this MAC: Retrieve from panel, Retrieve. */
    private void retrieve(String deviceMac) {
        PlaylistSetupFragment2 hub = (PlaylistSetupFragment2) content();
        // macCode is set directly on the hub, so the request is built from the MAC given here and
        // not from the test machine's own.
        hub.macCode = deviceMac;
        // Clicks the first sub-action of action 1005; idle then runs what the click posted to the
        // main thread.
        hub.onSubGuidedActionClicked(hub.findActionById(1005L).getSubActions().get(0));
        idle();
    }

    private GuidedStepSupportFragment current() {
        // current() finds the guided step now shown. content() returns whatever fragment fills the
        // android.R.id.content container, such as an ErrorFragment that is not a guided step.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Idles the main looper until the panel's answer has been handled; a timeout names the screen shown. */
    private void waitFor(BooleanSupplier done) {
        Robo.waitFor(done, () -> "timed out on " + current() + " / " + content());
    }
}
