/*
 * Runs an Android scheduled job that refreshes channel lists and program guides for the stored
 * IPTV services. onStartJob chooses between two paths. One is a full channel scan: a
 * ChannelSyncTask is given this object as its SyncListener, and onComplete then runs
 * processServices. The other refreshes only the guides by calling processServices directly.
 * processServices queues one fetch request per due service on the shared EpgDataFetcher; once that
 * many progress callbacks arrive, loadEpgData waits for the channel data manager to finish loading
 * and then starts an EpgUpdateTask. The running tasks, the fetcher and the data manager live on
 * the HttpClientFactory singleton and in static fields, so every job instance and cancelSyncTasks
 * see the same objects.
 */
package com.solrorio.tuner.sync;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.activity.z;

import app.channelsync.ChannelSyncTask;
import app.channelsync.SyncListener;
import network.HttpClientFactory;
import app.prefs.AppPrefs;
import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.tvinput.TunerChannelDataManager;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.ProgramDatabase;
import com.solrorio.tuner.util.TunerUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subclasses only supply the AppPrefs source for channel scans; the sync flow itself is final.
 */
public abstract class AbstractEpgSyncJob extends EpgSyncJobService implements SyncListener {

    /**
     * Static, so progress and completion reach every registered observer whichever job instance is
     * running. Copy-on-write iteration lets observers add or remove themselves during a callback.
     */
    public static final CopyOnWriteArraySet<SyncListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Reassigned by processServices and by the fetch listener's onDataChanged, so it always holds
     * the list from the most recent load.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static IptvServiceLoader serviceStore;

    /**
     * Set by onStartJob from HttpClientFactory. cancelSyncTasks reads it without a null check, so
     * it must have been set first.
     */
    public static EpgDataFetcher syncController;
    /**
     * Always -1. It is passed unchanged to both ChannelSyncTask and EpgUpdateTask.
     */
    public final long jobId = -1;
    public final PlaylistCache storage = PlaylistCache.getInstance();
    public ArrayList<IptvService> activeServices;
    public JobParameters jobParams;
    public TunerChannelDataManager epgLoader;

    public AbstractEpgSyncJob() {
    }

    /**
     * Static, so it can stop a sync from outside a job instance. Both task references are cleared
     * afterwards, which lets the null checks in startSyncTask and onStartJob start fresh tasks
     * later.
     */
    public static void cancelSyncTasks() {
        HttpClientFactory client = HttpClientFactory.getInstance();
        if (client.channelSyncTask != null) {
            client.channelSyncTask.getStatus();
            AsyncTask.Status status = AsyncTask.Status.PENDING;
            client = HttpClientFactory.getInstance();
            client.channelSyncTask.getStatus();
            status = AsyncTask.Status.RUNNING;
            client = HttpClientFactory.getInstance();
            client.channelSyncTask.getStatus();
            status = AsyncTask.Status.FINISHED;
            client = HttpClientFactory.getInstance();
            client.channelSyncTask.cancel(true);
        }

        client = HttpClientFactory.getInstance();
        if (client.epgSyncTask != null) {
            client.epgSyncTask.getStatus();
            AsyncTask.Status status = AsyncTask.Status.PENDING;
            client = HttpClientFactory.getInstance();
            client.epgSyncTask.getStatus();
            status = AsyncTask.Status.RUNNING;
            client = HttpClientFactory.getInstance();
            client.epgSyncTask.getStatus();
            status = AsyncTask.Status.FINISHED;
            client = HttpClientFactory.getInstance();
            client.epgSyncTask.cancel(true);
        }

        // Dropping all queued handler messages discards FetchRequests not yet processed. Removing
        // the listeners stops earlier processServices runs from reacting to late callbacks.
        EpgDataFetcher controller = syncController;
        controller.handler.removeCallbacksAndMessages(null);
        CopyOnWriteArraySet<EpgDataFetcher.FetchListener> fetchListeners = controller.listeners;
        for (EpgDataFetcher.FetchListener listener : fetchListeners) {
            if (listener != null) {
                fetchListeners.remove(listener);
            }
        }
        HttpClientFactory.getInstance().channelSyncTask = null;
        HttpClientFactory.getInstance().epgSyncTask = null;
    }

