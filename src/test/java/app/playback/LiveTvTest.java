package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;


import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tvinput.ChannelLookup;
import tvcontract.ChannelUriHelper;
import tvinput.BaseTvInputService;

/**
 * Job 12: live TV through the app's own TV input framework. The client host opens a session on
 * CTvInputService and tunes a channel row of the app's provider; the purchase check sends the
 * unpaid user to BillingActivity. Behind it, the session resolves the channel's stream URL and
 * prepares the media3 player on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTvTest {
    Application app;
    HttpServer server;
    String streamUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The framework is started once per process; each test has a fresh application.
        java.lang.reflect.Field instance = TvLauncherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] ts = new byte[188 * 8];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
        }
        server.createContext("/live/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, ts.length);
            ex.getResponseBody().write(ts);
            ex.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/one.ts";

        // The system's part: binding the framework's service intent reaches CTvInputService.
        ComponentName component = new ComponentName(app, CTvInputService.class);
        Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setComponent(component);
        IBinder binder = Robolectric.buildService(CTvInputService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    @After
    public void tearDown() {
        server.stop(0);
        BaseTvInputService.sessions.clear();
    }

    /** Inserts a channel row through the app's provider; returns its uri. */
    Uri insertChannel(String name, String url) {
        return insertChannel(name, url, 0);
    }

    Uri insertChannel(String name, String url, int serviceType) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = "TYPE_OTHER";
        channel.displayName = name;
        channel.displayNumber = "1";
        channel.inputId = "input";
        channel.serviceType = serviceType;
        ChannelModelData data = new ChannelModelData();
        data.setVideoUrl(url);
        channel.internalProviderData = data.toString().getBytes(StandardCharsets.UTF_8);
        Uri uri = app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
        assertNotNull(uri);
        return uri;
    }

    /** Opens a playback session through the client host, as the live TV screen does. */
    TvInputServiceHost.HostSession openSession() {
        TvInputServiceHost host = TvLauncherHelper.getHost(app);
        shadowOf(Looper.getMainLooper()).idle();
        String inputId = host.getTvInputList().get(0).getId();
        TvInputServiceHost.HostSession[] connected = new TvInputServiceHost.HostSession[1];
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

    TvInputSessionImpl lastSession() {
        Object last = null;
        for (Object session : BaseTvInputService.sessions) {
            last = session;
        }
        return (TvInputSessionImpl) last;
    }

    @Test
    public void tuneAsUnpaidUserOpensBilling() {
        Uri channelUri = insertChannel("News One", streamUrl);
        TvInputServiceHost.HostSession hostSession = openSession();
        TvInputSessionImpl session = lastSession();
        assertNull("nothing started before the tune", shadowOf(app).getNextStartedActivity());

        hostSession.tune(channelUri, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("billing screen started", started);
        assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
        assertNull("no player for the unpaid user", session.player);
    }

    @Test
    public void plainStreamUrlIsPlayed() {
        Uri channelUri = insertChannel("News One", streamUrl);
        openSession();
        TvInputSessionImpl session = lastSession();

        TvInputSessionImpl.currentChannel = ChannelLookup.resolveChannel(app.getContentResolver(), channelUri);
        session.prepareSource();

        assertNotNull("player prepared", session.player);
        assertEquals(streamUrl, session.player.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertFalse("no portal time-shift tracking", session.timeShiftActive);
    }

    @Test
    public void portalLinkOfUnknownServiceGivesNoPlayer() {
        Uri channelUri = insertChannel("Portal One", "http://localhost/ch/1234|nosuch|service");
        openSession();
        TvInputSessionImpl session = lastSession();

        TvInputSessionImpl.currentChannel = ChannelLookup.resolveChannel(app.getContentResolver(), channelUri);
        session.prepareSource();

        assertNull("no stream for a link whose service is not stored", session.player);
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
        assertNull(shadowOf(app).getNextStartedActivity());

        session.pause();

        assertEquals(BillingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse("not paused", session.isPaused);
    }
}
