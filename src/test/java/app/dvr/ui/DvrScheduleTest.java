/*
 * Drives the DVR scheduling screens under Robolectric. Helpers insert channels and programmes into
 * the TV provider, open a GuidedStepFragment on a fresh activity, and press its buttons or
 * sub-actions. The tests then inspect the toasts, the RecordingManager held by AppComponents, the
 * DVR database, the alarm and the conflict dialog. setUp clears the AppComponents instance, sets
 * one tuner, and fixes start as a whole hour a few hours ahead that all programmes are placed
 * around.
 */
package app.dvr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.iptv.sync.RecordingManager;
import app.playlist.PrefsHelper;
import app.recording.data.Recording;
import app.tv.playback.AppComponents;
import dialog.ControllerState;
import tvcontract.ChannelUriHelper;

/**
 * Job 19, scheduling: DvrProgramSettingsFragment pads a program of the guide and schedules it in
 * the DVR schedule (RecordingManager), which arms the alarm of the next recording. With the
 * tuners of the DVR setup all busy, a program of another channel at that time is reported in the
 * conflict dialog; recordings of one channel share a tuner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DvrScheduleTest {
    static final long HOUR = TimeUnit.HOURS.toMillis(1);
    static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    Application app;
    Activity activity;
    long start;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The managers are kept for the process; each test has a fresh application.
        java.lang.reflect.Field instance = AppComponents.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance keeps AppComponents.getInstance from handing back managers
        // that hold an earlier test's recordings.
        instance.set(null, null);
        // With one tuner, programmes on two channels that overlap in time conflict; the conflict
        // test raises the count to two at its end.
        PrefsHelper.setTunerCount(1, app);
        // Floors now to the hour and adds three hours: at 14:20, start is 17:00, always on the
        // hour and 2 to 3 hours ahead.
        start = (System.currentTimeMillis() / HOUR + 3) * HOUR;
    }

    long insertChannel(String name) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = "TYPE_OTHER";
        channel.displayName = name;
        channel.displayNumber = "1";
        channel.inputId = PrefsHelper.getInputId();
        Uri uri = app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
        // The provider returns the new row's URI, and its last segment is the channel id used by
        // the programmes and recordings.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A program of the guide, as the provider gives it. */
    Program program(long channelId, String title, long startMs, long endMs) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("start_time_utc_millis", startMs);
        values.put("end_time_utc_millis", endMs);
        Uri uri = app.getContentResolver().insert(ChannelUriHelper.Programs.CONTENT_URI, values);
        // The row is read back so the Program carries the id the provider gave it, which the
        // recording must keep.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return Program.fromCursor(c);
        }
    }

    GuidedStepFragment openSettings(Program program) {
        Bundle args = new Bundle();
        args.putParcelable("program", program);
        return open(new DvrProgramSettingsFragment(), args);
    }

    DvrCustomScheduleFragment openCustom(long channel) {
        Bundle args = new Bundle();
        args.putLong("channel", channel);
        return open(new DvrCustomScheduleFragment(), args);
    }

    <T extends GuidedStepFragment> T open(T step, Bundle args) {
        // Arguments are set before the fragment is added, while the fragment is not yet attached.
        step.setArguments(args);
        // Each opening has its own screen: done, the settings step finishes it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The step is added as the root of the activity's content view, and the idle commits the
        // transaction so its actions exist before the test clicks them.
        GuidedStepFragment.addAsRoot(activity, step, android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        return step;
    }

    static GuidedAction button(GuidedStepFragment step, long id) {
        for (GuidedAction action : step.getButtonActions()) {
            if (action.getId() == id) {
                return action;
            }
        }
        // A missing button fails with its id instead of a null click later.
        throw new AssertionError("no button " + id);
    }

    /** Schedules the program with no padding, as the OK button of the settings does. */
    void schedule(Program program) {
        GuidedStepFragment settings = openSettings(program);
        settings.onGuidedActionClicked(button(settings, GuidedAction.ACTION_ID_OK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleAPaddedProgramAndSeeTheSchedule() {
        long channel = insertChannel("News One");
        Program news = program(channel, "Evening News", start, start + HOUR);
        GuidedStepFragment settings = openSettings(news);

        // Start 15 minutes early and end 30 minutes late.
        settings.onSubGuidedActionClicked(settings.findActionById(100).getSubActions().get(3));
        // Sub-action 3 gives different values under the two actions: 15 minutes under action 100
        // and 30 under action 101, as the padding assertions below show.
        settings.onSubGuidedActionClicked(settings.findActionById(101).getSubActions().get(3));
        assertEquals(app.getString(R.string.dvr_recording_settings_time_fifteen_mins),
                settings.findActionById(100).getDescription().toString());
        settings.onGuidedActionClicked(button(settings, GuidedAction.ACTION_ID_OK));
        shadowOf(Looper.getMainLooper()).idle();

        // The toast names the scheduled programme.
        assertEquals(app.getString(R.string.dvr_msg_program_scheduled, "Evening News"), ShadowToast.getTextOfLatestToast());
        List<Recording> schedule = AppComponents.getInstance(app).getRecordingManager().getRecordings();
        assertEquals(1, schedule.size());
        Recording recording = schedule.get(0);
        assertEquals("Evening News", recording.programTitle);
        assertEquals(news.getId(), recording.programId);
        assertEquals(channel, recording.channelId);
        // The recording keeps the programme's own times; the padding is held apart in prePaddingMs
        // and postPaddingMs.
        assertEquals(start, recording.startTimeMs);
        assertEquals(start + HOUR, recording.endTimeMs);
        assertEquals(15 * MINUTE, recording.prePaddingMs);
        assertEquals(30 * MINUTE, recording.postPaddingMs);
        // The schedule is kept in the DVR database: a new manager reads it back.
        assertTrue(app.getDatabasePath("dvr.db").isFile());
        // A second RecordingManager on the same application reads the stored row back.
        assertEquals(1, new RecordingManager(app).getRecordings().size());
        // The alarm of the next recording is set for its padded start.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at the start minus the pre-padding: a 17:00 start gives 16:45.
        assertEquals(start - 15 * MINUTE, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aProgramWithNoTunerLeftIsReportedAsAConflict() {
        long news = insertChannel("News One");
        long films = insertChannel("Films");
        // Evening News takes the one tuner from 0 to 60 minutes after start.
        schedule(program(news, "Evening News", start, start + HOUR));
        // A second program of the same channel at that time shares its tuner: no conflict.
        schedule(program(news, "News Extra", start + 10 * MINUTE, start + 50 * MINUTE));
        assertEquals(app.getString(R.string.dvr_msg_program_scheduled, "News Extra"), ShadowToast.getTextOfLatestToast());
        // No conflict dialog was added under ListEntry.TAG.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(ListEntry.TAG));

        // The one tuner is busy: the program of the other channel is not recorded.
        Program film = program(films, "Late Film", start + 30 * MINUTE, start + 2 * HOUR);
        schedule(film);

        Fragment dialog = activity.getFragmentManager().findFragmentByTag(ListEntry.TAG);
        // The fragment under ListEntry.TAG must be a GenreParser.ProgramConflictFragment; its
        // string form is the failure message.
        assertTrue(String.valueOf(dialog), dialog instanceof GenreParser.ProgramConflictFragment);
        // The dialog's guided content sits in its child container halfsized_dialog_host, and its
        // description names the programme that conflicts.
        ControllerState conflict = (ControllerState) dialog.getChildFragmentManager()
                .findFragmentById(R.id.halfsized_dialog_host);
        assertNotNull(conflict);
        assertEquals(app.getString(R.string.dvr_conflict_desc, "Late Film"),
                conflict.getGuidanceStylist().getDescriptionView().getText().toString());

        // With a second tuner in the DVR setup it is recorded.
        PrefsHelper.setTunerCount(2, app);
        assertTrue(AppComponents.getInstance(app).getRecordingManager().getProgramConflicts(film).isEmpty());
    }

    @Test
    public void customScheduleOfAChannelNeedsATypeAndAnEndAfterItsStart() {
        long channel = insertChannel("News One");
        // selectedType is static and outlives a screen, so it is set back to 0 before opening; OK
        // then shows the type prompt.
        DvrCustomScheduleFragment.selectedType = 0;
        DvrCustomScheduleFragment custom = openCustom(channel);
        RecordingManager manager = AppComponents.getInstance(app).getRecordingManager();

        // With no type chosen, OK shows the type prompt and schedules nothing.
        custom.onGuidedActionClicked(button(custom, GuidedAction.ACTION_ID_OK));
        assertEquals(app.getString(R.string.dvr_custom_sched_type_select), ShadowToast.getTextOfLatestToast());

        GuidedAction once = custom.findActionById(500).getSubActions().get(0);
        custom.onSubGuidedActionClicked(once);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a type writes its title into action 500's description.
        assertEquals(once.getTitle(), custom.findActionById(500).getDescription());
        // An end before the start is refused.
        custom.startDate.setDate(start);
        // Date and time are set separately; here the end time is one hour before the start on the
        // same day.
        custom.startTime.setTime(start);
        custom.endDate.setDate(start);
        custom.endTime.setTime(start - HOUR);
        custom.onGuidedActionClicked(button(custom, GuidedAction.ACTION_ID_OK));
        assertEquals(app.getString(R.string.dvr_custom_failed), ShadowToast.getTextOfLatestToast());
        // The refused schedule stores no recording.
        assertTrue(manager.getRecordings().isEmpty());

        custom.endTime.setTime(start + HOUR);
        // With the end one hour after the start, the schedule is accepted and one recording is
        // stored for the channel.
        custom.onGuidedActionClicked(button(custom, GuidedAction.ACTION_ID_OK));

        assertEquals(app.getString(R.string.dvr_custom_scheduled), ShadowToast.getTextOfLatestToast());
        List<Recording> schedule = manager.getRecordings();
        assertEquals(1, schedule.size());
        assertEquals(channel, schedule.get(0).channelId);
        assertEquals(start, schedule.get(0).startTimeMs);
        assertEquals(start + HOUR, schedule.get(0).endTimeMs);
    }

    @Test
    public void dailyCustomScheduleRecordsEachDayOnce() {
        long channel = insertChannel("News One");
        // No selectedType reset is needed here, because clicking the daily sub-action sets the
        // type.
        DvrCustomScheduleFragment custom = openCustom(channel);
        custom.onSubGuidedActionClicked(custom.findActionById(500).getSubActions().get(1));   // daily, 502

        // From tomorrow 10:00 to the day after 11:00: three days, 10:00 to 11:00 each.
        Calendar from = Calendar.getInstance();
        // Tomorrow at 10:00; seconds and milliseconds are kept from now, and to shares them
        // through clone.
        from.add(Calendar.DATE, 1);
        from.set(Calendar.HOUR_OF_DAY, 10);
        from.set(Calendar.MINUTE, 0);
        Calendar to = (Calendar) from.clone();
        // Two days later at 11:00, so the range covers tomorrow, the day after and the next day:
        // three days.
        to.add(Calendar.DATE, 2);
        to.set(Calendar.HOUR_OF_DAY, 11);
        custom.startDate.setDate(from.getTimeInMillis());
        custom.startTime.setTime(from.getTimeInMillis());
        custom.endDate.setDate(to.getTimeInMillis());
        custom.endTime.setTime(to.getTimeInMillis());
        custom.onGuidedActionClicked(button(custom, GuidedAction.ACTION_ID_OK));

        // Daily yields one recording per day of the range, not one recording spanning the whole
        // range.
        assertEquals(3, AppComponents.getInstance(app).getRecordingManager().getRecordings().size());
    }
}
