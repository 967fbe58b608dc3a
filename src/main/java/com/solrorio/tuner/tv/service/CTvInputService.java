/*
 * Runs the tuner's TV input service: it creates playback and recording sessions, and at creation
 * it starts the preference, install-time and guide-sync work. Each playback session is built from
 * the cached input for its id and added to the base class's shared sessions collection. onCreate
 * stores the application context in a static field, lifts StrictMode checks for its thread,
 * records the first install time once, and starts two worker threads. One thread reloads
 * preferences. The other reschedules the periodic EPG sync and requests a DVR sync when the last
 * sync is too old. ServiceStartTask is then handed to AsyncTask2.
 */
package com.solrorio.tuner.tv.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.StrictMode;

import com.galmetix.media.tv.TvInputService;
import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.sync.EpgSyncJobService;

import java.util.concurrent.TimeUnit;

import async.AsyncTask2;
import app.playback.RecordingSession;
import app.playback.ServiceStartTask;
import app.playback.TvInputSessionImpl;
import app.playlist.PrefsHelper;
import prefs.SettingsPrefs;
import app.recording.MediaStorageMonitor;
import tvinput.BaseTvInputService;

public class CTvInputService extends BaseTvInputService {
    /**
     * Set from getApplicationContext() in onCreate, so it stays null until the service has been
     * created.
     */
    public static Context appContext = null;
    public MediaStorageMonitor tunerState = null;

    @Override
    public final TvInputSessionImpl createSession(String inpId) {
            // The input details come from inputCache by id, and the new session joins the static
            // sessions collection so code iterating that collection can reach it.
            final TvInputSessionImpl session = new TvInputSessionImpl(this,
                    inputCache.getUnchecked(inpId));
            BaseTvInputService.sessions.add(session);
            return session;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // permitAll turns off StrictMode thread checks for the thread running onCreate, so the
        // preference reads and writes below are not reported as violations.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(tp);

        PrefsHelper.initialize(this);

        new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives this worker thread a Looper, so any Handler created by the
                // preference calls can attach to it.
                Looper.prepare();
                CTvInputService mParent = CTvInputService.this;
                // A failure in any of the three preference calls is printed and swallowed, so the
                // service keeps starting.
                try {
                    PrefsHelper.prepare(mParent);
                    PrefsHelper.load(mParent);
                    PrefsHelper.initialize(mParent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Store the original install time once.
        if (PrefsHelper.getOrigInstallTime(this) < 0) {
            // A stored install time below zero counts as not yet recorded, so the current
            // wall-clock milliseconds are written under orig_install_time only on that first pass.
            try {
                SharedPreferences.Editor editor = PrefsHelper.getPreferences(this).edit();
                editor.putLong("orig_install_time", System.currentTimeMillis());
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so onCreate does not block here.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            long time = PrefsHelper.getOrigInstallTime(this);
            long curTime = System.currentTimeMillis();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final CTvInputService mParent = CTvInputService.this;
                try {
                    int secs = PrefsHelper.getSyncAge(mParent);
                    int duration = PrefsHelper.getSyncPeriodHours(mParent);
                    int offset = 1;

                    boolean check = true;
                    //  Check "force_epg_sync" in settings
                    try {
                        final SharedPreferences sprefs = SettingsPrefs.getDefault(mParent);
                        // A missing force_epg_sync key reads as true, and if reading the settings
                        // throws, check keeps its initial true.
                        check = sprefs.getBoolean("force_epg_sync", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The integer division compares secs / 60 against the period plus offset: secs
                    // 600 gives 10, which exceeds 6 + 1 for a period of 6, so syncs are
                    // rescheduled; secs 400 gives 6, and nothing is scheduled.
                    if (check && secs > 60) {
                        if (secs / 60 > duration + offset) {
                            // Scheduled syncs are cancelled first, so the periodic schedule below
                            // is set up after the earlier ones are dropped.
                            EpgSyncJobService.cancelScheduledSyncs(mParent);
                            final String inputId = PrefsHelper.getInputId();
                            // The period is the configured hours converted to milliseconds; the
                            // last argument is 48 hours, which is 172,800,000 ms.
                            EpgSyncJobService.schedulePeriodicSync(
                                    mParent.getBaseContext(),
                                    inputId,
                                    new ComponentName(mParent,
                                            GalmetixTunerEpgService.class),
                                    TimeUnit.HOURS.toMillis(PrefsHelper.getSyncPeriodHours(
                                            mParent)), TimeUnit.HOURS.toMillis(48));

                            //  Also sync the DVR recording list
                            DvrSyncService.requestSync(
                            mParent.getBaseContext(), inputId, new ComponentName(mParent, DvrSyncService.class));
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the age check or the scheduling is printed, and service
                    // creation continues.
                    e.printStackTrace();
                }
            }
        }).start();

        // Nothing waits for the two threads, so this task can start before they finish.
        AsyncTask2.runAsync(new ServiceStartTask(this));
    }

    @Override
    public final TvInputService.SessionWrapper createRecordingSession(String inpId) {
        // Recording sessions are not added to the shared sessions collection.
        return new RecordingSession(this, inpId);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

}
