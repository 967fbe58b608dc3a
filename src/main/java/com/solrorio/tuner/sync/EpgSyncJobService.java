/*
 * Schedules program-guide sync jobs for a component the caller names and reports when a job
 * starts. One helper queues a one-shot job under id 601 and another a persisted periodic job under
 * id 600, each carrying the input id and a sync period in its extras. cancelScheduledSyncs removes
 * every job the app has scheduled. onStartJob sends a local sync-started broadcast through the
 * application context captured in onCreate, which the system calls before any job callback.
 */
package com.solrorio.tuner.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Abstract {@link JobService} class that schedules EPG sync jobs and broadcasts when a sync starts.
 */
public abstract class EpgSyncJobService extends JobService {
    /**
     * Action and extra keys are prefixed with this class's package name. For example, this one is
     * "com.solrorio.tuner.sync.ACTION_SYNC_STATUS_CHANGED".
     */
    public static final String ACTION_SYNC_STATUS_CHANGED =
            EpgSyncJobService.class.getPackage().getName() + ".ACTION_SYNC_STATUS_CHANGED";

    /**
     * Extras key for the input id, set by both schedule helpers and repeated in the status
     * broadcast.
     */
    public static final String BUNDLE_KEY_INPUT_ID =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_input_id";
    public static final String BUNDLE_KEY_SYNC_TIMESTAMP =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_sync_timestamp";
    public static final String BUNDLE_KEY_CHANNELS_SCANNED =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_channels_scanned";
    public static final String BUNDLE_KEY_DOSCAN_CHANNELS =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_doscan_channels";
    public static final String BUNDLE_KEY_CHANNEL_COUNT =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_channel_count";
    public static final String BUNDLE_KEY_SCANNED_CHANNEL_DISPLAY_NAME =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_scanned_channel_display_name";
    public static final String BUNDLE_KEY_SCANNED_CHANNEL_DISPLAY_NUMBER =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_scanned_channel_display_number";
    public static final String BUNDLE_KEY_ERROR_REASON =
            EpgSyncJobService.class.getPackage().getName() + ".bundle_key_error_reason";

    /** The same keys under the names the setup screens and sync tasks use. */
    public static final String INPUT_ID_KEY = BUNDLE_KEY_INPUT_ID;
    public static final String SYNC_TIMESTAMP_KEY = BUNDLE_KEY_SYNC_TIMESTAMP;
    public static final String CHANNELS_SCANNED_KEY = BUNDLE_KEY_CHANNELS_SCANNED;
    public static final String DOSCAN_CHANNELS_KEY = BUNDLE_KEY_DOSCAN_CHANNELS;
    public static final String CHANNEL_COUNT_KEY = BUNDLE_KEY_CHANNEL_COUNT;
    public static final String SCANNED_CHANNEL_DISPLAY_NAME_KEY = BUNDLE_KEY_SCANNED_CHANNEL_DISPLAY_NAME;
    public static final String SCANNED_CHANNEL_DISPLAY_NUMBER_KEY = BUNDLE_KEY_SCANNED_CHANNEL_DISPLAY_NUMBER;
    public static final String ERROR_REASON_KEY = BUNDLE_KEY_ERROR_REASON;

    public static final String PREFERENCE_EPG_SYNC =
            EpgSyncJobService.class.getPackage().getName() + ".preference_epg_sync";

    /**
     * Unlike the public keys, this one carries no package-name prefix.
     */
    private static final String BUNDLE_KEY_SYNC_PERIOD = "bundle_key_sync_period";

    /**
     * 3,600,000 ms, stored as the sync period by scheduleImmediateSync.
     */
    private static final long ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * 10,000 ms. With exponential backoff, retries after failures wait about 10 s, then 20 s, then
     * 40 s and so on.
     */
    public static final long BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Kept apart from the periodic job's id 600, so scheduling one does not replace the other.
     * Scheduling again under the same id does replace the pending job.
     */
    private static final int SCHEDULE_IMMEDIATE_SYNC = 601;

