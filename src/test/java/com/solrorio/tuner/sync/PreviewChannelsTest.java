/*
 * Switches on home-screen integration and its group option in the TV settings activity, then runs
 * the scheduled synchronisation job by hand. It then reads the channels and preview programmes
 * tables back from the content provider to check which preview rows were published and where their
 * links point. Two live channels are inserted first, one numbered with a "0-" prefix so that it
 * counts as a favourite. The job runs twice: first for an unpaid user, then after the premium flag
 * is set and the group option is clicked again, when the group rows must follow the two standard
 * ones.
 */
package com.solrorio.tuner.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;

import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.activities.OtherSettingsActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.playlist.PrefsHelper;
import tvcontract.ChannelUriHelper;

/**
 * Job 23: with live channels and a favourite in the provider, turning home-screen integration
 * (and its groups) on in the settings schedules SynchronizeDataJobService, which publishes the
 * Favorites and Recommended preview channels with their programmes and deep links, and the group
 * channels for a paid user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PreviewChannelsTest {

    @Test
    public void homeScreenIntegrationPublishesPreviewChannelsWithDeepLinks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long news = addChannel(app, "News One", "1", "News");
        // The "0-" prefix on the display number is what puts Sport Two, and not News One, into the
        // Favorites row; the group string becomes the name of a group row later on.
        long sport = addChannel(app, "Sport Two", "0-2", "Sports");   // a favourite

        // Makes the UI mode service itself report a television, for code that asks the service
        // rather than the resource configuration set by the qualifier.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // fragment transaction that adds the guided step.
        FragmentActivity settings = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        idle();
        // The settings activity adds its root step untagged, so it is found by its container
        GuidedStepSupportFragment root = (GuidedStepSupportFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // 115 and 117 are the settings' ids for home-screen integration and for its groups; the
        // checked state is set before the click is delivered, as leanback does for a checkbox
        // action.
        GuidedAction home = root.findActionById(115L);
        home.setChecked(true);
        root.onGuidedActionClicked(home);
        GuidedAction groups = root.findActionById(117L);
        assertTrue(groups.isEnabled());
        groups.setChecked(true);
        root.onGuidedActionClicked(groups);
        // Lets the work posted by the two clicks finish, so the synchronisation job is pending
        // before it is looked up.
        idle();

        // An unpaid user gets the Favorites and Recommended rows; one row per group is premium
        runPreviewJob(app);
        Map<String, Long> previews = previewChannels(app);
        // The keys are compared as an ordered list because previewChannels fills them in _id
        // order, so Favorites must have been inserted before Recommended.
        assertEquals(List.of("Favorites", "Recommended"), new ArrayList<>(previews.keySet()));
        // Favorites holds only Sport Two, numbered "0-2". Recommended holds both live channels,
        // and each programme links to its own channel's playback deep link.
        assertEquals(Map.of("Sport Two", link(sport)), programs(app, previews.get("Favorites")));
        assertEquals(Map.of("News One", link(news), "Sport Two", link(sport)), programs(app, previews.get("Recommended")));

        // Paid (the test's own call), the groups option publishes the group rows too
        PrefsHelper.getPreferences(app).edit().putBoolean("ctv.premium", true).commit();
        // The groups action is still checked, so this second click only schedules the job again
        // for runPreviewJob to find.
        root.onGuidedActionClicked(groups);
        runPreviewJob(app);
        previews = previewChannels(app);
        // The group rows come after the two standard ones and in insertion order: News, then
        // Sports.
        assertEquals(List.of("Favorites", "Recommended", "News", "Sports"), new ArrayList<>(previews.keySet()));
        assertEquals(Map.of("News One", link(news)), programs(app, previews.get("News")));
    }

    /** The system's part: runs the job the settings scheduled, until it finishes. */
    private static void runPreviewJob(Context app) throws Exception {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SynchronizeDataJobService.JOB_ID);
        assertNotNull("preview sync scheduled", job);
        // create() only runs onCreate. The job is started by calling onStartJob directly, with
        // parameters that ChannelScanTest builds from the pending JobInfo.
        SynchronizeDataJobService service = Robolectric.buildService(SynchronizeDataJobService.class).create().get();
        service.onStartJob(ChannelScanTest.jobParameters(job));
        // Polls the static running flag at most 200 times, with a 50 ms sleep each, so about 10 s
        // plus idle time. If the job is still running, the loop just ends and the assertions that
        // follow fail instead.
        for (int i = 0; i < 200 && SynchronizeDataJobService.isRunning; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    /** The home-screen channels by name, each checked for its browse deep link. */
    private static Map<String, Long> previewChannels(Context app) {
        // LinkedHashMap keeps the _id order of the query. Two channels with the same name would
        // leave the later id in the earlier position.
        Map<String, Long> previews = new LinkedHashMap<>();
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.Channels.CONTENT_URI,
                new String[]{"_id", "display_name", "app_link_intent_uri", "type"}, null, null, "_id")) {
            while (c.moveToNext()) {
                // Only preview channels are kept; the rows made by addChannel carry no such type.
                if ("TYPE_PREVIEW".equals(c.getString(3))) {
                    previews.put(c.getString(1), c.getLong(0));
                    assertEquals("cosmidvr://nav/browse/" + Uri.encode(c.getString(1)), c.getString(2));
                }
            }
        }
        return previews;
    }

    /** A live channel as the channel scan leaves it in the provider. */
    private static long addChannel(Context app, String name, String number, String group) {
        ContentValues values = new ContentValues();
        // The input id ties the row to the app's TV input, as a scanned channel would be.
        values.put("input_id", PrefsHelper.getInputId());
        values.put("display_name", name);
        values.put("display_number", number);
        values.put("network_affiliation", group);
        // insert returns the new row's URI, and its last path segment is the numeric row id.
        return Long.parseLong(app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, values).getLastPathSegment());
    }

    /** The playback deep link of a live channel. */
    private static String link(long channelId) {
        // The whole channel URI is encoded into one segment, so its slashes and colon become
        // percent escapes inside the playback link.
        return "cosmidvr://nav/playback/" + Uri.encode(ChannelUriHelper.buildChannelUri(channelId).toString());
    }

    /** Title to intent URI of the preview programmes of a preview channel. */
    private static Map<String, String> programs(Context app, long channelId) {
        Map<String, String> titles = new LinkedHashMap<>();
        try (Cursor c = app.getContentResolver().query(ChannelUriHelper.PreviewPrograms.CONTENT_URI,
                new String[]{"title", "intent_uri", "channel_id"}, null, null, null)) {
            while (c.moveToNext()) {
                // Every preview programme is read and filtered here by channel_id. A title
                // repeated within one channel would keep only its last intent URI.
                if (c.getLong(2) == channelId) titles.put(c.getString(0), c.getString(1));
            }
        }
        return titles;
    }
}
