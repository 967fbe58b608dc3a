/*
 * Drives PortalClient's login and stream resolution against a local PortalServer on a free port.
 * setUp clears the static currentSession and endpointRetried fields, because static fields outlive
 * a test and would otherwise carry one test's login into the next. The first test checks which
 * endpoint path login settles on, and what login returns when no path answers. The second test
 * stores a service, connects it, forces a bad token and checks that resolving a stream logs in
 * again.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.portal.PortalServer;

/** The portal client's endpoint probing and its re-login, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PortalClientTest {
    /**
     * This MAC is returned in the login result and comes back as the mac query value of the
     * resolved stream.
     */
    private static final String MAC = "00:1A:79:5E:10:01";
    private PortalServer portal;
    private Context context;

    @Before
    public void setUp() throws Exception {
        portal = PortalServer.start(0);
        context = RuntimeEnvironment.getApplication();
        PortalClient.currentSession = null;
        PortalClient.endpointRetried = false;
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void probesTheStalkerEndpointFirstAndReportsAMissingOne() throws Exception {
        PortalClient client = PortalClient.getInstance();
        client.setServer("http://127.0.0.1:" + portal.port() + "/stalker_portal/c/", MAC);
        // login returns the endpoint URL and the MAC joined by a pipe. Here c/ is replaced by
        // server/load.php under the same stalker_portal prefix.
        assertEquals("http://127.0.0.1:" + portal.port() + "/stalker_portal/server/load.php|" + MAC, client.login(context));

        // a web server without any portal endpoint
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.start();
        try {
            // An HttpServer with no contexts answers every path with 404, so every endpoint probe
            // against it fails.
            client.setServer("http://127.0.0.1:" + plain.getAddress().getPort() + "/c/", MAC);
            String result = client.login(context);
            // The result is passed as the assertion message, so a failure shows what login
            // actually returned.
            assertTrue(result, result.startsWith("APIERROR102:API Endpoint not found"));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void logsInAgainWhenTheTokenIsNoLongerValid() {
        String portalUrl = "http://127.0.0.1:" + portal.port() + "/c/";
        IptvService service = new IptvService(1004, "MAC:1");
        service.setMacPortalUrl(portalUrl);
        service.setMacAddress(MAC);
        new IptvServiceLoader(context).saveServices(Collections.singletonList(service));

        PortalClient client = PortalClient.getInstance();
        // Index 0 with null connects the one saved service. The endpoint path found is the
        // stalker_portal one, although the configured URL contains no such segment.
        assertTrue(PortalClient.connectService(context, client, 0, null));
        assertEquals("stalker_portal/server/load.php", client.endpointPath);

        // the portal has forgotten the session: the link fails once, then a new login makes it
        client.token = "EXPIRED";
        // The link holds the stream id, the portal URL and the MAC, separated by pipes. The stream
        // and mac query values of the resolved URI are checked against these below.
        Uri stream = client.resolveStreamUri(context, "http://localhost/ch/2001_|" + portalUrl + "|" + MAC);
        // A changed token shows that a new login ran during resolution.
        assertNotEquals("EXPIRED", client.token);
        assertEquals("127.0.0.1", stream.getHost());
        assertEquals("/play/live.php", stream.getPath());
        assertEquals("2001", stream.getQueryParameter("stream"));
        assertEquals(MAC, stream.getQueryParameter("mac"));
    }
}
