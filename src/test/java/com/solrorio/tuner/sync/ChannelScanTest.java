package com.solrorio.tuner.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;

import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.ProgramDatabase;
import com.solrorio.tuner.util.EpgParser;
import com.solrorio.tv.TvActivity;
import com.solrorio.tv.receiver.BootCompletedReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.playlist.MainMenuFragment;
import app.playlist.PrefsHelper;
import app.playlist.ServiceActivateFragment;
import app.tvsetup.ChannelSetupFragment;
import network.HttpClientFactory;
import tvcontract.ChannelUriHelper;

/**
 * Job 10: Sources -> activate the stored M3U service -> channel setup -> the sync job the screen
 * schedules imports the playlist's channels and the XMLTV programmes into the TV provider; boot
 * schedules the periodic sync and enables the Live TV launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ChannelScanTest {
    /**
     * Fixture folder; read maps a request path onto it by dropping the leading slash, so
     * "/list.m3u" reads DIR + "list.m3u".
     */
    static final String DIR = "src/test/resources/channelscan/";
    /**
     * Started fresh in setUp and stopped in tearDown, so every test gets its own port.
     */
    HttpServer server;
    /**
     * Scheme, host and port of the running server, used both in stored service URLs and inside the
     * served playlists.
     */
    String base;
    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The process-wide caches of the app outlive a test's application: start them afresh.
        ProgramDatabase.instance = null;
        EpgParser.epgDatabase = null;
        EpgDataFetcher.programDatabase = null;
        HttpClientFactory.getInstance().channelDataManager = null;
        HttpClientFactory.getInstance().epgDataFetcher = null;
        HttpClientFactory.getInstance().channelSyncTask = null;
        HttpClientFactory.getInstance().epgSyncTask = null;
        // Port 0 lets the OS pick a free port, which is why base is read back from getAddress
        // afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One handler for every path. Playlists get @BASE@ replaced with the live server address,
        // so their channel and logo links point back here. guide.xml gets its time marks filled.
        // Anything under /logo/ returns the same PNG, and any other path gets a 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.endsWith(".m3u")) {
                body = read(path).replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/guide.xml")) {
                body = withTimes(read(path)).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/logo/")) {
                body = Files.readAllBytes(Paths.get(DIR + "logo.png"));
            }
            // A length of -1 tells the server no body follows, which a 404 needs, since nothing is
            // written afterwards.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the request even on the 404 path, where no stream was
            // opened.
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());  // requests are served side by side
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    static String read(String path) throws java.io.IOException {
        // substring(1) drops the leading "/" of the request path; a path that is not a file yields
        // null rather than an exception.
        File file = new File(DIR + path.substring(1));
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Fills the "@H+N@" marks with the current hour plus N hours, in XMLTV form. */
    static String withTimes(String xml) {
        // Integer division truncates to the start of the current UTC hour. For example, 10:37:12
        // becomes 10:00:00, so guide times stay on whole hours and are the same for every mark in
        // one response.
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Matches marks such as "@H+2@" or "@H-1@" and captures the signed hour offset.
        Matcher m = Pattern.compile("@H([+-]\\d+)@").matcher(xml);
        // StringBuffer is what this appendReplacement/appendTail pair takes.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // For "@H+2@", group(1) is "+2", which parses to 2, so the mark becomes hour + 7200000
            // ms formatted as e.g. "20240101120000 +0000"; a negative offset gives a time in the
            // past, so programmes can end before now.
            m.appendReplacement(out, format.format(new Date(hour + Long.parseLong(m.group(1).replace("+", "")) * 3600000L)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The M3U job's result: a playlist service stored through the app's own loader. */
    void storeM3uService(String epgUrl) {
        // Type 1001 is the same id the menu and sources screens look up in activateAndScan, and
        // the name is what the first sub-action must show.
        IptvService service = new IptvService(1001, "PL:1700000000");
        service.setPlaylistUrl(base + "/list.m3u");
        service.setEPG1(epgUrl);
        IptvServiceLoader loader = new IptvServiceLoader(app);
        // Loads what is already stored and appends, so entries saved earlier in a test keep their
        // positions ahead of this one.
        ArrayList<IptvService> services = loader.loadServices();
        services.add(service);
        loader.saveServices(services);
    }

    /** Sources -> the service -> Activate, as the user does it; returns the channel setup screen. */
    ChannelSetupFragment activateAndScan() {
        // The UI mode is set before MainActivity is built, so the activity starts up in television
        // mode.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        MainMenuFragment menu = (MainMenuFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        // Opening action 1001 on the main menu leads to the sources step; idle lets the fragment
        // transaction complete before the current step is read.
        menu.onGuidedActionClicked(menu.findActionById(1001L));
        idle();
        ServiceActivateFragment sources = (ServiceActivateFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        // The service's playlist appears as the first sub-action under group 1001, and it is
        // checked before the click, as a user's selection would leave it.
        GuidedAction playlist = sources.findActionById(1001L).getSubActions().get(0);
        assertEquals("PL:1700000000", playlist.getTitle().toString());
        playlist.setChecked(true);
        sources.onSubGuidedActionClicked(playlist);
        idle();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        assertTrue(step instanceof ServiceActivateFragment.ActivateStepFragment);
        // The activate step must show action 90000 already checked, then its button 9 moves on to
        // the channel setup screen.
        assertTrue(step.findActionById(90000L).isChecked());
        step.onGuidedActionClicked(step.findButtonActionById(9L));
        idle();
        GuidedStepSupportFragment setup = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        assertTrue(String.valueOf(setup), setup instanceof ChannelSetupFragment);
        return (ChannelSetupFragment) setup;
    }

    /** Does the system's part: runs the job the app scheduled, with its extras. */
    static EpgSyncJobService runJob(int jobId) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns null when nothing with that id is pending, which the assertion reports by job
        // id.
        JobInfo job = scheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId + " scheduled", job);
        assertEquals(GalmetixTunerEpgService.class.getName(), job.getService().getClassName());
        // Robolectric does not start scheduled jobs on its own, so the job service is built and
        // its onStartJob called directly with parameters made from the pending job.
        EpgSyncJobService service = Robolectric.buildService(GalmetixTunerEpgService.class).create().get();
        service.onStartJob(jobParameters(job));
        return service;
    }

    /**
     * Builds JobParameters reflectively by taking the declared constructor with the most
     * parameters and filling it by type. The first int gets the job id and later ints 0, booleans
     * false, PersistableBundle the job's extras and Bundle its transient extras. Any other
     * parameter type is left null, so this does not depend on one exact constructor signature.
     */
    static JobParameters jobParameters(JobInfo job) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) { args[i] = idSet ? 0 : job.getId(); idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
            else if (types[i] == Bundle.class) args[i] = job.getTransientExtras();
        }
        // The constructor is not public, so access must be granted before newInstance.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** Waits (idling the main looper) until the setup screen shows its single Finish action. */
    static void awaitFinish(GuidedStepSupportFragment setup) throws InterruptedException {
        // Polls up to 600 times with 100 ms sleeps, about a minute. Each round idles the main
        // looper so results the scan posts from background threads are delivered to the screen;
        // action -6 appears only once the scan has ended.
        for (int i = 0; i < 600 && setup.findActionById(-6L) == null; i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertNotNull("the scan finished", setup.findActionById(-6L));
    }

    /**
     * Reads one column of every row as strings; a null order leaves the sort to the provider.
     */
    List<String> query(android.net.Uri uri, String column, String order) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, order)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void activateScanImportsChannelsProgrammesAndLogos() throws Exception {
        storeM3uService(base + "/guide.xml");
        ChannelSetupFragment setup = activateAndScan();
        runJob(601);
        awaitFinish(setup);

        android.net.Uri channels = ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getInputId());
        // Sorting by display_name makes the order fixed, so the two imported channel names compare
        // as a list.
        assertEquals(List.of("News One", "Sport Two"), query(channels, "display_name", "display_name"));
        // Same sort order as above, so ids.get(0) is the News One row and ids.get(1) the Sport Two
        // row.
        List<String> ids = query(channels, "_id", "display_name");
        // The merges into the provider run on the fetcher's thread after the screen is told.
        for (int i = 0; i < 300 && query(ChannelUriHelper.buildProgramsUriForChannel(Long.parseLong(ids.get(1))), "title", null).isEmpty(); i++) {
            idle();
            Thread.sleep(100);
        }
        // Ordered by start time, so the two kept programmes compare in broadcast order.
        List<String> news = query(ChannelUriHelper.buildProgramsUriForChannel(Long.parseLong(ids.get(0))), "title", "start_time_utc_millis");
        assertEquals(List.of("Morning News", "Weather"), news);
        // The ended programme and the one without a channel are left out; xmltv_ns 2.4. is season 3, episode 5.
        List<String> sport = query(ChannelUriHelper.buildProgramsUriForChannel(Long.parseLong(ids.get(1))), "title", null);
        assertEquals(List.of("Football"), sport);

        // Logos are written into the provider as channel files.
        for (int i = 0; i < 300 && new File(app.getFilesDir(), "channel_logos/" + ids.get(0)).length() == 0; i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue("logo saved", new File(app.getFilesDir(), "channel_logos/" + ids.get(0)).length() > 0);

        // Finish schedules the periodic sync (job 600) in place of the immediate one.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(600));

        // Boot: the receiver schedules the periodic sync again when none is pending and enables TvActivity.
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Up to 50 × 100 ms, about 5 s, for the receiver's scheduling to land.
        for (int i = 0; i < 50 && ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(600) == null; i++) {
            idle();
            Thread.sleep(100);
        }
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(600));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, TvActivity.class)));
    }

    @Test
    public void servicesAfterADeletedOneAreActivatedAsChecked() throws Exception {
        // A deleted service keeps its place in the stored list, as type 0 named "Deleted".
        IptvServiceLoader loader = new IptvServiceLoader(app);
        // This save replaces the whole stored list, so the deleted entry is index 0, the M3U
        // service appended next is index 1 and the other playlist index 2.
        loader.saveServices(new ArrayList<>(List.of(new IptvService(0, "Deleted"))));
        storeM3uService(base + "/guide.xml");
        IptvService other = new IptvService(1001, "PL:1600000000");
        other.setPlaylistUrl(base + "/other.m3u");
        ArrayList<IptvService> services = loader.loadServices();
        services.add(other);
        loader.saveServices(services);

        activateAndScan();
        // The assertions expect the reloaded list to start with the activated playlist marked
        // active, and the entry after it not active.
        List<IptvService> stored = loader.loadServices();
        assertEquals("PL:1700000000", stored.get(0).getServiceName());
        assertTrue(stored.get(0).isActive());
        assertFalse(stored.get(1).isActive());
    }

    @Test
    public void guideThatAnswers404StillImportsTheChannels() throws Exception {
        // The handler answers a 404 for this path, because it is neither a .m3u nor /guide.xml nor
        // under /logo/.
        storeM3uService(base + "/missing.xml");
        ChannelSetupFragment setup = activateAndScan();
        runJob(601);
        awaitFinish(setup);
        // The failed guide download is skipped: the channels are in, the scan ends with Finish.
        android.net.Uri channels = ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getInputId());
        assertEquals(List.of("News One", "Sport Two"), query(channels, "display_name", "display_name"));
        // The finish action's title must be the library's finish label, so the scan ended normally
        // rather than on an error step.
        assertEquals(app.getString(com.solrorio.tv.R.string.lb_guidedaction_finish_title),
                setup.findActionById(-6L).getTitle().toString());
    }
}
