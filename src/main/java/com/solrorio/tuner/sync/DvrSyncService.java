/*
 * JobService that runs RecordingSync.syncRecordings on a worker thread and can be scheduled two
 * ways. requestSync (and its alias startSync) queues a one-off job, and scheduleSync sets up a
 * persisted job that runs every six hours. Both put the input id in the job extras, need any
 * network and back off exponentially. onStartJob reports the outcome through jobFinished.
 */
package com.solrorio.tuner.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.concurrent.TimeUnit;

import app.recording.RecordingSync;

/**
 * Job that brings the DVR recordings list up to date (RecordingSync: recordings.json, the
 * recorded-program rows and the recordings of HDHomeRun and Jellyfin services). It runs once on
 * request and periodically once scheduled.
 */
public class DvrSyncService extends JobService {
    /** Job ids: 700 periodic, 701 immediate; scheduling again replaces the pending job of that kind. */
    static final int JOB_ID_PERIODIC = 700;
    static final int JOB_ID_IMMEDIATE = 701;
    /**
     * Six hours, or 21,600,000 ms: the periodic job's interval, and, less one second, its flex
     * window.
     */
    static final long SYNC_PERIOD_MS = TimeUnit.HOURS.toMillis(6);

    /**
     * The same key EpgSyncJobService uses, so both jobs store the input id under one name.
     */
    public static final String BUNDLE_KEY_INPUT_ID = EpgSyncJobService.BUNDLE_KEY_INPUT_ID;

    /** Queues a sync of the recordings that starts within 10 seconds. */
    public static void requestSync(Context context, String inputId, ComponentName component) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(BUNDLE_KEY_INPUT_ID, inputId);
        // The 10,000 ms override deadline makes the job run within 10 seconds even if the network
        // constraint is not yet met.
        JobInfo job = new JobInfo.Builder(JOB_ID_IMMEDIATE, component)
                .setExtras(extras)
                .setOverrideDeadline(10000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(EpgSyncJobService.BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        schedule(context, job);
    }

    /** Same as requestSync. */
    public static void startSync(Context context, String inputId, ComponentName component) {
        requestSync(context, inputId, component);
    }

    /** Schedules the persisted periodic sync of the recordings. */
    public static void scheduleSync(Context context, String inputId, ComponentName component) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(BUNDLE_KEY_INPUT_ID, inputId);
        // A flex window of SYNC_PERIOD_MS - 1000 lets the job run at any point in each period
        // except its first second; setPersisted keeps the job across reboots.
        JobInfo job = new JobInfo.Builder(JOB_ID_PERIODIC, component)
                .setExtras(extras)
                .setPersisted(true)
                .setPeriodic(SYNC_PERIOD_MS, SYNC_PERIOD_MS - 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(EpgSyncJobService.BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        schedule(context, job);
    }

    static void schedule(Context context, JobInfo job) {
        // Any failure, including a null scheduler, is printed and dropped, so the caller can't
        // tell whether scheduling took effect.
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(job);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        // onStartJob is called on the main thread, so the sync runs on its own thread; returning
        // true keeps the job active until jobFinished.
        new Thread(() -> {
            boolean failed = false;
            try {
                RecordingSync.syncRecordings(context);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            // Passing failed as needsReschedule makes the system retry a sync that threw, using
            // the back-off set at scheduling.
            jobFinished(params, failed);
        }, "DvrSync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a stopped job.
        return true;
    }
}
