/*
 * Builds the root settings screen of a Leanback guided-step flow and reacts to clicks on it.
 * onCreateActions reads stored values from three stores (the private "ui_settings" preferences,
 * SettingsPrefs and PrefsHelper) and turns them into checkbox, navigation and command rows.
 * onGuidedActionClicked then writes a toggled value back under the same key in the same store,
 * pushes a child step, or starts background work, while onSubGuidedActionClicked saves the chosen
 * EPG frequency and reschedules the periodic sync. The click handlers depend on the static
 * toastHelper and on the epgFreqOptions and epgSyncAction fields, all of which onCreateActions
 * fills first.
 */
package app.playlist;

import android.os.Bundle;
import java.util.List;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tv.R;
import com.solrorio.tv.common.AppSettings;

import network.HttpClientFactory;
import com.solrorio.tuner.util.IptvServiceLoader;
import prefs.SettingsPrefs;
import app.preview.PreviewChannelHelper;
import tvcontract.ChannelUriHelper;
import app.wellafen.TvDeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Action ids are bare numeric constants shared between onCreateActions and the switch in
 * onGuidedActionClicked, so an id changed in one place must be changed in the other or the click
 * does nothing.
 */
public class SetupRootFragment extends GuidedStepSupportFragment {
    /**
     * Singleton taken from PlaylistCache.getInstance() when the class loads; case 118 clears the
     * cache through the static PlaylistCache.clearCache call rather than through this instance.
     */
    public static final PlaylistCache cacheManager = PlaylistCache.getInstance();
    /**
     * Private "ui_settings" store opened in onCreateActions; only the force TV mode flag lives
     * here, so case 125 needs onCreateActions to have run first or this is still null.
     */
    public SharedPreferences prefs;
    /**
     * Snapshot of pref_key_force_tv_mode taken when the rows are built; case 125 writes the
     * preference but leaves this field as it was.
     */
    public boolean forceTvMode=false;
    /**
     * -1 means no frequency option is selected. onCreateActions recomputes this value every time it runs.
     */
    public static int epgFreqIndex = -1;
    /**
     * Static, so every instance shares one helper; each onCreateActions replaces it with one bound
     * to the current activity.
     */
    public static ToastHelper toastHelper;
    /**
     * Frequency row built in onCreateActions, kept here so a sub-action click can rewrite its
     * description in place.
     */
    public GuidedAction epgSyncAction;

    /**
     * Same array as PrefsHelper.EPG_FREQUENCIES; its indexes double as the ids of the frequency
     * sub-actions, which is how onSubGuidedActionClicked maps a click back to a value.
     */
    public String[] epgFreqOptions;

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        requireActivity().getSupportFragmentManager();

        switch ((int)action.getId()) {
            case 125:
                // Stored in the ui_settings store, the same one onCreateActions reads into
                // forceTvMode on the next build.
                prefs.edit().putBoolean("pref_key_force_tv_mode", action.isChecked()).apply();
                break;

            case 6: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                // A failure to open or edit the store is printed and ignored; the checkbox stays
                // toggled on screen even when nothing was saved. Every toggle case below uses this
                // same guard.
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("audio_passthrough_decodeder_enabled", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 15: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    // This key is written through PrefsHelper.getPrefs, not SettingsPrefs, and onCreateActions
                    // reads it from the same store. Cases 9, 12 and 212 follow the same pattern.
                    SharedPreferences.Editor editor = PrefsHelper.getPrefs(activity).edit();
                    editor.putBoolean("ffmpeg_audio_enabled", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 16: // Trigger EPG Sync
                // This row is only enabled once epgReadyCount exceeds 16, so this case can only
                // run after that point. It uses the static toastHelper, which onCreateActions
                // sets.
                TvUtils.triggerEpgSync(getActivity());
                toastHelper.showToast(getActivity().getResources().getString(R.string.sync_channels), getActivity().getResources().getString(R.string.notice));
                break;
            case 14: // Delete all channels
                // A new task is made per click because an AsyncTask instance can be executed only
                // once.
                ClearChannelsTask clearchannels = new ClearChannelsTask(getActivity());
                clearchannels.execute();
                break;
            case 8: // Player activity
            	// Stored as an int, 1 when checked and 0 when not.
            	AppSettings.setPlayerActivity(action.isChecked() ? 1 : 0, getActivity());
                break;
            case 20: {
                GuidedStepSupportFragment fragment = new EpgSettingsFragment();
                // add pushes the child step onto the activity's back stack, so Back returns to
                // this screen with the rows it already has.
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), fragment);
                break;
            }

            case 118: // Clear app cache
                PlaylistCache.clearCache(getActivity());
                break;
            
            case 112: { // Set User Agent
                FragmentActivity activity = getActivity();
                // The row was built with descriptionEditable, so the text the user typed ends up
                // in the description and is read from there.
                String userAgent = action.getDescription().toString();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putString("user_agent", userAgent);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 19: // EPG Frequency Options
                // Clicking the parent row only expands its sub-actions; the choice itself is
                // handled in onSubGuidedActionClicked.
                break;

            case 18: { // Channel Logo Options
                GuidedStepSupportFragment fragment = new ChannelLogoFragment();
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), fragment);
                break;
            }

