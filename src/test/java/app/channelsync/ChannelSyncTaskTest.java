package app.channelsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.playlist.PrefsHelper;
import app.prefs.AppPrefs;
import prefs.SettingsPrefs;
import tvcontract.ChannelUriHelper;

/**
 * The channel sync's rules: playlist channels are matched with the input's rows by
 * originalNetworkId; matches are updated in place, new ones inserted, rows no playlist has any
 * more are deleted with their programmes, but not those of a service that was not synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ChannelSyncTaskTest {
    HttpServer server;
    String base;
    Context app;
    final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            java.nio.file.Path file = Paths.get("src/test/resources/channelscan" + exchange.getRequestURI().getPath());
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Stores the playlist service as due for a sync (last update -1) and runs one full sync. */
    void sync(String playlist) {
        sync(-1, service("PL:1700000000", playlist, -1));
    }

    IptvService service(String name, String playlist, long lastUpdate) {
        IptvService service = new IptvService(1001, name);
        service.setPlaylistUrl(base + playlist);
        service.setActive(1);
        service.setServiceEpgLastUpdate(lastUpdate);
        return service;
    }

    /** Stores the services and runs one sync of the one whose hash is target (-1: every due one). */
    void sync(long target, IptvService... stored) {
        ArrayList<IptvService> services = new ArrayList<>(List.of(stored));
        new IptvServiceLoader(app).saveServices(services);
        ChannelSyncTask task = new ChannelSyncTask(app, null, target, new AppPrefs(SettingsPrefs.get(app)), new SyncListener() {
            @Override
            public void onProgress(String name, int current, String text, int total) {
                progress.add(text);
            }

            @Override
            public void onComplete() {
            }
        });
        assertTrue(task.doInBackground());
    }

    Map<String, String[]> rows() {
        Map<String, String[]> rows = new HashMap<>();
        Uri uri = ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getInputId());
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"display_name", "_id", "display_number"}, null, null, null)) {
            while (c.moveToNext()) rows.put(c.getString(0), new String[]{c.getString(1), c.getString(2)});
        }
        return rows;
    }

    @Test
    public void matchesByOriginalNetworkIdUpdatesInsertsAndDeletes() {
        sync("/list.m3u");
        Map<String, String[]> first = rows();
        assertEquals(first.keySet().toString(), 2, first.size());
        long newsId = Long.parseLong(first.get("News One")[0]);
        ContentValues program = new ContentValues();
        program.put("channel_id", newsId);
        program.put("title", "Old News");
        app.getContentResolver().insert(ChannelUriHelper.Programs.CONTENT_URI, program);

        sync("/list2.m3u");
        Map<String, String[]> second = rows();
        assertEquals(second.keySet().toString(), 2, second.size());
        // Same link and name: the same row, updated with the playlist's channel number.
        assertEquals(first.get("Sport Two")[0], second.get("Sport Two")[0]);
        assertEquals("7", second.get("Sport Two")[1]);
        assertTrue(second.containsKey("Film Three"));
        assertFalse(second.containsKey("News One"));
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.buildProgramsUriForChannel(newsId), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(progress.toString(), progress.contains("Total: 2, New: 1, Updated: 1, Deleted: 1"));
    }

    @Test
    public void channelsOfServicesNotSyncedAreKept() {
        sync("/list.m3u");
        // The first service is not due (updated a minute ago), then not the target, then its
        // playlist or its panel fails to load: each time only the second one is synced.
        sync(-1, service("PL:1700000000", "/list.m3u", System.currentTimeMillis() - 60000), service("PL:2", "/list2.m3u", -1));
        assertTrue(rows().keySet().toString(), rows().containsKey("News One"));
        sync(service("PL:2", "", 0).getHashCode(), service("PL:1700000000", "/list.m3u", -1), service("PL:2", "/list2.m3u", -1));
        assertTrue(rows().keySet().toString(), rows().containsKey("News One"));
        sync(-1, service("PL:1700000000", "/missing.m3u", -1), service("PL:2", "/list2.m3u", -1));
        assertEquals(Set.of("News One", "Sport Two", "Film Three"), rows().keySet());
        // An Xtream panel whose API answers 404: the import fails.
        IptvService panel = new IptvService(1002, "PL:1700000000");
        panel.setXcServerUrl(base + "/");
        panel.setXcUsername("user");
        panel.setXcPassword("pass");
        panel.setActive(1);
        panel.setServiceEpgLastUpdate(-1);
        sync(-1, panel, service("PL:2", "/list2.m3u", -1));
        assertEquals(Set.of("News One", "Sport Two", "Film Three"), rows().keySet());
        // A service switched off loses its channels.
        IptvService off = service("PL:1700000000", "/list.m3u", -1);
        off.setActive(0);
        sync(-1, off, service("PL:2", "/list2.m3u", -1));
        assertEquals(Set.of("Sport Two", "Film Three"), rows().keySet());
    }
}
