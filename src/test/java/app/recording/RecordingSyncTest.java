/*
 * Checks RecordingSync.syncRecordings against recorded-program and channel rows in Robolectric's
 * provider, a recordings folder under external files, and a local HTTP server that serves
 * discovery, recorded-files and episode JSON. setUp mounts external storage, makes the folder,
 * fills the server's path table and points the hdhomerun.cloud system property at the server;
 * tearDown clears the property and stops the server. The helpers build a recordings.json entry,
 * insert a named channel and read back the recorded rows keyed by play uri, failing on any uri
 * seen twice. Tests then check which rows exist after one or two syncs and what recordings.json
 * keeps.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import app.iptv.JellyfinClient;
import app.iptv.ProgramLoader;
import app.playlist.PrefsHelper;
import tvcontract.ChannelUriHelper;

/**
 * Job 19, the recordings library: RecordingSync merges recordings.json (entries of the current
 * recordings folder whose data still exists), the recordings of an HDHomeRun storage device
 * (served here by a local HTTP server) and the recorded-program rows, by play uri: what the rows
 * lack is inserted, Jellyfin (1007) rows are purged, and recordings.json keeps only what is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class RecordingSyncTest {
    Application app;
    HttpServer server;
    String base;
    /**
     * The folder whose recordings.json the sync reads and rewrites.
     */
    File recordings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // getCanonicalPath resolves symbolic links, so folderPath strings taken from this file are
        // in resolved form.
        recordings = new File(app.getExternalFilesDir(null).getCanonicalPath(), "recording");
        // mkdirs returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(recordings.mkdirs() || recordings.isDirectory());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // getAddress already holds the bound port before start, so the JSON bodies below can embed
        // full URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> files = new HashMap<>();
        // Discovery lists one device whose StorageURL leads to one series, whose EpisodesURL leads
        // to one episode with a PlayURL on this server.
        files.put("/discover", "[{\"DeviceID\":\"1050ABCD\",\"StorageID\":\"S1\",\"StorageURL\":\"" + base + "/recorded_files.json\"}]");
        files.put("/recorded_files.json", "[{\"Title\":\"Nature\",\"SeriesID\":\"C1\",\"EpisodesURL\":\"" + base + "/episodes.json\"}]");
        files.put("/episodes.json", "[{\"Title\":\"Nature\",\"EpisodeTitle\":\"Rivers\",\"EpisodeNumber\":\"S02E05\","
                + "\"SeriesID\":\"C1\",\"ChannelName\":\"HD One\",\"PlayURL\":\"" + base + "/play/rivers.mpg\","
                + "\"RecordStartTime\":1700000000,\"RecordEndTime\":1700003600,\"Synopsis\":\"Water.\"}]");
        server.createContext("/", ex -> {
            String body = files.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths answer 404; a length of -1 tells HttpServer no body follows, which is
            // why the write is skipped for empty bodies.
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        server.start();
        // The HDHomeRun cloud discovery is asked of this machine.
        System.setProperty("hdhomerun.cloud", base);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from being sent to a stopped server.
        System.clearProperty("hdhomerun.cloud");
        server.stop(0);
    }

    /**
     * All entries share channel name, input, channel id 7 and a span from 1000 to 61000 ms, 60000
     * ms long; only title, folder and data file differ.
     */
    RecordingSync.RecordingItem item(String title, String folder, File data) {
        RecordingSync.RecordingItem item = new RecordingSync.RecordingItem();
        item.title = title;
        item.channelName = "News One";
        item.folderPath = folder;
        // The play uri is the file Uri of the data path, the same key recordedRows uses.
        item.playUri = Uri.fromFile(data).toString();
        item.inputId = "input";
        item.channelId = "7";
        item.startTimeMillis = 1000;
        item.endTimeMillis = 61000;
        item.durationMillis = 60000;
        return item;
    }

    Uri insertChannel(String name) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = "TYPE_OTHER";
        channel.displayName = name;
        channel.displayNumber = "7";
        channel.inputId = PrefsHelper.getInputId();
        // The sync looks channels up by display name, so a test that inserts no "News One" channel
        // stores its row without one.
        return app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
    }

    /** The recorded-program rows: play uri to title, and each row's service_id. */
    Map<String, String> recordedRows(Map<String, String> serviceIds) throws Exception {
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.RecordedPrograms.CONTENT_URI,
                new String[] {"recording_data_uri", "title", "internal_provider_data"}, null, null, null)) {
            while (c.moveToNext()) {
                // A second row for the same play uri fails here, so any test reading rows also
                // catches a duplicate insert by the sync.
                assertFalse("one row per recording: " + c.getString(0), rows.containsKey(c.getString(0)));
                rows.put(c.getString(0), c.getString(1));
                byte[] data = c.getBlob(2);
                // service_id is collected only for rows that carry provider data and only when the
                // caller passes a map.
                if (data != null && serviceIds != null) {
                    serviceIds.put(c.getString(0), String.valueOf(new ChannelModelData(data).get("service_id")));
                }
            }
        }
        return rows;
    }

    @Test
    public void syncMergesTheRecordingsFileHdHomeRunAndTheRecordedPrograms() throws Exception {
        insertChannel("News One");
        insertChannel("HD One");
        File kept = new File(recordings, "0001_kept");
        assertTrue(kept.mkdirs());
        List<RecordingSync.RecordingItem> file = new ArrayList<>();
        file.add(item("Kept", recordings.getPath(), kept));
        // This entry's data folder is never made, so its data does not exist.
        file.add(item("Deleted data", recordings.getPath(), new File(recordings, "0002_gone")));
        // Names another folder while pointing at existing data, so only the folder check can drop
        // it.
        file.add(item("Other folder", "/mnt/other/recording", kept));
        try (FileWriter out = new FileWriter(new File(recordings, "recordings.json"))) {
            new Gson().toJson(file, out);
        }
        // A recording of a Jellyfin service: rebuilt from the server on each sync, so purged.
        ChannelModelData jellyfin = new ChannelModelData();
        jellyfin.put("1007", "service_id");
        ContentValues row = new ContentValues();
        row.put("input_id", "input");
        row.put("title", "Jellyfin show");
        row.put("recording_data_uri", "http://jellyfin.local/rec/1");
        // Provider data is stored as the UTF-8 bytes of the object's string form.
        row.put("internal_provider_data", jellyfin.toString().getBytes(StandardCharsets.UTF_8));
        app.getContentResolver().insert(ChannelUriHelper.RecordedPrograms.CONTENT_URI, row);

        RecordingSync.syncRecordings(app);

        Map<String, String> serviceIds = new HashMap<>();
        Map<String, String> rows = recordedRows(serviceIds);
        String hdhr = base + "/play/rivers.mpg";
        // Exactly two rows: the kept local recording and the device's episode; the purged row and
        // the two dropped entries leave none.
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("Kept", rows.get(Uri.fromFile(kept).toString()));
        assertEquals("Nature", rows.get(hdhr));
        // Compared as text, since recordedRows stores String.valueOf of the field.
        assertEquals("HDHomeRun recordings are tagged", RecordingSync.LEGACY_SERVICE_ID, serviceIds.get(hdhr));

        // recordings.json keeps only the local recording of this folder whose data exists.
        String json = new String(Files.readAllBytes(new File(recordings, "recordings.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("Kept"));
        assertFalse(json, json.contains("Deleted data") || json.contains("Other folder"));

        // A second sync finds the local recording among the recorded programs: no second row.
        // The tagged HDHomeRun row is purged and built again from the device.
        RecordingSync.syncRecordings(app);
        rows = recordedRows(null);
        assertEquals("Kept", rows.get(Uri.fromFile(kept).toString()));
        assertEquals("Nature", rows.get(hdhr));
    }

    /** Writes a recordings file that lists one local recording, "Kept", whose data exists. */
    File writeKeptRecording() throws Exception {
        File kept = new File(recordings, "0001_kept");
        assertTrue(kept.mkdirs());
        List<RecordingSync.RecordingItem> file = new ArrayList<>();
        file.add(item("Kept", recordings.getPath(), kept));
        try (FileWriter out = new FileWriter(new File(recordings, "recordings.json"))) {
            new Gson().toJson(file, out);
        }
        return kept;
    }

    @Test
    public void recordedProgramsSharingAPlayUriDoNotMakeTheSyncInsertAgain() throws Exception {
        // Two rows deliberately share another play uri while the kept entry is synced twice.
        long channelId = ContentUris.parseId(insertChannel("News One"));
        File kept = writeKeptRecording();
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("input_id", "input");
            row.put("channel_id", channelId);
            row.put("title", "Twice");
            row.put("recording_data_uri", "http://other.local/rec/1");
            app.getContentResolver().insert(ChannelUriHelper.RecordedPrograms.CONTENT_URI, row);
        }

        RecordingSync.syncRecordings(app);
        RecordingSync.syncRecordings(app);

        // Counted by a direct query, since recordedRows would fail on the two deliberate
        // duplicates.
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.RecordedPrograms.CONTENT_URI,
                new String[] {"_id"}, "recording_data_uri=?", new String[] {Uri.fromFile(kept).toString()}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void aRecordingWhoseChannelIsGoneIsNotInsertedAgain() throws Exception {
        File kept = writeKeptRecording();

        // No channel is named "News One", so the row is stored without a channel.
        RecordingSync.syncRecordings(app);
        RecordingSync.syncRecordings(app);

        // recordedRows also fails if the second sync added another row for this uri.
        assertEquals("Kept", recordedRows(null).get(Uri.fromFile(kept).toString()));
    }

    @Test
    public void jellyfinRecordingsOfAnEarlierCallAreNotReturnedAgain() throws Exception {
        // What an earlier call built; the server here has no recordings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c2b9d4e31");
        // ProgramLoader.programs is static, so this item stays listed when buildPrograms runs; the
        // server has no recordings paths and answers 404, so any program returned could only come
        // from this earlier list.
        ProgramLoader.programs.add(item("Earlier", "", recordings));
        assertTrue(new ProgramLoader(app, new JellyfinClient(app, base)).buildPrograms().isEmpty());
    }
}