    /**
     * Guards the one-time capture of appContext in onCreate. appContext belongs to each instance
     * and is null until onCreate runs.
     */
    public static final Object LOCK = new Object();
    public Context appContext;

    /**
     * Errors from the scheduler service are printed and swallowed, so the caller gets no sign when
     * nothing was scheduled.
     */
    public static void scheduleImmediateSync(Context context, String inputId, boolean doScan, ComponentName component) {
        if (component.getClass().isAssignableFrom(EpgSyncJobService.class)) {
            throw new IllegalArgumentException("This class does not extend EpgSyncJobService");
        }
        PersistableBundle bundle = new PersistableBundle();
        // force and expedited are stored only as extras and set no JobInfo option.
        bundle.putBoolean("force", true);
        bundle.putBoolean("expedited", true);
        bundle.putString(BUNDLE_KEY_INPUT_ID, inputId);
        bundle.putLong(BUNDLE_KEY_SYNC_PERIOD, ONE_HOUR_MS);
        bundle.putBoolean(BUNDLE_KEY_DOSCAN_CHANNELS, doScan);

        // The 10,000 ms override deadline makes the job run within about 10 s even without a
        // network.
        JobInfo job = new JobInfo.Builder(SCHEDULE_IMMEDIATE_SYNC, component)
                .setExtras(bundle)
                .setBackoffCriteria(BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setOverrideDeadline(10000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

        JobScheduler scheduler;
        try {
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(job);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /** Same as scheduleImmediateSync. */
    public static void requestSync(Context context, String inputId, boolean doScan, ComponentName component) {
        scheduleImmediateSync(context, inputId, doScan, component);
    }

    /**
     * syncPeriod only goes into the extras. intervalMillis sets the period, and the flex window is
     * 1000 ms less. With 3,600,000, the job may run anywhere in the last 3,599,000 ms of each
     * hour. The platform raises intervals and flex windows below its minimums.
     */
    public static void schedulePeriodicSync(Context context, String inputId, ComponentName component, long intervalMillis, long syncPeriod) {
        if (component.getClass().isAssignableFrom(EpgSyncJobService.class)) {
            throw new IllegalArgumentException("This class does not extend EpgSyncJobService");
        }
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(BUNDLE_KEY_INPUT_ID, inputId);
        bundle.putLong(BUNDLE_KEY_SYNC_PERIOD, syncPeriod);
        // A persisted job survives reboots, which the platform allows only with the
        // RECEIVE_BOOT_COMPLETED permission.
        JobInfo job = new JobInfo.Builder(600, component)
                .setExtras(bundle).setPersisted(true)
                .setPeriodic(intervalMillis, intervalMillis - 1000)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        JobScheduler scheduler = null;
        try {
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(job);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final long intervalMins = intervalMillis / 1000 / 60;
        final long flexMins = job.getFlexMillis() / 1000 / 60;
    }





    @Override
    public final void onNetworkChanged(JobParameters params) {
    }

    /**
     * Returning true keeps the job counted as running until jobFinished is called or the system
     * stops it.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        String inputId = params.getExtras().getString(BUNDLE_KEY_INPUT_ID);

        Intent broadcast = new Intent(ACTION_SYNC_STATUS_CHANGED);
        broadcast.putExtra(BUNDLE_KEY_INPUT_ID, inputId);
        broadcast.putExtra("sync_status", "sync_started");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);


        return true;
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * cancelAll removes every job of this app, including the preview-channel job 800, not only the
     * two sync ids.
     */
    public static void cancelScheduledSyncs(final Context context) {
        JobScheduler scheduler;
        try {
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancelAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /** Same as cancelScheduledSyncs. */
    public static void cancelAllSyncRequests(Context context) {
        cancelScheduledSyncs(context);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (appContext == null) {
                appContext = getApplicationContext();
            }
        }

    }
}
