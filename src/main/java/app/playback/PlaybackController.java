/*
 * Keeps one DVR start alarm armed for the soonest upcoming recording. getNextRecording scans every
 * recording for the earliest padded start after now, and start() either re-arms or cancels the
 * single PendingIntent that REQUEST_CODE and the intent identify. Calling start() again replaces
 * the earlier alarm rather than adding a second one.
 */
package app.playback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.iptv.sync.RecordingManager;
import app.recording.data.Recording;

import com.solrorio.tv.dvr.recorder.DvrStartRecordingReceiver;

/**
 * Starts the DVR's scheduled recordings: start() (run at boot and after schedule changes) sets an
 * alarm for the next recording that has not started yet; the alarm's DVR_START broadcast makes
 * DvrStartRecordingReceiver record it.
 */
public final class PlaybackController {
    /**
     * The same code and intent are used on every call, so FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and cancel() finds it.
     */
    public static final int REQUEST_CODE = 4712;

    public final Context context;
    public final RecordingManager recordingManager;

    public PlaybackController(Context context, RecordingManager recordingManager) {
        // The application context is kept, so the controller holds no activity or service context.
        this.context = context.getApplicationContext();
        this.recordingManager = recordingManager;
    }

    /** The next recording to start (its padded start still ahead), or null. */
    public Recording getNextRecording() {
        long now = System.currentTimeMillis();
        Recording next = null;
        for (Recording recording : recordingManager.getRecordings()) {
            // Padding moves the start earlier: startTimeMs 10_000_000 with prePaddingMs 120_000
            // gives 9_880_000.
            long start = recording.startTimeMs - recording.prePaddingMs;
            // Only starts strictly after now count; when two padded starts are equal, the one met
            // first in the list is kept.
            if (start > now && (next == null || start < next.startTimeMs - next.prePaddingMs)) {
                next = recording;
            }
        }
        return next;
    }

    /** Arms the alarm for the next recording, or clears it when there is none. */
    public void start() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(DvrStartRecordingReceiver.ACTION_DVR_START)
                .setClass(context, DvrStartRecordingReceiver.class)
                .putExtra(DvrStartRecordingReceiver.EXTRA_SEND_DATA, DvrStartRecordingReceiver.RECORD_NOW);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Recording next = getNextRecording();
        if (next == null) {
            // Cancelling with a matching PendingIntent removes an alarm set by an earlier call.
            alarmManager.cancel(pendingIntent);
            return;
        }
        long triggerAtMs = next.startTimeMs - next.prePaddingMs;
        // From Android 12 on, exact alarms need permission, so without it an inexact RTC_WAKEUP
        // alarm is set. Otherwise an exact alarm is used, allowed while idle from Android 6 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        }
    }
}
