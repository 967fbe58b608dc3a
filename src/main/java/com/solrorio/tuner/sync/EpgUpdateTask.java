/*
 * AsyncTask that runs after the per-service guides are loaded. In the background it builds
 * programs for every channel of service.epgLoader, then posts the merges and one cleanup to the
 * fetcher's handler as messages. On the main thread it records the sync time on success,
 * broadcasts the outcome locally and ends the job. The fetcher comes from the static
 * AbstractEpgSyncJob.syncController, so it must be set before execute.
 */
package com.solrorio.tuner.sync;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;

import java.util.ArrayList;

import app.channelsync.SyncListener;
import app.tvinput.TunerChannelDataManager;

/**
 * Last step of an EPG sync: once every service's guide is in the program database, hands each
 * channel's programs to the fetcher to merge into the provider, drops ended programs, stores the
 * sync time and reports the sync as finished.
 */
public final class EpgUpdateTask extends AsyncTask<Void, Void, Boolean> {
    public final Context context;
    public final AbstractEpgSyncJob service;
    public final JobParameters params;
    public final SyncListener listener;

    public EpgUpdateTask(Context context, AbstractEpgSyncJob service, JobParameters params, SyncListener listener) {
        // Only the application context is kept, so the task holds no screen or service context
        // while it runs.
        this.context = context.getApplicationContext();
        this.service = service;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        EpgDataFetcher fetcher = AbstractEpgSyncJob.syncController;
        TunerChannelDataManager channelData = service.epgLoader;
        // If either is missing, the task ends with false, which onPostExecute reports as
        // sync_error.
        if (fetcher == null || channelData == null) {
            return false;
        }
        // A copy taken once, so indices and the size stay fixed for the loop.
        ArrayList<ChannelInfo> channels = new ArrayList<>(channelData.channelsById.values());
        int total = channels.size();
        // Every channel's programmes are read from the program database before the first merge
        // is queued: the fetcher empties that database once its queue of merges runs dry.
        ArrayList<EpgDataFetcher.UpdateRequest> requests = new ArrayList<>();
        for (int i = 0; i < total && !isCancelled(); i++) {
            ChannelInfo channel = channels.get(i);
            ArrayList<ProgramInfo> programs;
            try {
                programs = EpgDataFetcher.buildPrograms(channel);
            } catch (Exception e) {
                e.printStackTrace();
                // A channel that fails to build is skipped, so one bad channel doesn't stop the
                // rest.
                continue;
            }
            // Channels with no programs get no merge request.
            if (programs != null && !programs.isEmpty()) {
                requests.add(new EpgDataFetcher.UpdateRequest(channel, programs, null));
            }
            // Progress is reported every 50 channels and at the last one; with 120 channels, the
            // listener sees 50, 100 and 120.
            if (listener != null && ((i + 1) % 50 == 0 || i + 1 == total)) {
                listener.onProgress("EPG", i + 1, "Program Guides Updated", total);
            }
        }
        // A cancel before posting sends nothing, which leaves the provider untouched.
        if (isCancelled()) {
            return false;
        }
        for (EpgDataFetcher.UpdateRequest request : requests) {
            // Message 2 carries one channel's merge request; the handler takes these messages in
            // the order they are sent.
            fetcher.handler.obtainMessage(2, request).sendToTarget();
        }
        // Programs that have ended are removed once the merges queued above are done.
        fetcher.handler.obtainMessage(8, System.currentTimeMillis()).sendToTarget();
        // true means the work was posted, not that the merges have finished.
        return true;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // params is null when the task runs outside a job; the broadcast then carries no input id.
        String inputId = params != null ? params.getExtras().getString(EpgSyncJobService.BUNDLE_KEY_INPUT_ID) : null;
        if (Boolean.TRUE.equals(success)) {
            // The time is stored only on success, so a failed run keeps the previous timestamp.
            context.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE).edit()
                    .putLong(EpgSyncJobService.BUNDLE_KEY_SYNC_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
        Intent intent = new Intent(EpgSyncJobService.ACTION_SYNC_STATUS_CHANGED);
        intent.putExtra(EpgSyncJobService.BUNDLE_KEY_INPUT_ID, inputId);
        intent.putExtra("sync_status", Boolean.TRUE.equals(success) ? "sync_finished" : "sync_error");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (params != null) {
            // false asks for no retry, even after a failure.
            service.jobFinished(params, false);
        }
    }
}
