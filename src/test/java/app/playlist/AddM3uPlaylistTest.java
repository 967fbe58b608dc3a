/*
 * Drives the channel setup activity's guided-step screens end to end under Robolectric. Each test
 * opens a hub entry, fills in or picks a playlist source, presses the form's buttons and then
 * waits or idles until the next fragment sits in the activity's content container. A local HTTP
 * server, rebuilt before each test, serves files from the test resources folder by request path,
 * so downloads read real bytes and an absent file yields a 404. Results are read back through
 * IptvServiceLoader, the error fragment's message, toasts and dialogs. The current and content
 * helpers always re-read the top fragment, because each step replaces it.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;
import static testing.Robo.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2, 3 and 9: from the sources hub, add an M3U playlist by URL or from a local file, and give
 * a playlist its XMLTV source; the playlist and guide are served from this test on a local port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AddM3uPlaylistTest {
    /**
     * Relative to the test run's working directory; a request path without its leading slash is
     * appended to it, so the URL path and the fixture file name are the same.
     */
    private static final String DATA = "src/test/resources/m3u/";
    private HttpServer server;
    /**
     * Ends in a slash and carries the port the system chose, so tests append a fixture name
     * directly.
     */
    private String base;
    /**
     * Replaced by recreate, so every helper reads this field rather than holding an earlier
     * activity.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and a backlog of 0 leaves the queue length to
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes the query string, so the request for get.php with parameters looks
            // for a file named get.php.
            File file = new File(DATA + exchange.getRequestURI().getPath().substring(1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
            // A missing file answers 404 with a short text body; the missing-playlist test expects
            // that status to appear in the error text.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // setup runs the activity through create, start and resume, so the hub fragment is
        // attached; idle then drains the main looper so pending fragment transactions commit
        // before any test reads them.
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once so no request outlives the test.
        server.stop(0);
    }

    @Test
    public void addsPlaylistByUrlWithChosenGroups() {
        // Action 3 of this form holds the URL in its description, and button 0 starts the
        // download.
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        assertTrue(form instanceof PlaylistSetupFragment2.M3uEditFragment);
        form.findActionById(3).setDescription(base + "channels.m3u");
        form.onGuidedActionClicked(form.findButtonActionById(0));

        // The download does not finish within one idle, so the test polls until the group screen
        // replaces the form.
        waitUntil(() -> current() instanceof PlaylistSetupFragment2.GroupSelectFragment);
        GuidedStepSupportFragment groups = current();
        assertEquals(Arrays.asList("Kids", "News", "Sports"), titles(groups.getActions()));
        // With the groups listed as Kids, News, Sports, checking indices 1 and 2 selects News and
        // Sports.
        groups.getActions().get(1).setChecked(true);
        groups.getActions().get(2).setChecked(true);
        // Button 9 confirms the groups; by the time the guide source form shows, the service has
        // been stored.
        groups.onGuidedActionClicked(groups.findButtonActionById(9));
        idle();

        assertTrue(current() instanceof EpgSourceFragment.EpgEditFragment);
        List<IptvService> stored = new IptvServiceLoader(activity).loadServices();
        assertEquals(1, stored.size());
        assertEquals(1001, stored.get(0).getServiceType());
        assertTrue(stored.get(0).getServiceName().startsWith("PL:"));
        assertEquals(base + "channels.m3u", stored.get(0).getPlaylistUrl());
        // Only the two checked groups are stored as active, against three offered.
        assertEquals(Arrays.asList("News", "Sports"), stored.get(0).getActiveGroups());
    }

    @Test
    public void localPlaylistFileIsPickedParsedAndSaved() throws Exception {
        GuidedStepSupportFragment form = openHubEntry(1003, 1013);
        assertTrue(form instanceof PlaylistSettingsFragment);
        // Clicking action 3 launches a picker for a result instead of taking typed text.
        form.onGuidedActionClicked(form.findActionById(3));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

        // the picker answers with the chosen file, as FilePickerActivity's listener does
        File file = new File(activity.getFilesDir(), "local.m3u");
        Files.copy(Paths.get(DATA + "channels.m3u"), file.toPath());
        // The result is delivered with request code 3, matching the action id, and the fragment
        // writes the returned Uri into that action as its URI string.
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.toURI().toString(), form.findActionById(3).getDescription().toString());
        form.onGuidedActionClicked(form.findButtonActionById(0));

        waitUntil(() -> current() instanceof PlaylistSettingsFragment.GroupSelectFragment);
        GuidedStepSupportFragment groups = current();
        assertEquals(Arrays.asList("Kids", "News", "Sports"), titles(groups.getActions()));
        // nothing checked keeps every group
        groups.onGuidedActionClicked(groups.findButtonActionById(9));
        idle();

        assertTrue(current() instanceof EpgSourceFragment.EpgEditFragment);
        IptvService service = new IptvServiceLoader(activity).loadServices().get(0);
        assertEquals(1003, service.getServiceType());
        assertTrue(service.getServiceName().startsWith("LL:"));
        assertEquals(file.toURI().toString(), service.getPlaylistUrl());
        // With nothing checked the stored active list holds all three groups, unlike the URL test
        // where two were chosen.
        assertEquals(Arrays.asList("Kids", "News", "Sports"), service.getActiveGroups());
    }

    @Test
    public void localPlaylistPickedWithTheDocumentPickerIsReadFromItsContentUri() throws Exception {
        // The use_saf preference switches the pick from the app's own picker activity to the
        // system open-document action.
        PrefsHelper.getPrefs(activity).edit().putBoolean("use_saf", true).apply();
        GuidedStepSupportFragment form = openHubEntry(1003, 1013);
        form.onGuidedActionClicked(form.findActionById(3));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // the document picker answers with a content Uri, whose provider serves the file
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Flocal.m3u");
        // The shadow content resolver hands this stream to whoever opens the picked Uri, so the
        // parse reads the same fixture bytes as the file test.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get(DATA + "channels.m3u"))));
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), form.findActionById(3).getDescription().toString());
        form.onGuidedActionClicked(form.findButtonActionById(0));

        waitUntil(() -> current() instanceof PlaylistSettingsFragment.GroupSelectFragment);
        // Reaching the group screen with all three groups shows the content Uri was opened and
        // parsed.
        assertEquals(Arrays.asList("Kids", "News", "Sports"), titles(current().getActions()));
    }

    @Test
    public void editedPlaylistGetsItsXmltvSourceDownloadedAndChecked() {
        IptvService existing = new IptvService(1001, "PL:100");
        existing.setPlaylistUrl(base + "channels.m3u");
        existing.setActiveGroups(new ArrayList<>(Arrays.asList("News")));
        // A stored URL service with only News active lets the hub offer it as an existing entry.
        new IptvServiceLoader(activity).saveServices(new ArrayList<>(Arrays.asList(existing)));
        // A fresh activity makes the hub read the stored list again, since the first one was built
        // when nothing was saved.
        recreate();

        GuidedStepSupportFragment form = openHubEntry(1001, 1021);
        assertTrue(form instanceof PlaylistSetupFragment2.M3uEditFragment);
        // In the edit form the stored URL sits in action 4, not action 3 as in the new form.
        assertEquals(base + "channels.m3u", form.findActionById(4).getDescription().toString());
        // an unpaid user cannot delete a playlist
        assertFalse(form.findButtonActionById(2).isEnabled());
        form.onGuidedActionClicked(form.findButtonActionById(0));

        waitUntil(() -> current() instanceof PlaylistSetupFragment2.GroupSelectFragment);
        GuidedStepSupportFragment groups = current();
        // the stored group starts checked
        assertTrue(groups.getActions().get(1).isChecked());
        groups.onGuidedActionClicked(groups.findButtonActionById(9));
        idle();

        GuidedStepSupportFragment epg = current();
        assertTrue(epg instanceof EpgSourceFragment.EpgEditFragment);
        // The guide source is typed into the first sub-action of action 211; clicking that
        // sub-action copies its text up into action 211's description.
        GuidedAction typed = epg.findActionById(211).getSubActions().get(0);
        typed.setDescription(base + "guide.xml");
        epg.onSubGuidedActionClicked(typed);
        assertEquals(base + "guide.xml", epg.findActionById(211).getDescription().toString());
        // Button 0 downloads and checks the guide; on success the flow reaches the activate step
        // and the URL is stored as EPG1.
        epg.onGuidedActionClicked(epg.findButtonActionById(0));

        waitUntil(() -> current() instanceof ServiceActivateFragment.ActivateStepFragment);
        assertEquals(base + "guide.xml", new IptvServiceLoader(activity).loadServices().get(0).getEPG1());
        // The cache file name is the guide URL's String.hashCode in lower-case hex with at least
        // two digits; a negative hash prints as the eight hex digits of its two's complement.
        String cached = PlaylistCache.getCachePath(activity) + "/tempdata/xmltv/"
                + String.format("%02x", (base + "guide.xml").hashCode());
        assertTrue(new File(cached).isFile());
        // No toast means nothing was reported as an error along the way.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sourceThatIsNotXmltvIsReported() {
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        form.findActionById(3).setDescription(base + "channels.m3u");
        form.onGuidedActionClicked(form.findButtonActionById(0));
        waitUntil(() -> current() instanceof PlaylistSetupFragment2.GroupSelectFragment);
        current().onGuidedActionClicked(current().findButtonActionById(9));
        idle();

        GuidedStepSupportFragment epg = current();
        GuidedAction typed = epg.findActionById(211).getSubActions().get(0);
        // The playlist itself is offered as guide, so the XMLTV check fails on its content.
        typed.setDescription(base + "channels.m3u");
        epg.onSubGuidedActionClicked(typed);
        epg.onGuidedActionClicked(epg.findButtonActionById(0));

        // The error comes as a toast after the background check, so the test waits for it and
        // reads the text view with id message inside the toast's view.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.setup_guidedstep_epgsource_error, "INVALID XMLTV : " + base + "channels.m3u"),
                message.getText().toString());
    }

    @Test
    public void emptyUrlShowsInvalidUrlError() {
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        // An empty URL is rejected on the spot, so a single idle suffices; the invalid-URL text is
        // formatted with the empty string and nothing is saved.
        form.findActionById(3).setDescription("");
        form.onGuidedActionClicked(form.findButtonActionById(0));
        idle();

        assertEquals(activity.getString(R.string.playlist_invalid_url, ""), errorMessage());
        assertEquals(0, new IptvServiceLoader(activity).loadServices().size());
    }

    @Test
    public void missingPlaylistShowsDownloadErrorWithStatus() {
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        form.findActionById(3).setDescription(base + "missing.m3u");
        form.onGuidedActionClicked(form.findButtonActionById(0));

        waitUntil(() -> content() instanceof ErrorFragment);
        String message = errorMessage();
        // Only the prefix, formatted with an empty argument, and the trailing status in
        // parentheses are fixed; the text between them is not checked.
        assertTrue(message, message.startsWith(activity.getString(R.string.m3uplaylist_error_fetching, "")));
        assertTrue(message, message.endsWith("(404)"));
        assertEquals(0, new IptvServiceLoader(activity).loadServices().size());
    }

    @Test
    public void xtreamPlaylistUrlIsConvertedToAnXtreamAccount() {
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        // A get.php URL with username, password, type and output parameters brings up a dialog
        // instead of downloading a playlist.
        form.findActionById(3).setDescription(base + "get.php?username=alice&password=secret&type=m3u_plus&output=hls");
        form.onGuidedActionClicked(form.findButtonActionById(0));
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Accepting stores an account of type 1002 and moves on to PlaylistSetupFragment3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(current() instanceof PlaylistSetupFragment3);
        IptvService service = new IptvServiceLoader(activity).loadServices().get(0);
        assertEquals(1002, service.getServiceType());
        // base ends in a slash, so dropping its last character gives the server root stored on the
        // account.
        assertEquals(base.substring(0, base.length() - 1), service.getXcServerUrl());
        assertEquals("alice", service.getXcUsername());
        assertEquals("secret", service.getXcPassword());
        assertEquals(1, service.getXcStreamType());
    }

    @Test
    public void parserReadsHeaderGuideGroupsAndSkipsSeparators() throws Exception {
        // A header with url-tvg, one channel whose name holds a comma and whose group comes from
        // an #EXTGRP line, a separator entry and a URL with no #EXTINF before it.
        String m3u = "#EXTM3U url-tvg=\"http://127.0.0.1/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"a.uk\" tvg-name=\"A, the first\" tvg-chno=\"12\",A, the first\n"
                + "#EXTGRP:Movies\n"
                + "http://127.0.0.1/a.ts\n"
                + "#EXTINF:-1 group-title=\"Movies\",---- more ----\n"
                + "http://127.0.0.1/sep.ts\n"
                + "http://127.0.0.1/orphan.ts\n";
        // parsePlaylist is static and is called with a null first argument; slot 0 of the result
        // holds the guide URL from the header.
        String[] parsed = PlaylistSetupFragment2.M3uDownloadFragment.parsePlaylist(null,
                new ByteArrayInputStream(m3u.getBytes(StandardCharsets.UTF_8)));

        // Slot 2 is null, so neither the separator nor the orphan URL produces a channel object of
        // its own.
        assertEquals(3, parsed.length);
        assertEquals("http://127.0.0.1/epg.xml", parsed[0]);
        JSONObject channel = new JSONObject(parsed[1]);
        assertEquals("A, the first", channel.getString("name"));
        // The group comes from the #EXTGRP line, since the first #EXTINF has no group-title.
        assertEquals("Movies", channel.getString("group"));
        assertEquals("12", channel.getString("number"));
        assertEquals("http://127.0.0.1/a.ts", channel.getString("url"));
        // epgId is the String.hashCode of the tvg-id, stored as an int.
        assertEquals("a.uk".hashCode(), channel.getInt("epgId"));
        assertNull(parsed[2]);
    }

    @Test
    public void playlistWithoutChannelsShowsNoDataError() {
        GuidedStepSupportFragment form = openHubEntry(1001, 1011);
        // This fixture downloads with status 200 but yields no channel, so the no-data error shows
        // instead of the group screen.
        form.findActionById(3).setDescription(base + "empty.m3u");
        form.onGuidedActionClicked(form.findButtonActionById(0));

        waitUntil(() -> content() instanceof ErrorFragment);
        assertEquals(activity.getString(R.string.m3uplaylist_error_nodata), errorMessage());
    }

    private void recreate() {
        activity = Robolectric.buildActivity(CtvChannelSetupActivity.class).setup().get();
        idle();
    }

    /** Opens the hub's sub-action subId under the service type row rowId. */
    private GuidedStepSupportFragment openHubEntry(long rowId, long subId) {
        GuidedStepSupportFragment hub = current();
        assertTrue(hub instanceof PlaylistSetupFragment2);
        GuidedAction entry = null;
        // Hub rows list their entries as sub-actions; the loop keeps the last one with the wanted
        // id.
        for (GuidedAction a : hub.findActionById(rowId).getSubActions()) {
            if (a.getId() == subId) entry = a;
        }
        assertNotNull(entry);
        // Entries in a check set are checked first, as a real click on them would leave them.
        if (entry.getCheckSetId() != GuidedAction.NO_CHECK_SET) entry.setChecked(true);
        hub.onSubGuidedActionClicked(entry);
        idle();
        // May be null when an error fragment replaced the hub.
        return current();
    }

    private static List<String> titles(List<GuidedAction> actions) {
        List<String> titles = new ArrayList<>();
        for (GuidedAction a : actions) titles.add(a.getTitle().toString());
        return titles;
    }

    private GuidedStepSupportFragment current() {
        Fragment top = content();
        // Null for any other fragment, such as the error screen, so instanceof checks in the waits
        // simply stay false until the screen changes.
        return top instanceof GuidedStepSupportFragment ? (GuidedStepSupportFragment) top : null;
    }

    private Fragment content() {
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(android.R.id.content);
    }

    private String errorMessage() {
        Fragment fragment = content();
        // The assertion message names the fragment actually showing when it is not the error
        // screen.
        assertTrue(String.valueOf(fragment), fragment instanceof ErrorFragment);
        return ((ErrorFragment) fragment).getMessage().toString();
    }
}