            case 26: { // enable or disable channel previews
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("EnableChannelPreview", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 117: // Home integration groups
                // The flag is saved first; switching on starts a data sync, switching off runs
                // CopyAssetsTask, which removes group channels on a background thread.
                PrefsHelper.setGroupsIntegrationEnabled(getActivity(), action.isChecked());

                if (action.isChecked()) {
                    com.solrorio.tuner.sync.SynchronizeDataJobService.startSync(getActivity(), null);
                    IptvServiceLoader loader = new IptvServiceLoader(getActivity());
                    ArrayList<IptvService> channelsG = loader.load();
                    if (channelsG.size() > 0) {
                        for (int i = 0; i < channelsG.size(); i++) {
                            IptvService service = channelsG.get(i);
                            service.getActiveGroups().size();
                        }
                    }
                } else {
                    // The task runs in the background, so this click returns before the group
                    // channels are gone.
                    CopyAssetsTask task2 = new CopyAssetsTask(getActivity());
                    task2.execute();
                }
                break;

            case 29: { // streamerrors
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("streamerrors", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 216: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("dvr_enabled", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 25: { // Advanced settings
                GuidedStepSupportFragment fragment = new AdvancedOptionsFragment();
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), fragment);
                break;
            }

            case 9: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = PrefsHelper.getPrefs(activity).edit();
                    editor.putBoolean("shieldworkaround", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 10: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("videotunneledplayback", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            	break;
            }

            case 11: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
                    editor.putBoolean("timeshift_use_ext_storage", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 12: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = PrefsHelper.getPrefs(activity).edit();
                    editor.putBoolean("exo1", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 212: {
                FragmentActivity activity = getActivity();
                boolean checked = action.isChecked();
                try {
                    SharedPreferences.Editor editor = PrefsHelper.getPrefs(activity).edit();
                    editor.putBoolean("exo2", checked);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            	break;
            }

            case 115:// Home Integration
                PrefsHelper.setHomeIntegrationEnabled(getActivity(), action.isChecked());
                // Switching it on publishes the preview channels
                if (action.isChecked()) com.solrorio.tuner.sync.SynchronizeDataJobService.startSync(getActivity(), null);

                if (!action.isChecked()) {
                    // Turning home integration off also clears the groups flag, so the recomputed
                    // check state of row 117 comes out false.
                    PrefsHelper.setGroupsIntegrationEnabled(getActivity(), action.isChecked());
                    // Row 117 exists whenever row 115 does, because onCreateActions adds both only
                    // inside the same TV-device branch.
                    GuidedAction action2 = findActionById(117);
                    action2.setChecked(PrefsHelper.isHomeIntegrationEnabled(getActivity()) && PrefsHelper.isGroupsIntegrationEnabled(getActivity()));

                    try {
                        // Remove Channel List Groups
                        String recText = getActivity().getResources().getString(R.string.homelist_name_recommended);
                        // The two preview rows are removed by their localized names from
                        // resources; any failure here is printed and the rest of the case still
                        // runs.
                        PreviewChannelHelper.removeByName(getActivity(), recText);
                        String favText = getActivity().getResources().getString(R.string.homelist_name_favorites);
                        PreviewChannelHelper.removeByName(getActivity(), favText);

                        CopyAssetsTask task = new CopyAssetsTask(getActivity());
                        task.execute();

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                GuidedAction action3 = findActionById(117);
                // Row 117 is enabled only while home integration is on; notifyActionChanged
                // redraws that row so both the new enabled and checked states show.
                action3.setEnabled(PrefsHelper.isHomeIntegrationEnabled(getActivity()));
                notifyActionChanged(findActionPositionById(117));
                break;

            case 116:// Open the input setup of the installed TV app
                Intent intent;
                // The intent action and the target activity are picked by which TV app the TvUtils
                // checks find. If neither check passes, no class name is set and the intent stays
                // implicit with the second action string, leaving resolution to the system.
                if (TvUtils.isGalmetixTvInstalled(getActivity())) {
                    intent = new Intent("com.solrorio.tv.action.SETUP_INPUTS");
                } else {
                    intent = new Intent("com.galmetix.media.tv.action.SETUP_INPUTS");
                }
                if (TvUtils.isGalmetixTvInstalled(getActivity())) {
                    intent.setClassName("com.solrorio.tv", "com.solrorio.tv.MainActivity");
                } else if (TvUtils.isGoogleTvInstalled(getActivity())) {
                    intent.setClassName("com.google.android.tv", "com.android.tv.MainActivity");
                }

                try {
                    // Any launch failure, including no matching activity, shows a toast instead of
                    // crashing.
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_live_channels, Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not the launch worked, so the settings activity closes in both
                // cases.
                getActivity().finish();
                break;

        }
    }

    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction action) {
        FragmentActivity activity = getActivity();
        // The index read here is used directly as a position in epgFreqOptions, so it must lie
        // between 0 and length-1. The frequency sub-actions built in onCreateActions are numbered 0, 1, 2 and
        // so on, in array order.
        String epgSyncFreq = epgFreqOptions[(int)action.getId()];
        try {
            SharedPreferences.Editor editor = SettingsPrefs.get(activity).edit();
            editor.putString("epg_sync_freq", epgSyncFreq);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        epgSyncAction.setDescription(getString(R.string.setup_epgsync_desc,
                epgFreqOptions[(int)action.getId()]));

        EpgSyncJobService.cancelScheduledSyncs(getActivity());

        // The period comes from PrefsHelper.getEpgIntervalHours, not from epgSyncFreq directly. If
        // it returns 12, epgIntervalMillis is 12 × 3,600,000 = 43,200,000.
        int epgSyncPeriodHours = PrefsHelper.getEpgIntervalHours(getActivity());
        long epgIntervalMillis = TimeUnit.HOURS.toMillis(epgSyncPeriodHours);
        // Computed in int arithmetic as 172,800,000, below Integer.MAX_VALUE, so nothing overflows
        // before it widens to long.
        long initialOffset2Days = 2*24*60*60*1000;
        String inputId = PrefsHelper.getInputId();
        ComponentName component = new ComponentName(getActivity(), GalmetixTunerEpgService.class);
        // Uses the base context of the activity and the tuner EPG service component, so the job is
        // tied to that service rather than to this fragment.
        EpgSyncJobService.schedulePeriodicSync(getActivity().getBaseContext(),
                inputId, component, epgIntervalMillis, initialOffset2Days);
        notifyActionChanged(findActionPositionById(19));
        return true;
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        String title = getString(R.string.setup_root_title);
        String desc = getString(R.string.setup_root_desc);
        Drawable icon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new GuidanceStylist.Guidance(title, desc, "", icon);
    }

    /**
     * A static nested class, so the task holds no reference to the fragment, only to the activity
     * passed in as its context.
     */
    public static final class ClearChannelsTask extends AsyncTask<Void, Void, Void> {
        public final Context context;

        public ClearChannelsTask(FragmentActivity activity) {
            this.context = activity;
        }

        @Override
        public final void onPreExecute() {
            try {
                EpgSyncJobService.cancelScheduledSyncs(context);
                if (HttpClientFactory.getInstance().channelSyncTask != null) {
                    HttpClientFactory.getInstance().channelSyncTask.cancel(true);
                }
                if (HttpClientFactory.getInstance().epgSyncTask != null) {
                    HttpClientFactory.getInstance().epgSyncTask.cancel(true);
                }
                HttpClientFactory.getInstance().getClass();
                HttpClientFactory.getInstance().getClass();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final Void doInBackground(Void... arg0) {
            ContentResolver resolver = context.getContentResolver();
            String inputId = PrefsHelper.getInputId();

            try {
                // Cancels scheduled syncs again, this time on the background thread, with its own
                // guard.
                EpgSyncJobService.cancelScheduledSyncs(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            UriMatcher uriMatcher = ChannelUtil.uriMatcher;
            // Delete all channels
            try {
                // Deletes every row under the channels content URI. A SQLiteException is
                // swallowed, so the input-scoped delete below still runs.
                resolver.delete(ChannelUriHelper.Channels.CONTENT_URI, null, null);
            } catch (SQLiteException e) {
            }
            // Second delete limited to the channels of this input id from PrefsHelper.getInputId.
            Uri Uri = ChannelUriHelper.buildChannelsUriForInput(inputId);
            try {
                resolver.delete(Uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final void onPostExecute(final Void aVoid) {
            // This uses the static toastHelper, which onCreateActions must have set before the task finishes.
            toastHelper.showToast(context.getResources().getString(R.string.channels_deleted_all),
                    context.getResources().getString(R.string.notice));
        }
    }
    
    /**
     * Static nested task whose only work is removeGroupChannels on a background thread; errors are
     * printed and the task still finishes.
     */
    public static final class CopyAssetsTask extends AsyncTask<Void, Void, Void> {
        public final Context context;

        public CopyAssetsTask(FragmentActivity activity) {
            this.context = activity;
        }

        @Override
        public final Void doInBackground(Void... arg0) {
            try {
                com.google.android.play.core.assetpacks.BrowseSource.removeGroupChannels(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final void onPostExecute(final Void aVoid) {

        }
    }

    @Override
    public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Opened fresh on each build, so a value written by case 125 is picked up the next time
        // the screen is built.
        prefs = getContext().getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
        forceTvMode = prefs.getBoolean("pref_key_force_tv_mode", false);
        // This replaces the shared static toastHelper. ClearChannelsTask.onPostExecute and case 16
        // depend on it, so onCreateActions must have run before either one.
        toastHelper = new ToastHelper(getActivity());
        new ErrorFragment();

        FragmentActivity activity = getActivity();
        String[] frequencies = PrefsHelper.EPG_FREQUENCIES;
        // "12" is used both when the key is missing and when reading the store throws.
        String epgSyncFreq = "12";
        try {
            epgSyncFreq = SettingsPrefs.get(activity).getString("epg_sync_freq", "12");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the last of the nine options when the stored value is not found
        int freqIndex;
        // The loop reads indexes 0 to 8, so EPG_FREQUENCIES needs at least nine entries. If the
        // stored "12" sits at index 3, freqIndex ends at 3; a value not in the array leaves
        // freqIndex at 9, which becomes 8.
        for (freqIndex = 0; freqIndex < 9; freqIndex++) {
            if (frequencies[freqIndex].equals(epgSyncFreq)) {
                break;
            }
        }
        if (freqIndex >= 9) {
            freqIndex = 8;
        }
        epgFreqIndex = freqIndex;

        epgFreqOptions = frequencies;

        final ArrayList<GuidedAction> frequencyOptions = new ArrayList<GuidedAction>();

        if (epgFreqIndex > (epgFreqOptions.length - 1)) {
            epgFreqIndex = -1;
        }
        int freqNum = 0;
        // Each sub-action gets the id of its array index, so the first option is 0, the second 1
        // and so on. checkSetId 1 puts them all in one radio group, and only the one at
        // epgFreqIndex starts checked. They are enabled by the same grouped-layout flag as row 19.
        for (String epgFreq : epgFreqOptions) {
            GuidedAction.Builder freqAction = new GuidedAction.Builder(getActivity());
            freqAction.id(freqNum);
            freqAction.title(epgFreq);
            freqAction.enabled(PrefsHelper.isGroupedLayoutEnabled(getActivity()));
            freqAction.checkSetId(1);
            freqAction.checked(freqNum == epgFreqIndex);
            frequencyOptions.add(freqAction.build());
            freqNum++;
        }

        getActivity();
        String title = getString(R.string.setup_root_language_title);
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(2L)
                .title(title)
                .description(null)
                .build();


        GuidedAction.Builder groupedAction1 = new GuidedAction.Builder(getActivity());
        groupedAction1.id(6L);
        groupedAction1.title(getString(R.string.setup_root_passthrough_title));
        // A check set id of -1 is Leanback's checkbox set, so the row toggles on its own instead
        // of joining a radio group.
        groupedAction1.checkSetId(-1);
        boolean passthroughEnabled;
        try {
            // Defaults to false, both when the key is missing and when the read fails.
            passthroughEnabled = SettingsPrefs.get(getActivity()).getBoolean("audio_passthrough_decodeder_enabled", false);
        } catch (Exception e) {
            e.printStackTrace();
            passthroughEnabled = false;
        }
        groupedAction1.checked(passthroughEnabled);
        actions.add(groupedAction1.build());

        GuidedAction.Builder groupedAction2 = new GuidedAction.Builder(getActivity());
        groupedAction2.id(15L);
        groupedAction2.title(getString(R.string.setup_root_ac3_softdecode_title));
        groupedAction2.checkSetId(-1);
        boolean ffmpegAudioEnabled;
        try {
            // Read from the PrefsHelper store that case 15 writes to; defaults to true, also when
            // the read fails.
            ffmpegAudioEnabled = PrefsHelper.getPrefs(getActivity()).getBoolean("ffmpeg_audio_enabled", true);
        } catch (Exception e) {
            e.printStackTrace();
            ffmpegAudioEnabled = true;
        }
        groupedAction2.checked(ffmpegAudioEnabled);
        actions.add(groupedAction2.build());

        GuidedAction.Builder groupedAction21 = new GuidedAction.Builder(getActivity());
        groupedAction21.id(10L);
        groupedAction21.title(getString(R.string.setup_tunneled_playback));
        groupedAction21.checkSetId(-1);
        groupedAction21.checked(PrefsHelper.isTunneledPlaybackEnabled(getActivity()));
        actions.add(groupedAction21.build());

        Build.MODEL.equals("SHIELD Android TV");
        // Rows 115 and 117 are only built on a TV device; other devices get both integration flags
        // forced off instead.
        if (TvDeviceUtils.isTvDevice(requireActivity())) {
            String summary;
            // Below API 26 the feature is shown as not available and the stored home integration
            // flag is switched off, so the row below loads unchecked.
            if (Build.VERSION.SDK_INT < 26)  {
                summary = getString(R.string.feature_not_available);
                PrefsHelper.setHomeIntegrationEnabled(getActivity(), false);
            } else {
                summary = getString(R.string.setup_home_integration_desc);
            }
            GuidedAction.Builder groupedAction3 = new GuidedAction.Builder(getActivity());
            groupedAction3.id(115L);
            groupedAction3.title(getString(R.string.setup_home_integration));
            groupedAction3.description(summary);
            groupedAction3.multilineDescription(true);
            // Clickable only from API 26, the level at which Android TV preview channels appear.
            groupedAction3.enabled(Build.VERSION.SDK_INT >= 26);
            groupedAction3.checkSetId(-1);
            groupedAction3.checked(PrefsHelper.isHomeIntegrationEnabled(getActivity()));
            actions.add(groupedAction3.build());

            String groupSummary;

            if (Build.VERSION.SDK_INT < 26)  {
                groupSummary = getString(R.string.feature_not_available);
            } else {
                // The description of row 117 depends on the grouped-layout flag, but its enabled
                // state depends only on home integration.
                if (PrefsHelper.isGroupedLayoutEnabled(getActivity())) {
                    groupSummary = getString(R.string.setup_home_integration_groups_desc);
                } else {
                    groupSummary = getString(R.string.setup_home_integration_groups_basic_desc);
                }
            }
            GuidedAction.Builder groupedAction4 = new GuidedAction.Builder(getActivity());
            groupedAction4.id(117L);
            groupedAction4.title(getString(R.string.setup_home_integration_groups));
            groupedAction4.description(groupSummary);
            groupedAction4.multilineDescription(true);
            groupedAction4.enabled(PrefsHelper.isHomeIntegrationEnabled(getActivity()));
            groupedAction4.checkSetId(-1);
            // Shown checked only when both flags are on, so a groups flag left over from earlier
            // stays hidden while home integration is off.
            groupedAction4.checked(PrefsHelper.isHomeIntegrationEnabled(getActivity()) && PrefsHelper.isGroupsIntegrationEnabled(getActivity()));
            actions.add(groupedAction4.build());
        } else {
            // On devices that are not TV devices both flags are cleared on every build, so nothing
            // stays enabled from an earlier run.
            PrefsHelper.setHomeIntegrationEnabled(getActivity(), false);
            PrefsHelper.setGroupsIntegrationEnabled(getActivity(), false);
        }

        // Description of the logo row; channel_logo defaults to true, so a missing key shows the
        // enabled status text.
        String logoOptionsDesc = SettingsPrefs.get(getActivity()).getBoolean("channel_logo", true) ?
                getString(R.string.current_status_text, getString(R.string.enabled))
                : getString(R.string.current_status_text, getString(R.string.disabled));

        GuidedAction.Builder advancedAction = new GuidedAction.Builder(getActivity());
        advancedAction.id(25L);
        advancedAction.title(R.string.setup_guidedstep_advanced_options_title);
        advancedAction.description(R.string.setup_guidedstep_advanced_options_description);
        // hasNext shows the arrow that marks a row opening another step; editable false keeps the
        // title from being edited inline.
        advancedAction.hasNext(true);
        advancedAction.editable(false);
        actions.add(advancedAction.build());

        GuidedAction.Builder logoAction = new GuidedAction.Builder(getActivity());
        logoAction.id(18L);
        logoAction.title(R.string.channel_logo_title);
        logoAction.description(logoOptionsDesc);
        logoAction.hasNext(true);
        logoAction.editable(false);
        actions.add(logoAction.build());

        GuidedAction.Builder epgOptionsAction = new GuidedAction.Builder(getActivity());
        epgOptionsAction.id(20L);
        epgOptionsAction.title(R.string.setup_guidedstep_epgoptions_title);
        epgOptionsAction.hasNext(true);
        epgOptionsAction.description(R.string.setup_guidedstep_epgoptions_description);
        epgOptionsAction.editable(false);
        actions.add(epgOptionsAction.build());

        String lastEpgSync = "N/A";
        // A last sync time of -1 or lower leaves "N/A". Otherwise the milliseconds become a Date
        // and toString formats it in the device's default time zone.
        if (PrefsHelper.getLastSyncTime(getActivity()) > -1) {
            long lastEpgSyncTime = PrefsHelper.getLastSyncTime(getActivity());
            final Date date = new Date(lastEpgSyncTime);
            lastEpgSync = date.toString();
        }

        int epgReadyCount = PrefsHelper.getEpgReadyCount(getActivity());

        // Manual EPG update unlocks after more than 16
        boolean isEpgCountReady = false;
        if (epgReadyCount > 16) {
            isEpgCountReady = true;
        }

        // With epgReadyCount at 10, the row is disabled and shows the wait text with 16 − 10 = 6.
        // At exactly 16 it is still disabled and shows 0, and at 17 it is enabled and shows the
        // last sync time.
        String epgUpdateDesc = !isEpgCountReady
                ? getString(R.string.setup_epgoffset_wait_desc, String.valueOf(16 - epgReadyCount))
                : lastEpgSync;

        GuidedAction.Builder manualEpgAction = new GuidedAction.Builder(getActivity());
        manualEpgAction.id(16L);
        manualEpgAction.title(getString(R.string.manually_update_epg));
        manualEpgAction.description(epgUpdateDesc);
        manualEpgAction.enabled(isEpgCountReady);
        actions.add(manualEpgAction.build());

        GuidedAction.Builder epgSyncBuilder = new GuidedAction.Builder(getActivity());
        epgSyncBuilder.id(19L);
        epgSyncBuilder.title(getString(R.string.setup_epgsync_title));
        // Indexes epgFreqOptions with the epgFreqIndex worked out above, so that index has to fall
        // inside the array when this line runs.
        epgSyncBuilder.description(getString(R.string.setup_epgsync_desc, epgFreqOptions[epgFreqIndex]));
        epgSyncBuilder.multilineDescription(true);
        epgSyncBuilder.enabled(PrefsHelper.isGroupedLayoutEnabled(getActivity()));
        epgSyncBuilder.subActions(frequencyOptions);
        // Kept in the field so onSubGuidedActionClicked can call setDescription on this same
        // object when a new frequency is picked.
        epgSyncAction = epgSyncBuilder.build();

        // The current user agent is shown as the description; case 112 reads the edited
        // description back and stores it under user_agent.
        String ua_desc = PrefsHelper.getUserAgent(getActivity());

        GuidedAction.Builder ua_action = new GuidedAction.Builder(getActivity());
        ua_action.id(112L);
        ua_action.title(R.string.settings_useragent);
        ua_action.descriptionEditable(true);
        ua_action.description(ua_desc);
        actions.add(ua_action.build());


        GuidedAction.Builder streamErrorsAction = new GuidedAction.Builder(getActivity());
        streamErrorsAction.id(29L);
        streamErrorsAction.title("Hide Stream Error Messages");
        streamErrorsAction.description("Select this to hide all stream error messages while you watching TV");
        streamErrorsAction.multilineDescription(true);
        streamErrorsAction.checkSetId(-1);
        boolean streamErrors;
        try {
            // Defaults to true, so stream errors are hidden unless the user turns this off; a
            // failed read also gives true.
            streamErrors = SettingsPrefs.get(getActivity()).getBoolean("streamerrors", true);
        } catch (Exception e) {
            e.printStackTrace();
            streamErrors = true;
        }
        streamErrorsAction.checked(streamErrors);
        actions.add(streamErrorsAction.build());

        GuidedAction.Builder channelPreviewAction = new GuidedAction.Builder(getActivity());
        channelPreviewAction.id(26L);
        channelPreviewAction.title("Enable Channel Preview");
        channelPreviewAction.description("Enable or Disable the Channel Preview from the Channel List.");
        channelPreviewAction.multilineDescription(true);
        channelPreviewAction.checkSetId(-1);
        boolean channelPreview;
        try {
            // Defaults to true on a missing key or a failed read; case 26 writes the same key in
            // the same store.
            channelPreview = SettingsPrefs.get(getActivity()).getBoolean("EnableChannelPreview", true);
        } catch (Exception e) {
            e.printStackTrace();
            channelPreview = true;
        }
        channelPreviewAction.checked(channelPreview);
        actions.add(channelPreviewAction.build());

        GuidedAction.Builder forceTvAction = new GuidedAction.Builder(getActivity());
        forceTvAction.id(125L);
        forceTvAction.title("Force TV Mode");
        forceTvAction.description("Select this if you are using a TV Box and is recognized as a Phone device");
        forceTvAction.multilineDescription(true);
        forceTvAction.checkSetId(-1);
        // Uses the snapshot read from ui_settings at the start of this method.
        forceTvAction.checked(forceTvMode);
        actions.add(forceTvAction.build());

        GuidedAction.Builder tvSetupAction = new GuidedAction.Builder(getActivity());
        tvSetupAction.id(116L);
        tvSetupAction.title(R.string.setup_goto_tvsetup);
        tvSetupAction.description(R.string.setup_goto_tvsetup_desc);
        tvSetupAction.editable(false);
        actions.add(tvSetupAction.build());

        // A click runs ClearChannelsTask right away; this screen asks for no confirmation first.
        GuidedAction.Builder deleteChannelsAction = new GuidedAction.Builder(getActivity());
        deleteChannelsAction.id(14L);
        deleteChannelsAction.title(R.string.delete_all_channels);
        deleteChannelsAction.editable(false);
        actions.add(deleteChannelsAction.build());

        GuidedAction.Builder clearCacheAction = new GuidedAction.Builder(getActivity());
        clearCacheAction.id(118L);
        clearCacheAction.title("Clear App Cache");
        clearCacheAction.editable(false);
        actions.add(clearCacheAction.build());

        GuidedAction.Builder playerV1Action = new GuidedAction.Builder(getActivity());
        playerV1Action.id(12L);
        playerV1Action.title("Use Player V1");
        playerV1Action.description("Check this only if you have issues with video. With this option you will not have subtitles.");
        playerV1Action.multilineDescription(true);
        playerV1Action.checkSetId(-1);
        boolean exo1Checked;
        try {
            // Read from the PrefsHelper store, the same one case 12 writes exo1 to; defaults to
            // false.
            exo1Checked = PrefsHelper.getPrefs(getActivity()).getBoolean("exo1", false);
        } catch (Exception e) {
            e.printStackTrace();
            exo1Checked = false;
        }
        playerV1Action.checked(exo1Checked);
        playerV1Action.build();

        GuidedAction.Builder exo2Action = new GuidedAction.Builder(getActivity());
        exo2Action.id(212L);
        exo2Action.title("Use Exo2");
        exo2Action.checkSetId(-1);
        boolean exo2Checked = false;
        try {
            exo2Checked = PrefsHelper.getPrefs(getActivity()).getBoolean("exo1", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exo2Action.checked(exo2Checked);
        exo2Action.build();
    }
}
