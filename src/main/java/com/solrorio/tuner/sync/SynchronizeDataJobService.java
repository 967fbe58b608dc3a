/*
 * Refreshes the home-screen preview channels in a background job. startSync queues job 800 with
 * the channel name in its extras, and onStartJob starts a SyncDataTask on the AsyncTask thread
 * pool. doInBackground publishes channels through PreviewChannelHelper and refreshes each
 * published one with ChannelRefresher, and onPostExecute then finishes the job. The static
 * isRunning flag is set on start and cleared when the task ends or the job is stopped. While it is
 * set, a second start does not launch another task.
 */
package com.solrorio.tuner.sync;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.android.play.core.assetpacks.BrowseSource;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import channelstore.ChannelRefresher;

import app.preview.PreviewChannel;
import app.preview.PreviewChannelHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SynchronizeDataJobService extends JobService {
    /** Job id of the preview channel sync; a new request replaces a pending one. */
    public static final int JOB_ID = 800;
    public static boolean isRunning;

    /**
     * Queues a sync of the home-screen preview channels: "FAV" refreshes the favourites channel
     * only, any other name all of them.
     */
    public static void startSync(Context context, String channelName) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("channelName", channelName);
        // The job has no constraints and a 1,000 ms override deadline, so it runs within about a
        // second.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SynchronizeDataJobService.class))
                .setExtras(extras)
                .setOverrideDeadline(1000)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public SyncDataTask syncTask;

    @Override
    public final boolean onStartJob(JobParameters params) {
        // A start while a task is running launches nothing and reports the job as still in
        // progress.
        if (isRunning) {
            return true;
        }
        isRunning = true;
        syncTask = new SyncDataTask(this, params);
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing
        // it behind them on the default serial executor.
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return true;
    }

    /**
     * cancel(true) may interrupt the worker, and a cancelled AsyncTask skips onPostExecute, so the
     * flag is cleared here. Returning true asks the scheduler to retry the job later.
     */
    @Override
    public final  boolean onStopJob(JobParameters params) {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        isRunning = false;
        return true;
    }

    public final class SyncDataTask extends AsyncTask {
        public final Context context;
        public final JobParameters params;

        public SyncDataTask(Context context, JobParameters params) {
            this.context = context;
            this.params = params;
           Objects.toString(params);
        }

        /**
         * The channel name "FAV" processes only the channel from BrowseSource.favoritesChannel. Any
         * other or missing name also processes BrowseSource.recommendedChannel and then calls
         * BrowseSource.publishGroupChannels. The first exception skips the remaining steps and is
         * passed to onPostExecute.
         */
        @Override
        public final Object doInBackground(Object[] paramArrayOfVoids) {

            if (isRunning){

            }
            Objects.toString(params);
            Exception ex = null;
            PersistableBundle bundle;
            String channelName = null;
            // Without params the name stays null and the full sync runs.
            if (params != null) {
                bundle = params.getExtras();
                channelName = bundle.getString("channelName");
                bundle.getString("channelName");
            }
            try {
               if (channelName != null &&  channelName.equals("FAV")) {
                   PreviewChannel channel = BrowseSource.favoritesChannel(context);
                   processChannel(channel);
               } else {
                   new BrowseSource(context);
                    PreviewChannel channel = BrowseSource.favoritesChannel(context);
                   processChannel(channel);
                  channel = BrowseSource.recommendedChannel(context);
                  processChannel(channel);
                   BrowseSource.publishGroupChannels(context);
               }
            } catch (Exception ex1) {
                ex = ex1;
                ex1.printStackTrace();
                return ex;
            }
            return ex;
        }

        @Override
        public final void onPostExecute(Object o) {
            Exception ex = (Exception) o;
            if (ex != null) {
                boolean var = isRunning;
                ex.getMessage();
            } else {
                boolean var = isRunning;
            }

            isRunning = false;
            syncTask = null;

            jobFinished(params, false);
        }

        /**
         * The refresh runs only for a returned id of zero or more. A negative id skips it.
         */
        public final void processChannel(PreviewChannel epgChannel) {
            long channelId = PreviewChannelHelper.publishChannel(this.context, epgChannel);

            if (channelId > -1) {
                ChannelRefresher.refresh(context, channelId);
            }


        }
    }
}
