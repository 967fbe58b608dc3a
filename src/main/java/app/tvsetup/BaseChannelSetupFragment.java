/*
 * Drives a Leanback guided-step screen that shows channel and EPG sync progress for one TV input
 * and schedules the syncs. onCreate reads the input id. onStart registers this fragment with the
 * sync job, parser, importer and a local broadcast receiver, starts an immediate sync plus a DVR
 * sync, and saves the input id to preferences; onStop undoes those registrations, so the two must
 * stay paired. Progress callbacks edit the rows built in onCreateActions, found by id, and post a
 * row redraw to the UI thread.
 */
package app.tvsetup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.channelsync.SyncListener;
import app.channelsync.SyncStatusReceiver;

import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.sync.EpgDataFetcher;
import com.solrorio.tuner.sync.AbstractEpgSyncJob;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.EpgParser;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.playlist.PrefsHelper;

import tvsetup.SetupGuidanceStylist;

/**
 * Subclasses supply prepareSync, which runs right before both the immediate sync in onStart and
 * the periodic sync in onFinished are scheduled.
 */
public abstract class BaseChannelSetupFragment<J extends EpgSyncJobService> extends GuidedStepSupportFragment
        implements EpgParser.ProgressListener, SyncStatusReceiver.SyncStatusCallback, SyncListener, ChannelImporter.ProgressListener
{
    /**
     * Created in onCreateGuidanceStylist; onStart and onScanned dereference it and its progressBar
     * and channelAdapter, so the stylist must be built before either runs.
     */
    public SetupGuidanceStylist presenter;
    /**
     * Read from PrefsHelper in onCreate and passed as the input id to every sync schedule and to
     * the status receiver.
     */
    public String tunerId;
    /**
     * Replaced with a new receiver, built for tunerId, on each onStart and unregistered in onStop.
     */
    public SyncStatusReceiver syncReceiver;

    /**
     * Obtains the playlist cache singleton once, when the class first loads, before any instance
     * runs.
     */
    static
    {
        PlaylistCache.getInstance();
    }

    public BaseChannelSetupFragment()
    {
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
    {
        return new GuidanceStylist.Guidance(getString(R.string.tif_channel_setup_title), getString(R.string.tif_channel_setup_description), null, null);
    }

    @Override
    public final GuidanceStylist onCreateGuidanceStylist()
    {
        presenter = new SetupGuidanceStylist();
        return presenter;
    }

    /**
     * Action -6 detaches the channel importer listener and closes the activity. Action -5 sets
     * result 0 before calling finishGuidedStepSupportFragments(). Action 193 runs the finish flow.
     * Any other id does nothing.
     */
    @Override
    public final void onGuidedActionClicked(GuidedAction action)
    {
        final long id = action.getId();
        if (id == -6L)
        {
            EpgDataFetcher fetchManager = AbstractEpgSyncJob.syncController;
            EpgParser parser = EpgParser.instance;
            // Cleared so the importer no longer calls back into this fragment once the activity
            // closes.
            ChannelImporter.progressListener = null;

            getActivity().finish();
        } else if (id == -5L)
        {
            // Result code 0 is Activity.RESULT_CANCELED.
            getActivity().setResult(0);
            finishGuidedStepSupportFragments();
        } else if (id == 193L)
        {
            // Reached only after the CHANNELS progress callback makes row 193 enabled and
            // focusable, because onCreateActions builds it non-focusable.
            onFinished();
        } else
        {
            String ab = action.toString();
        }
    }

    @Override
    public int onProvideTheme()
    {
        return R.style.TifSetup;
    }

    /**
     * Hook run right before each sync is scheduled, in onStart and again in onFinished.
     */
    public abstract void prepareSync();

    @Override
    public void onScanned(String s1, String s2)
    {
        // A row is added only when the stylist has a channel adapter and both strings are
        // non-null; e.g. onScanned("News", "7") appends the pair ("News", "7") and refreshes the
        // list.
        if (presenter.channelAdapter != null)
        {
            if (s1 != null && s2 != null)
            {
                String k = s1.toString();
                String p = s2.toString();
                Pair<String, String> pair = Pair.create(k, p);
                presenter.channelAdapter.channels.add(pair);
                presenter.channelAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public final void onComplete()
    {
    }

    public final void onSyncCanceled()
    {
    }

    @Override
    public void onError(int i)
    {
        String s;
        // Codes 1, 3 and 4 have their own messages; every other code, such as 0 or 2, falls back
        // to the unknown-error text.
        switch (i)
        {
            case 1:
                s = getString(R.string.tif_channel_scan_canceled);
                break;
            case 4:
                s = getString(R.string.tif_channel_error_no_channels);
                break;
            case 3:
                s = getString(R.string.tif_channel_error_no_programs);
                break;
            default:
                s = getString(R.string.tif_channel_error_unknown);
                break;
        }

        Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinished()
    {
        // The finish row uses id -6, so clicking it takes the close branch of
        // onGuidedActionClicked.
        final ArrayList<GuidedAction> actions = new ArrayList<>(1);
        GuidedAction.Builder builder;

        builder = new GuidedAction.Builder(getContext());
        builder.id(-6L);
        builder.title(R.string.lb_guidedaction_finish_title);

        actions.add(builder.build());

        // Update UI
        setActions(actions);
        // Start scheduled sync
        EpgSyncJobService.cancelScheduledSyncs(getActivity().getBaseContext());
        PrefsHelper.loadSettings(getActivity());

        Context context = getActivity().getBaseContext();
        String inputId = tunerId;
        prepareSync();
        // The interval setting is in hours; e.g. a value of 6 becomes 6 × 3,600,000 = 21,600,000
        // ms for the periodic job.
        final long start = PrefsHelper.getSyncIntervalHours(getActivity());
        long interval = TimeUnit.HOURS.toMillis(start);
        // The last argument is a fixed 14-day span, 1,209,600,000 ms, and the job runs the
        // GalmetixTunerEpgService component for this input.
        EpgSyncJobService.schedulePeriodicSync(context, inputId, new ComponentName(getActivity().getBaseContext(), GalmetixTunerEpgService.class), interval, TimeUnit.DAYS.toMillis(14L));
        // DVR sync uses the application context and the DvrSyncService component for the same
        // input id.
        DvrSyncService.scheduleSync(getActivity().getApplicationContext(), tunerId, new ComponentName(getActivity().getApplicationContext(), DvrSyncService.class));

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Progress is shown as indeterminate; the call is skipped when the stylist has no bar.
        if (presenter.progressBar != null)
        {
            presenter.progressBar.setIndeterminate(true);
        }

        // During starting step, detecting channels should start. So set receiver for getting scan status
        final String tunerId = this.tunerId;
        syncReceiver = new SyncStatusReceiver(tunerId, this);
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(syncReceiver, new IntentFilter(EpgSyncJobService.ACTION_SYNC_STATUS_CHANGED));

        // onStop removes the first two registrations and clears the third, so a stopped fragment
        // gets no callbacks from these sources.
        AbstractEpgSyncJob.listeners.add(this);
        EpgParser.listeners.add(this);
        ChannelImporter.progressListener = this;

        try
        {
            // Row 193 sits at index 1 from onCreateActions, so the > 0 test passes;
            // findActionPositionById returns -1 when the id is absent. Any exception, for example
            // from a detached activity, is swallowed so the sync below still starts.
            int i = findActionPositionById(193L);
            if (i > 0)
            {
                GuidedAction action = getActions().get(i);

                action.setTitle(getString(R.string.tif_channel_setup_download_m3u));

                getActivity().runOnUiThread(new StatusRefreshTask(this, i));
            }
        } catch (final Exception ignore)
        {
        }

        final FragmentActivity activity = getActivity();
        // Any scheduled sync is cancelled before the immediate one is requested.
        EpgSyncJobService.cancelScheduledSyncs(activity.getApplicationContext());
        Context startSyncContext = activity.getApplicationContext();
        Context startSyncActivity = activity.getApplicationContext();
        prepareSync();

        EpgSyncJobService.scheduleImmediateSync(startSyncContext, tunerId, true,
                new ComponentName(startSyncActivity, GalmetixTunerEpgService.class));


        final Context context1 = activity.getBaseContext();
        DvrSyncService.scheduleSync(context1, this.tunerId, new ComponentName(getActivity(), DvrSyncService.class));

        // The input id is written under INPUT_ID_KEY on every start; apply commits it to disk
        // asynchronously.
        SharedPreferences epgSyncPref = activity.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = epgSyncPref.edit();
        editor.putString(EpgSyncJobService.INPUT_ID_KEY, this.tunerId);
        editor.apply();

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // unregisterReceiver uses the receiver stored by onStart, so each onStop must follow a
        // matching onStart.
        EpgDataFetcher fetchManager = AbstractEpgSyncJob.syncController;
        EpgParser parser = EpgParser.instance;
        ChannelImporter.progressListener = null;
        AbstractEpgSyncJob.listeners.remove(this);
        EpgParser.listeners.remove(this);
        LocalBroadcastManager.getInstance(getActivity()).

                unregisterReceiver(syncReceiver);

    }

    @Override
    public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
    {

        // Four rows are built in a fixed order: 1910101 at index 0 for overall status, 193 at
        // index 1 for the channel step, 192 at index 2 for the EPG step and 194 at index 3.
        // Progress callbacks find rows by these ids.
        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
        builder.id(1910101L);
        builder.title(R.string.setting_up_channels);
        builder.multilineDescription(true);
        builder.focusable(false);
        builder.infoOnly(true);
        actions.add(builder.build());
        builder = new GuidedAction.Builder(getActivity());
        // Unlike the other three rows this one is not info-only, so it can take a click once it is
        // made focusable.
        builder.id(193L);
        builder.title("");
        builder.multilineDescription(true);
        builder.focusable(false);
        actions.add(builder.build());

        builder = new GuidedAction.Builder(getActivity());
        builder.id(192L);
        builder.title("");
        builder.infoOnly(true);
        builder.focusable(false);
        actions.add(builder.build());

        builder = new GuidedAction.Builder(getActivity());
        builder.id(194L);
        builder.title("");
        builder.infoOnly(true);
        builder.focusable(false);
        actions.add(builder.build());


    }

    @Override
    public final void onProgress(String s0, int i, String s1, int i0)
    {
        // s0 picks the phase: CHANNELLOAD updates the channel row text, CHANNELS marks channels
        // done and moves on to the EPG row, and any other value updates the status row with a
        // count.
        if (s0.equals("CHANNELLOAD"))
        {
            try
            {
                int i4 = findActionPositionById(193L);
                if (i4 > 0)
                {
                    GuidedAction action = (GuidedAction) getActions().get(i4);
                    // The row model is changed here, and the redraw is posted to the UI thread.
                    action.setDescription(s1);
                    Activity a = getActivity();
                    ChannelLoadTask runnable = new ChannelLoadTask(this, i4);
                    a.runOnUiThread(runnable);
                }
            } catch (final Exception ignore)
            {
            }
        } else if (s0.equals("CHANNELS"))
        {
            try
            {
                int i6 = findActionPositionById(193L);
                if (i6 > 0)
                {
                    GuidedAction action0 = (GuidedAction) getActions().get(i6);
                    action0.setTitle("Channels Processed");
                    // Enabling and focusing row 193 lets the user press it, which runs onFinished
                    // while the sync carries on.
                    action0.setDescription(s1 + "\nContinue and Sync will complete in background");
                    action0.setEnabled(true);
                    action0.setFocusable(true);

                    getActivity().runOnUiThread(new ChannelsDoneTask(this, i6));
                }
            } catch (final Exception ignore)
            {
            }

            try
            {
                int i7 = findActionPositionById(192L);
                if (i7 > 0)
                {
                    GuidedAction action1 = (GuidedAction) getActions().get(i7);
                    action1.setTitle(getString(R.string.tif_channel_setup_download_epg));
                    Activity a = getActivity();
                    EpgDownloadTask runnable0 = new EpgDownloadTask(this, i7);
                    a.runOnUiThread(runnable0);
                }
            } catch (final Exception ignore)
            {
            }
        } else
        {
            try
            {
                int i8 = findActionPositionById(1910101L);
                // The status row is at index 0, so this check is > -1 rather than > 0.
                if (i8 > -1)
                {
                    GuidedAction action2 = (GuidedAction) getActions().get(i8);
                    // e.g. s1 = "Parsing", i = 3 and i0 = 10 give the description "Parsing\n3 of
                    // 10".
                    action2.setDescription(s1 + "\n" + i + " of " + i0);
                    Activity a = getActivity();
                    ProgressUpdateTask runnable1 = new ProgressUpdateTask(this, i8);
                    a.runOnUiThread(runnable1);
                }
            } catch (final Exception ignore)
            {
            }
        }
    }

    @Override
    public final void onProgress(int i, int i0)
    {
        try
        {
            int i1 = findActionPositionById(192L);
            if (i1 > 0)
            {
                GuidedAction action = (GuidedAction) getActions().get(i1);
                action.setTitle(this.getString(R.string.tif_channel_setup_processing_epg));
                String s = this.getString(R.string.tif_channel_setup_analyze_epg, Integer.valueOf(i), Integer.valueOf(i0));
                action.setDescription(s);
                FragmentActivity a = this.getActivity();

                Runnable anon = new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            BaseChannelSetupFragment.this.notifyActionChanged(i1);
                        } catch (final Exception ignore) {
                        }
                    }
                };
                a.runOnUiThread((Runnable) anon);
            }
        } catch (final Exception ignore)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read here so tunerId is set before onStart passes it to the receiver and the sync
        // schedules.
        tunerId = PrefsHelper.getInputId();

    }
}
