package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.google.crypto.tink.shaded.protobuf.StorageMonitorHolder;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.tv.playback.AppComponents;
import tvcontract.ChannelUriHelper;
import tvinput.BaseTvInputService;

/**
 * Job 19: a recording session of CTvInputService, opened through the app's own TV input
 * framework as the DVR does, records a channel served by a local HTTP server into the recordings
 * folder and keeps a recorded-program row: PARTIAL while it records, FINISHED when the stream ends.
 * Too little free storage refuses the recording; once space is freed, the same session records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class RecordingSessionTest {
    static final int FRAMES = 200;

    Application app;
    HttpServer server;
    String streamUrl;
    final CountDownLatch rest = new CountDownLatch(1);
    String recordedUri;
    Integer error;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field instance = TvLauncherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The storage monitor is kept for the process; each test has its own storage.
        StorageMonitorHolder.monitor = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // An ADTS (AAC) audio stream of 23 ms frames: half sent at once, the rest when released.
        byte[] frame = adtsFrame(64);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/aac");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < FRAMES; i++) {
                    if (i == FRAMES / 2) {
                        out.flush();
                        rest.await(20, TimeUnit.SECONDS);
                    }
                    out.write(frame);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/one.aac";

        ComponentName component = new ComponentName(app, CTvInputService.class);
        Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setComponent(component);
        IBinder binder = Robolectric.buildService(CTvInputService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    @After
    public void tearDown() {
        rest.countDown();
        server.stop(0);
        BaseTvInputService.sessions.clear();
    }

    static byte[] adtsFrame(int payload) {
        int length = 7 + payload;
        byte[] f = new byte[length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1; // MPEG-4, layer 0, no CRC
        f[2] = (byte) ((1 << 6) | (4 << 2)); // AAC LC, 44.1 kHz, channels high bit 0
        f[3] = (byte) ((2 << 6) | ((length >> 11) & 0x3)); // 2 channels
        f[4] = (byte) ((length >> 3) & 0xFF);
        f[5] = (byte) (((length & 0x7) << 5) | 0x1F);
        f[6] = (byte) 0xFC;
        return f;
    }

    /** Free and total space of the recordings storage (the primary external storage). */
    void storage(long totalBytes, long freeBytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                (int) (totalBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE),
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
    }

    Uri insertChannel(String name, String url) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = "TYPE_OTHER";
        channel.displayName = name;
        channel.displayNumber = "7";
        channel.inputId = "input";
        ChannelModelData data = new ChannelModelData();
        data.setVideoUrl(url);
        channel.internalProviderData = data.toString().getBytes(StandardCharsets.UTF_8);
        return app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
    }

    /** Opens a recording session through the client host, as the DVR's recorder does. */
    TvInputServiceHost.HostSession openRecordingSession() {
        TvInputServiceHost host = TvLauncherHelper.getHost(app);
        shadowOf(Looper.getMainLooper()).idle();
        String inputId = host.getTvInputList().get(0).getId();
        TvInputServiceHost.HostSession[] connected = new TvInputServiceHost.HostSession[1];
        host.createSession(inputId, true, new TvInputServiceHost.SessionCallback() {
            @Override
            public void onConnected(TvInputServiceHost.HostSession hostSession) {
                connected[0] = hostSession;
            }

            @Override
            public void onUri(Uri uri) {
                recordedUri = String.valueOf(uri);
            }

            @Override
            public void onState(int state) {
                error = state;
            }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("recording session created", connected[0]);
        return connected[0];
    }

    /**
     * Lets time pass until the condition holds: real threads work meanwhile, and the clock of the
     * loopers moves on so that their delayed messages run.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    String[] recordedRow() {
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.RecordedPrograms.CONTENT_URI,
                new String[] {"state", "recording_data_uri", "recording_data_bytes", "channel_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    @Test
    public void recordsTheChannelIntoAFileAndARecordedProgramRow() throws Exception {
        storage(16L << 30, 10L << 30);
        Uri channelUri = insertChannel("News One", streamUrl);
        TvInputServiceHost.HostSession session = openRecordingSession();

        session.tune(channelUri, null);
        session.startRecording(null, null);
        await("the recorded-program row", () -> recordedRow() != null);

        // The progress report, 15 s into the recording, marks the row PARTIAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await("the PARTIAL state", () -> "PARTIAL".equals(recordedRow()[0]));

        // The stream ends: the recording is FINISHED and the client hears its recorded program.
        rest.countDown();
        await("the FINISHED state", () -> "FINISHED".equals(recordedRow()[0]));
        String[] row = recordedRow();
        assertEquals(channelUri.getLastPathSegment(), row[3]);
        File folder = new File(Uri.parse(row[1]).getPath());
        assertTrue("recording written under " + folder, folder.exists());
        assertTrue(folder.getParentFile().getPath().endsWith("/recording"));
        long bytes = 0;
        File[] files = folder.isDirectory() ? folder.listFiles() : new File[] {folder};
        for (File f : files) {
            bytes += f.length();
        }
        assertTrue("stream data written: " + bytes, bytes >= 64L * FRAMES / 2);
        assertEquals(bytes, Long.parseLong(row[2]));

        // No progress report comes after the end to mark the row PARTIAL again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FINISHED", recordedRow()[0]);
    }

    @Test
    public void theAlarmRecordsTheDueScheduleEntryUntilItsEnd() throws Exception {
        storage(16L << 30, 10L << 30);
        Uri channelUri = insertChannel("News One", streamUrl);
        java.lang.reflect.Field instance = AppComponents.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppComponents components = AppComponents.getInstance(app);
        long now = System.currentTimeMillis();
        components.getRecordingManager().scheduleChannelRecording(components.getChannelDataManager()
                .getChannel(Long.parseLong(channelUri.getLastPathSegment())), now + 300, now + 30000);
        components.getPlaybackController().start();
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        android.app.PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;

        // The alarm fires at the start.
        Thread.sleep(400);
        alarm.send();
        await("the recorded-program row", () -> recordedRow() != null);
        // The entry's end stops the recording, though the stream goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("the FINISHED state", () -> "FINISHED".equals(recordedRow()[0]));
        assertEquals(channelUri.getLastPathSegment(), recordedRow()[3]);
        assertTrue(Long.parseLong(recordedRow()[2]) > 0);
    }

    @Test
    public void tooLittleFreeStorageRefusesTheRecording() throws Exception {
        storage(16L << 30, 1L << 30);
        Uri channelUri = insertChannel("News One", streamUrl);
        TvInputServiceHost.HostSession session = openRecordingSession();

        session.tune(channelUri, null);
        await("the storage error", () -> error != null);

        assertEquals("error 1: not enough space", Integer.valueOf(1), error);
        session.startRecording(null, null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no recorded program", null, recordedRow());

        // Once space is freed, the same session records on the next tune.
        storage(16L << 30, 10L << 30);
        session.tune(channelUri, null);
        session.startRecording(null, null);
        await("the recorded-program row", () -> recordedRow() != null);
        session.release();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