    /**
     * Reloads the services, clears cached data for those named "Deleted", and picks the active
     * ones whose guide is due. It then queues one fetch per due service and registers a listener
     * that starts the guide update once all of them report back.
     */
    public final void processServices() {
        PlaylistCache cache = this.storage;
        services = new ArrayList<>();
        activeServices = new ArrayList<>();
        serviceStore = new IptvServiceLoader(this.getApplicationContext());
        services = serviceStore.loadServices();
        activeServices = new ArrayList<>();
        int i;
        if (services.size() > 0) {
            for (i = 0; i < services.size(); ++i) {
                // A type-0 service named "Deleted" has its playlist URL and all four EPG URLs
                // cleared from the cache. Each URL has its own try, so one failure does not keep
                // the others from being cleared.
                if (services.get(i).getServiceType() == 0 && ((IptvService) services.get(i)).getServiceName().equals("Deleted")) {
                    try {
                        if (services.get(i).getPlaylistUrl() != null) {
                            cache = this.storage;
                            Context context = this.getApplicationContext();
                            String url = services.get(i).getPlaylistUrl();
                            cache.clearEntries(context, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (services.get(i).getEPG1() != null) {
                            cache = this.storage;
                            Context context = this.getApplicationContext();
                            String url = services.get(i).getEPG1();
                            cache.clearEntries(context, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (services.get(i).getEPG2() != null) {
                            cache = this.storage;
                            Context context = this.getApplicationContext();
                            String url = services.get(i).getEPG2();
                            cache.clearEntries(context, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (services.get(i).getEPG3() != null) {
                            cache = this.storage;
                            Context context = this.getApplicationContext();
                            String url = services.get(i).getEPG3();
                            cache.clearEntries(context, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (services.get(i).getEPG4() != null) {
                            cache = this.storage;
                            Context context = this.getApplicationContext();
                            String url = services.get(i).getEPG4();
                            cache.clearEntries(context, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A service whose timestamp is 2 is caught by the first branch even though 2
                    // is greater than 0. Both 2 and -1 therefore qualify whatever their age, while
                    // real timestamps qualify only when TunerUtils.toRoundedMinutes of the elapsed
                    // time exceeds 16.
                    long lastUpdate = services.get(i).getServiceEpgLastUpdate();
                    services.get(i).getServiceOrderNo();
                    // Active services that are new, marked for refresh, or whose guide is outdated
                    if (lastUpdate == 2L && services.get(i).isActive()) {
                        activeServices.add(services.get(i));
                    } else if (lastUpdate == -1L && services.get(i).isActive()) {
                        activeServices.add(services.get(i));
                    } else if (lastUpdate > 0L && services.get(i).isActive() && TunerUtils.toRoundedMinutes(System.currentTimeMillis() - lastUpdate) > 16) {
                        activeServices.add(services.get(i));
                    }
                }
            }
        }

        // Uses the same rule as onStartJob: an explicit scan request, or a channel scan age above
        // 5, counts as forced.
        boolean force = this.jobParams.getExtras().getBoolean(EpgSyncJobService.DOSCAN_CHANNELS_KEY);
        if (!force && PrefsHelper.getChannelScanAge(this) > 5) {
            force = true;
        }

        int index;
        if (activeServices.size() > 0) {
            for (index = 0; index < activeServices.size(); ++index) {
                IptvService service = activeServices.get(index);
                // Without a forced scan, each service's active groups are saved as one
                // comma-joined string, for example ["News","Sports"] becomes "News,Sports," with a
                // trailing comma. A null group list saves nothing.
                if (!force) {
                    StringBuilder builder = new StringBuilder();
                    if (service.getActiveGroups() != null) {
                        int groupCount = service.getActiveGroups().size();

                        for (int j = 0; j < groupCount; ++j) {
                            builder.append(service.getActiveGroups().get(j));
                            builder.append(",");
                        }

                        String groups = builder.toString();
                        PrefsHelper.saveActiveGroups(this, service.getServiceName(), groups);
                    }
                }

                // Message what=1 carries the service's position in activeServices. The fetcher
                // reports that position back in onSyncProgress, where it is used to look up the
                // service name.
                syncController.handler.obtainMessage(1, new EpgDataFetcher.FetchRequest(index, service)).sendToTarget();
            }
        }

        // Final so the anonymous listener can append to it. Its size is the number of progress
        // callbacks received, not the number of distinct services.
        final ArrayList<Long> toComplete = new ArrayList<>();

        if (activeServices.size() > 0) {
            try {
                // Sends an initial 0-of-N report so observers learn the total before any fetch
                // finishes.
                onProgress("", 0, "Program Guides Processed...", activeServices.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final EpgDataFetcher controller = syncController;

        // This listener is added on every run and is only removed by cancelSyncTasks.
        controller.listeners.add(new EpgDataFetcher.FetchListener() {
            @Override
            public void onSyncStarted() {

            }

            // completedCount is treated as an index into activeServices. Three due services give
            // reports 1, 2 and 3 of 3, and the third one triggers loadEpgData.
            @Override
            public void onSyncProgress(long completedCount) {
                toComplete.add(completedCount);

                try {
                    onProgress(activeServices.get((int) completedCount).getServiceName(), toComplete.size(), "Program Guides Processed...", activeServices.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (toComplete.size() == activeServices.size()) {

                        jobParams.getExtras().getBoolean(EpgSyncJobService.DOSCAN_CHANNELS_KEY);
                        loadEpgData();
                        loadEpgData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Empties the programs table and resets its SQLite autoincrement counter so new rows
            // are numbered from 1 again. VACUUM then reclaims the freed space.
            @Override
            public void onDataChanged() {
                try {
                    ProgramDatabase database = ProgramDatabase.getInstance(AbstractEpgSyncJob.this);
                    SQLiteDatabase writableDatabase = database.getWritableDatabase();
                    writableDatabase.execSQL("DELETE FROM programs;");
                    writableDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'programs';");
                    writableDatabase.execSQL("VACUUM;");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every stored service, not just the active ones, is stamped with the current time
                // and saved. This keeps them out of the age check in the next processServices run.
                serviceStore = new IptvServiceLoader(AbstractEpgSyncJob.this);
                services = serviceStore.loadServices();
                if (services.size() > 0) {
                    for (int k = 0; k < services.size(); ++k) {
                        services.get(k).setServiceEpgLastUpdate(System.currentTimeMillis());
                    }
                }

                serviceStore.saveServices(services);
            }

            @Override
            public void onSyncDone() {

            }
        });
    }

    /**
     * Defers startSyncTask until the shared TunerChannelDataManager reports it is loaded, or
     * starts it at once when it already is.
     */
    public final void loadEpgData() {
        if (!this.epgLoader.loaded) {
            this.epgLoader.listeners.add(new TunerChannelDataManager.OnLoadFinishedListener() {
                @Override
                public final void onLoadFinished() {
                    // The listener removes itself on its first call, so each deferred request
                    // starts at most one task.
                    AbstractEpgSyncJob.this.epgLoader.listeners.remove(this);
                    AbstractEpgSyncJob job = AbstractEpgSyncJob.this;
                    Context context = AbstractEpgSyncJob.this.getApplicationContext();
                    JobParameters parameters = AbstractEpgSyncJob.this.jobParams;
                    long id = AbstractEpgSyncJob.this.jobId;
                    job.startSyncTask(context, job, parameters, id, job);
                }
            });
        } else {
            AbstractEpgSyncJob job = this;
            Context context = this.getApplicationContext();
            JobParameters parameters = this.jobParams;
            long id = this.jobId;
            this.startSyncTask(context, job, parameters, id, job);
        }
    }

    /**
     * Passes each progress update on to all non-null registered observers.
     */
    @Override
    public final void onProgress(String serviceName, int progress, String indicator, int total) {
        Iterator<SyncListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener listener = iterator.next();
            if (listener != null) {
                listener.onProgress(serviceName, progress, indicator, total);
            }
        }
    }

    /**
     * Also serves as this job's own SyncListener completion callback. It notifies observers,
     * records the scan time, and then moves on to the guide refresh.
     */
    @Override
    public final void onComplete() {
        Iterator<SyncListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            SyncListener statusListener = iterator.next();
            if (statusListener != null) {
                statusListener.onComplete();
            }
        }

        // Stores the time under "channel_scan_time" in PrefsHelper's preferences; a failure is
        // only logged and does not stop the guide refresh.
        try {
            SharedPreferences.Editor editor = PrefsHelper.getPreferences(this).edit();
            long now = System.currentTimeMillis();
            editor.putLong("channel_scan_time", now);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.processServices();
    }

    /**
     * The same job is passed both as the service and as the listener. A new EpgUpdateTask is
     * created only when none exists or the previous one has FINISHED; a PENDING or RUNNING task is
     * left alone and no second one starts.
     */
    public final void startSyncTask(Context context, AbstractEpgSyncJob service, JobParameters parameters, long jobId, AbstractEpgSyncJob onChannelsSyncListener) {
        z.p(epgLoader.loaded);
        boolean canTask = false;
        if (HttpClientFactory.getInstance().epgSyncTask == null || HttpClientFactory.getInstance().epgSyncTask != null && HttpClientFactory.getInstance().epgSyncTask.getStatus() == AsyncTask.Status.FINISHED || HttpClientFactory.getInstance().epgSyncTask == null) {
            canTask = true;
        } else {
            HttpClientFactory.getInstance().epgSyncTask.getStatus().toString();
        }

        if (canTask) {
            HttpClientFactory.getInstance().epgSyncTask = new EpgUpdateTask(context, service, parameters, onChannelsSyncListener);
            HttpClientFactory.getInstance().epgSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Returning true tells JobScheduler that work goes on in background tasks. Returning false
     * means nothing is due and the job ends at once.
     */
    @Override
    public final boolean onStartJob(JobParameters params) {
        HttpClientFactory client = HttpClientFactory.getInstance();
        Context applicationContext = this.getApplicationContext();
        // The channel data manager and the fetcher are created only once and then kept on
        // HttpClientFactory, so later jobs and cancelSyncTasks reuse the same objects.
        if (client.channelDataManager == null) {
            String source = PrefsHelper.getChannelSource();
            client.channelDataManager = new TunerChannelDataManager(applicationContext, source);
        }
        this.epgLoader = client.channelDataManager;
        client = HttpClientFactory.getInstance();
        applicationContext = this.getApplicationContext();
        if (client.epgDataFetcher == null) {
            PrefsHelper.getChannelSource();
            client.epgDataFetcher = new EpgDataFetcher(applicationContext);
        }
        syncController = client.epgDataFetcher;
        params.getExtras().getString(EpgSyncJobService.INPUT_ID_KEY);
        this.jobParams = params;
        boolean forceScan = this.jobParams.getExtras().getBoolean(EpgSyncJobService.DOSCAN_CHANNELS_KEY);
        // The full channel scan runs when forced or when the scan age is above 5. Otherwise guides
        // are refreshed only when the EPG update age is above 16 and at least one service is due.
        if (!(forceScan || PrefsHelper.getChannelScanAge(this) > 5)) {
            if (PrefsHelper.getEpgUpdateAge(this) > 16) {
                this.processServices();
                if (this.activeServices.size() > 0) {
                    return true;
                }
            }
            return false;
        } else {
            Context context = this.getApplicationContext();
            JobParameters parameters = this.jobParams;
            long id = this.jobId;
            AppPrefs source = this.createEpgSource();
            boolean canTask = false;
            ChannelSyncTask tk = HttpClientFactory.getInstance().channelSyncTask;
            // The same rule as startSyncTask applies: a new ChannelSyncTask starts only when there
            // is none or the previous one has FINISHED.
            if (tk == null || tk != null && tk.getStatus() == AsyncTask.Status.FINISHED || tk == null) {
                canTask = true;
            } else {
                tk.getStatus().toString();
            }

            if (canTask) {
                HttpClientFactory.getInstance().channelSyncTask = new ChannelSyncTask(context, parameters, id, source, this);
                HttpClientFactory.getInstance().channelSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        return true;
    }

    /**
     * Returning false asks JobScheduler not to reschedule the work when it stops the job.
     */
    @Override
    public final boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public final void onDestroy() {
    }

    /**
     * Supplies the AppPrefs that onStartJob passes to ChannelSyncTask as the channel source.
     */
    public abstract AppPrefs createEpgSource();
}
