/*
 * Runs boot-time setup after TvLauncherHelper is ready, in a fixed order. It stops early when no
 * TV input is available or the intent is not ACTION_BOOT_COMPLETED. Otherwise it starts Startable
 * and lets BootCompletedReceiver.handleBootIntent decide whether to open the app. It then
 * schedules EPG sync, and DVR sync if enabled, when no jobs are pending. Last, it enables
 * TvActivity on first boot and starts the playback controller.
 */
package com.solrorio.tv.receiver;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmetix.media.tv.TvLauncherHelper;
import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tv.TvActivity;
import com.solrorio.tv.util.LaunchIntents;

import app.playlist.PrefsHelper;
import app.tv.playback.AppComponents;
import app.tv.playback.Startable;
import app.playback.PlaybackController;

import java.util.concurrent.TimeUnit;

/**
 * Holds the receiver's context and intent until the ready callback fires.
 */
public final class BootCompletedTask implements TvLauncherHelper.TvReadyCallback {
    private final Context context;
    private final Intent intent;

    BootCompletedTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onReady() {
        AppComponents appComponents = AppComponents.from(context.getApplicationContext());
        // Without a TV input, none of the scheduling, enabling or playback below runs.
        if (!appComponents.getTvInput().isAvailable()) {
            Log.wtf("BootCompletedReceiver", "Stopping because device does not have a TvInputManager");
            return;
        }
        // Confirm broadcast.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Only the boot-completed action continues; other actions delivered to the receiver
            // stop here.
            return;
        }

        Startable.startIfAware(context.getApplicationContext());

        BootCompletedReceiver.handleBootIntent(context, intent);

        // schedule sync
        Context applicationContext = context.getApplicationContext();
        TvLauncherHelper.init(applicationContext);
        JobScheduler jobScheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getAllPendingJobs lists only this app's jobs, so existing schedules are left as they are
        // and sync is scheduled only when none exist.
        if (jobScheduler.getAllPendingJobs().size() == 0) {
            SharedPreferences prefs =
                    applicationContext.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE);
            // The input id comes from the EPG sync preferences; null means no input is configured,
            // so nothing is scheduled.
            String inputId = prefs.getString(EpgSyncJobService.INPUT_ID_KEY, null);
            if (inputId != null) {
                // The interval is stored in hours; e.g. 6 hours becomes 21,600,000 ms.
                long syncPeriodMillis = TimeUnit.HOURS.toMillis(PrefsHelper.getSyncIntervalHours(applicationContext));
                // 172,800,000 ms is 48 hours, passed as the time-to-keep argument.
                long syncTimeToKeepMillis = 172800000L;
                EpgSyncJobService.schedulePeriodicSync(applicationContext, inputId,
                        new ComponentName(applicationContext, GalmetixTunerEpgService.class),
                        syncPeriodMillis,
                        syncTimeToKeepMillis);
                // DVR sync reuses the same input id and is scheduled only when its preference is
                // on.
                if (PrefsHelper.isDvrSyncEnabled(applicationContext)) {
                    DvrSyncService.scheduleSync(applicationContext, inputId,
                            new ComponentName(applicationContext, DvrSyncService.class));
                }
            }
        } else {
            SharedPreferences prefs =
                    applicationContext.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE);
            String inputId = prefs.getString(EpgSyncJobService.INPUT_ID_KEY, null);
        }

        // enable TvActivity on first boot
        Intent launchIntent = LaunchIntents.LAUNCH_INTENT;
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The default is true, so a fresh install with no stored flag counts as a first boot.
        if (preferences.getBoolean("pref_onbaording_is_first_boot", true)) {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ComponentName componentName = new ComponentName(context.getApplicationContext(),
                    TvActivity.class);
            // The enabled state is written only when it differs from ENABLED.
            if (pm.getComponentEnabledSetting(componentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            }

            // Clearing the flag makes later boots skip this block; apply writes asynchronously.
            preferences.edit().putBoolean("pref_onbaording_is_first_boot", false).apply();
        }

        // start playback
        PlaybackController playbackController =
                AppComponents.from(context.getApplicationContext()).getPlaybackController();
        // The controller may be null, and then playback is not started.
        if (playbackController != null) {
            playbackController.start();
        }
    }
}
