/*
 * Runs live TV playback end to end under Robolectric. Channel rows go into the app's TvProvider, a
 * session is opened on CTvInputService through TvInputServiceHost, and the outcome is read from
 * the session's player, handler messages, retry count and flags. A local HttpServer serves two
 * short WAV streams, a text page and 404s, and records every path it is asked for. setUp clears
 * the singleton fields of TvLauncherHelper and AppComponents by reflection and binds the service
 * intent. tearDown restores the static retry delay and empties the static session list. Callbacks
 * and retries are posted to the main looper, so the tests advance it themselves.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.TvActivity;
import app.tv.playback.AppComponents;


import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.json.PortalClient;
import app.tvinput.ChannelLookup;
import stubs.portal.PortalServer;
import tvcontract.ChannelUriHelper;
import tvinput.BaseTvInputService;

/**
 * Job 12: live TV through the app's own TV input framework. The client host opens a session on
 * CTvInputService and tunes a channel row of the app's provider; the purchase check sends the
 * unpaid user to BillingActivity. Behind it, the session resolves the channel's stream URL,
 * plays it with the media3 player and retries a stream that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTvTest {
    Application app;
    HttpServer server;
    /**
     * Always base + /radio/one.wav, a path the server answers with the WAV body.
     */
    String streamUrl;
    String base;
    /** The input id of inserted channels (the framework's own where a screen tunes them). */
    String inputId = "input";
    /** Paths the stream server was asked for, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh provider: a background thread of the previous test may have made one for its application.
        Robolectric.setupContentProvider(com.galmetix.media.tv.TvProvider.class, ChannelUriHelper.AUTHORITY);
        // The framework is started once per process; each test has a fresh application.
        java.lang.reflect.Field instance = TvLauncherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field components = AppComponents.class.getDeclaredField("instance");
        components.setAccessible(true);
        components.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 4000 samples at 8000 Hz give a half-second clip of 44 + 4000 × 2 = 8044 bytes.
        byte[] wav = wav(8000, 4000);
        // Every /radio/ request is recorded first, 404s included, so tests can check which paths
        // the player actually fetched.
        server.createContext("/radio/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            // Only one.wav and two.wav get the WAV body. A .txt path gets plain text, and anything
            // else, such as gone.wav, gets a 404 with no body (length -1).
            if (ex.getRequestURI().getPath().matches("/radio/(one|two)\\.wav")) {
                ex.getResponseHeaders().add("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, wav.length);
                ex.getResponseBody().write(wav);
            } else if (ex.getRequestURI().getPath().endsWith(".txt")) {
                byte[] text = "not a stream\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, text.length);
                ex.getResponseBody().write(text);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        streamUrl = base + "/radio/one.wav";

        // The system's part: binding the framework's service intent reaches CTvInputService.
        ComponentName component = new ComponentName(app, CTvInputService.class);
        Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setComponent(component);
        // The service is created by Robolectric and its onBind binder is registered with the
        // shadow application. A bind with this intent then receives that binder directly.
        IBinder binder = Robolectric.buildService(CTvInputService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /** A mono 16-bit PCM WAV file of the given sample rate and sample count (a quiet tone). */
    static byte[] wav(int rate, int samples) {
        // The header is 44 bytes and each mono 16-bit sample adds 2. Little-endian order is what
        // the RIFF format uses for its number fields.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after itself: the file length minus 8, which is 36 plus
        // the data size.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // This is the 16-byte fmt chunk: format 1 (PCM), 1 channel, the sample rate, a byte rate
        // of rate × 2, block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // sin(i / 8) repeats about every 50 samples, roughly 160 Hz at 8000 Hz; an amplitude
            // of 2000 out of 32767 keeps it quiet.
            b.putShort((short) (Math.sin(i / 8.0) * 2000));
        }
        return b.array();
    }

    /** Runs the main looper until the condition holds, while the player works on its own thread. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits up to 30 s. Each round moves the main looper's clock 20 ms ahead and then really
        // sleeps 10 ms so the player's own thread can progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A last idle runs whatever was posted once the condition became true. The condition is
        // read again and returned, so callers assert on a boolean instead of hanging.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    @After
    public void tearDown() {
        // retryDelayMs is static and one test lowers it, so it is reset to 6000, the value the
        // retry tests expect at start.
        TvInputSessionImpl.retryDelayMs = 6000;
        server.stop(0);
        // sessions is static; clearing it keeps lastSession from returning a session left by an
        // earlier test.
        BaseTvInputService.sessions.clear();
    }

    /** Inserts a channel row through the app's provider; returns its uri. */
    Uri insertChannel(String name, String url) {
        return insertChannel(name, url, 0);
    }

    Uri insertChannel(String name, String url, int serviceType) {
        // The defaults are service type 0, type TYPE_OTHER and display number 1.
        return insertChannel(name, url, serviceType, "TYPE_OTHER", "1");
    }

    Uri insertChannel(String name, String url, int serviceType, String type, String number) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = type;
        channel.displayName = name;
        channel.displayNumber = number;
        channel.inputId = inputId;
        // browsable 1 makes the row count in getBrowsableChannelList, which the scan test asserts.
        channel.browsable = 1;
        channel.serviceType = serviceType;
        ChannelModelData data = new ChannelModelData();
        data.setVideoUrl(url);
        // The stream URL travels inside internalProviderData, as the UTF-8 bytes of
        // ChannelModelData's string form.
        channel.internalProviderData = data.toString().getBytes(StandardCharsets.UTF_8);
        Uri uri = app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
        assertNotNull(uri);
        return uri;
    }

    /** Opens a playback session through the client host, as the live TV screen does. */
    TvInputServiceHost.HostSession openSession() {
        // Idling after getHost lets the bind to CTvInputService complete before the input list is
        // read.
        TvInputServiceHost host = TvLauncherHelper.getHost(app);
        shadowOf(Looper.getMainLooper()).idle();
        String inputId = host.getTvInputList().get(0).getId();
        TvInputServiceHost.HostSession[] connected = new TvInputServiceHost.HostSession[1];
        // onConnected is delivered through a main-looper Handler, so connected[0] is filled only
        // by the idle that follows.
        host.createSession(inputId, false, new TvInputServiceHost.SessionCallback() {
            @Override
            public void onConnected(TvInputServiceHost.HostSession hostSession) {
                connected[0] = hostSession;
            }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("session created", connected[0]);
        return connected[0];
    }

    /**
     * Walks the whole collection and keeps its last element, which the tests take as the session
     * just opened; the cast fails if that element is of another type.
     */
    TvInputSessionImpl lastSession() {
        Object last = null;
        for (Object session : BaseTvInputService.sessions) {
            last = session;
        }
        return (TvInputSessionImpl) last;
    }

    @Test
    public void portalLinkOfUnknownServiceGivesNoPlayer() {
        // The pipe-separated link names a portal and MAC that match no saved service.
        Uri channelUri = insertChannel("Portal One", "http://localhost/ch/1234|nosuch|service");
        openSession();
        TvInputSessionImpl session = lastSession();

        // The test sets the static currentChannel itself and calls prepareSource directly, without
        // going through tuneToChannel.
        TvInputSessionImpl.currentChannel = ChannelLookup.resolveChannel(app.getContentResolver(), channelUri);
        session.prepareSource();

        assertNull("no stream for a link whose service is not stored", session.player);
    }

    @Test
    public void portalLinkIsResolvedThroughThePortal() throws Exception {
        PortalServer portal = PortalServer.start(0);
        try {
            String portalUrl = "http://127.0.0.1:" + portal.port() + "/c/";
            String mac = "00:1A:79:5E:10:01";
            IptvService service = new IptvService(1004, "MAC:1");
            service.setMacPortalUrl(portalUrl);
            service.setMacAddress(mac);
            new IptvServiceLoader(app).saveServices(Collections.singletonList(service));
            // Cleared so this session cannot reuse a portal login left by another test.
            PortalClient.currentSession = null;
            // The link carries stream 2001_, the portal URL and the MAC of the service saved just
            // above.
            Uri channelUri = insertChannel("Sports Arena", "http://localhost/ch/2001_|" + portalUrl + "|" + mac);
            openSession();
            TvInputSessionImpl session = lastSession();

            TvInputSessionImpl.currentChannel = ChannelLookup.resolveChannel(app.getContentResolver(), channelUri);
            session.prepareSource();

            // The URI the player was given is read from its current media item.
            Uri played = session.player.player.getCurrentMediaItem().localConfiguration.uri;
            assertEquals("/play/live.php", played.getPath());
            assertEquals("2001", played.getQueryParameter("stream"));
            assertTrue("portal streams are tracked for time-shift", session.timeShiftActive);
        } finally {
            portal.stop();
        }
    }

    @Test
    public void jellyfinLinkIsResolvedThroughTheJellyfinResolver() {
        // A Jellyfin (1007) channel link is not played as it stands: the resolver answers a link
        // without its encoded fields with its ERROR2 placeholder, and that is what the player gets.
        Uri channelUri = insertChannel("Jellyfin One", "http://localhost/ch/item", 1007);
        openSession();
        TvInputSessionImpl session = lastSession();

        TvInputSessionImpl.currentChannel = ChannelLookup.resolveChannel(app.getContentResolver(), channelUri);
        session.prepareSource();

        assertNotNull(session.player);
        assertEquals("http://localhost/ERROR2", session.player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void timeshiftPauseAsUnpaidUserOpensBilling() {
        insertChannel("News One", streamUrl);
        openSession();
        TvInputSessionImpl session = lastSession();
        // Opening the session starts no activity, so the start checked below can only come from
        // pause.
        assertNull(shadowOf(app).getNextStartedActivity());

        // For an unpaid user, pause launches BillingActivity and leaves isPaused false.
        session.pause();

        assertEquals(BillingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse("not paused", session.isPaused);
    }

    /** Presses a key on the Live TV screen. */
    static void press(MainActivity main, int keyCode) {
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void channelUpDownOnTheLiveTvScreenRetunesTheSessionAsUnpaidUser() {
        // The host's real input id is used so the inserted rows belong to the input the Live TV
        // screen tunes.
        inputId = TvLauncherHelper.getHost(app).getTvInputList().get(0).getId();
        // Inserted out of number order ("10" before "2"), and a home-screen row numbered lowest.
        Uri two = insertChannel("Two", base + "/radio/two.wav", 0, "TYPE_OTHER", "10");
        Uri one = insertChannel("One", base + "/radio/one.wav", 0, "TYPE_OTHER", "2");
        insertChannel("Recommended", base + "/radio/one.wav", 0, "TYPE_PREVIEW", "1");
        // TvActivity only hands over to MainActivity. Its launch intent is captured and used to
        // build MainActivity.
        Robolectric.buildActivity(TvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Channel number 2 comes before 10, so the order is numeric rather than textual or by
        // insertion. The TYPE_PREVIEW row numbered 1 is not listed at all.
        assertEquals("by number, no home-screen row", Arrays.asList(ContentUris.parseId(one), ContentUris.parseId(two)),
                main.channelDataManager.getChannelList().stream().map(c -> c.getId()).collect(Collectors.toList()));
        assertEquals(ContentUris.parseId(one), main.getCurrentChannelId());
        // The session callback holds the URI of the channel that was tuned.
        assertEquals(one, main.tvView.session.sessionCallback.channelUri);
        // Every tune runs the purchase check and starts BillingActivity. nextStarted consumes that
        // intent, so each later press must start it again.
        assertEquals("the session's purchase check", BillingActivity.class.getName(), nextStarted());

        press(main, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(ContentUris.parseId(two), main.getCurrentChannelId());
        assertEquals(two, main.tvView.session.sessionCallback.channelUri);
        assertEquals(BillingActivity.class.getName(), nextStarted());

        press(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(ContentUris.parseId(one), main.getCurrentChannelId());
        assertEquals(BillingActivity.class.getName(), nextStarted());
        // All three tunes went through a single session, retuned each time.
        assertEquals("one session, retuned", 1, BaseTvInputService.sessions.size());
        assertNull("nothing plays for the unpaid user", lastSession().player);
        // The empty request log shows the purchase check stopped before any stream was fetched.
        assertTrue("no stream fetched", requests.isEmpty());
    }

    @Test
    public void channelsScannedWhileLiveTvIsOpenAreListedAndTheFirstIsTunedAsUnpaidUser() {
        inputId = TvLauncherHelper.getHost(app).getTvInputList().get(0).getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // -1 means no channel is current.
        assertEquals("no channels yet", -1L, main.getCurrentChannelId());

        Uri one = insertChannel("One", base + "/radio/one.wav");
        insertChannel("Two", base + "/radio/two.wav");
        // Idling lets MainActivity see the newly inserted rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.channelDataManager.getBrowsableChannelList().size());
        assertEquals(ContentUris.parseId(one), main.getCurrentChannelId());
        assertEquals(one, main.tvView.session.sessionCallback.channelUri);
        assertEquals("the session's purchase check", BillingActivity.class.getName(), nextStarted());
        assertNull("nothing plays for the unpaid user", lastSession().player);
    }

    @Test
    public void sessionPlaysEachTunedChannelsStream() throws Exception {
        Uri one = insertChannel("One", base + "/radio/one.wav");
        Uri two = insertChannel("Two", base + "/radio/two.wav");
        openSession();
        TvInputSessionImpl session = lastSession();

        // Behind the purchase check: what onTuneUri hands on for a paid user.
        session.tuneToChannel(ChannelLookup.resolveChannel(app.getContentResolver(), one));
        // Waits for a player and for playerState 3, which the assertion message calls ready.
        assertTrue("ready", await(() -> session.player != null && session.playerState == 3));
        app.player.PlayerManager first = session.player;
        assertEquals(base + "/radio/one.wav", first.player.getCurrentMediaItem().localConfiguration.uri.toString());

        session.tuneToChannel(ChannelLookup.resolveChannel(app.getContentResolver(), two));
        // Waits for a player other than first, because session.player does not become null between
        // the two tunes.
        assertTrue("ready", await(() -> session.player != first && session.player != null && session.playerState == 3));
        assertEquals(base + "/radio/two.wav", session.player.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // A null player inside first shows that retuning released the earlier player instead of
        // reusing it.
        assertNull("the first player is released", first.player);
        assertTrue(requests.contains("/radio/one.wav") && requests.contains("/radio/two.wav"));
    }

    @Test
    public void streamAnswering404IsRetriedFiveTimesThenRebuiltLater() throws Exception {
        Uri gone = insertChannel("Gone", base + "/radio/gone.wav");
        openSession();
        TvInputSessionImpl session = lastSession();

        session.tuneToChannel(ChannelLookup.resolveChannel(app.getContentResolver(), gone));
        // Message 1062 is what this test treats as a queued retry.
        assertTrue("a retry is queued", await(() -> session.handler.hasMessages(1062)));
        // The cause's message shows that the 404 from the server reached the player.
        assertEquals("Response code: 404", session.player.player.getPlayerError().getCause().getMessage());
        for (int retry = 1; retry <= 5; retry++) {
            // Each round advances the main clock by one retry delay so the queued retry runs;
            // retryCount then equals the round, 1 through 5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TvInputSessionImpl.retryDelayMs));
            assertTrue(await(() -> session.handler.hasMessages(1062)));
            assertEquals(retry, session.retryCount);
        }
        // After the fifth retry the count reaches 6. No 1062 is queued, and message 1020 is queued
        // in its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TvInputSessionImpl.retryDelayMs));
        assertEquals(6, session.retryCount);
        assertFalse("no sixth retry", session.handler.hasMessages(1062));
        assertTrue("a rebuild in 30 s instead", session.handler.hasMessages(1020));
        assertTrue("shown as buffering", session.isBuffering);
    }

    @Test
    public void streamNoExtractorReadsIsNotRetried() throws Exception {
        // The .txt path is answered with status 200, but the body is text that no extractor reads.
        Uri text = insertChannel("Text", base + "/radio/page.txt");
        openSession();
        TvInputSessionImpl session = lastSession();

        session.tuneToChannel(ChannelLookup.resolveChannel(app.getContentResolver(), text));
        // The player must have fetched the page and then been released.
        assertTrue("player released", await(() -> requests.contains("/radio/page.txt") && session.player == null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no retry", session.handler.hasMessages(1062));
        assertTrue(session.isBuffering);
    }

    @Test
    public void sourceErrorWithoutMessageHalvesTheRetryDelayUntilTheWatchdogTick() throws Exception {
        Uri one = insertChannel("One", base + "/radio/one.wav");
        openSession();
        TvInputSessionImpl session = lastSession();
        session.tuneToChannel(ChannelLookup.resolveChannel(app.getContentResolver(), one));
        assertTrue(await(() -> session.player != null && session.playerState == 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); // the 1018 watchdog runs

        // A source error whose cause says nothing: each one halves the delay.
        session.handlePlaybackError(androidx.media3.exoplayer.ExoPlaybackException.createForSource(new java.io.IOException(), 2000));
        session.handlePlaybackError(androidx.media3.exoplayer.ExoPlaybackException.createForSource(new java.io.IOException(), 2000));
        assertEquals(1500, TvInputSessionImpl.retryDelayMs);
        // Two errors still leave only one retry message in the queue.
        assertTrue("one retry queued", session.handler.hasMessages(1062));
        // 600 ms is short of the 1500 ms retry delay, so the retry has not run yet, but the
        // watchdog tick has already brought the delay back to 6000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("restored by the watchdog tick", 6000, TvInputSessionImpl.retryDelayMs);
    }
}
