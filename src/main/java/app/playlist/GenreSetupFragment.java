/*
 * Leanback guided-step screen for assigning genres to the channels of a selected IPTV service.
 * onCreateActions finds the service by type and name, reads its Jellyfin lineup as JSON and builds
 * one action per channel, each with a checkbox sub-action per catalog genre. It also counts how
 * many channels carry each genre in groupCounts. Sub-action clicks edit the channel's
 * comma-separated Group text and those counts. Save stores active groups on the service and
 * uploads the edited lineup. Focusing a channel schedules StreamLoader, which resolves the URL off
 * the UI thread and builds an ExoPlayer preview through PlayerStarter.
 */
package app.playlist;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import async.AsyncTask2;
import app.stream.resolve.StreamUrlResolver;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.GenreCatalog;
import com.solrorio.tv.R;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.iptv.JellyfinClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class GenreSetupFragment extends GuidedStepSupportFragment {

    /**
     * These statics carry the selected service and its lineup from onCreateActions to the focus,
     * click and Save handlers.
     */
    public static IptvServiceLoader serviceLoader;
    public static IptvService selectedService;
    public static int serviceType;
    public static String serviceName;
    /**
     * Genre names from the catalog. Index 0 is never used as a genre option or a Save candidate.
     */
    public static String[] groupNames;
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static JellyfinClient 				jellyfinClient;
    public static List<TunerModels.JellyfinLineup> lineups = new ArrayList<>();

    public ExoPlayer player;
    public DefaultTrackSelector trackSelector;
    public DefaultTrackSelector.Parameters trackSelectorParams;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    public final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks(loadTask) can cancel any queued preview load.
     */
    public final StreamLoader   loadTask = new StreamLoader(GenreSetupFragment.this);
    /**
     * URL of the channel last focused for preview. Null means no preview is wanted, and
     * StreamLoader and PlayerStarter both check it.
     */
    public String               pendingUrl;
    public DefaultRenderersFactory renderersFactory;
    public PlayerView           playerView;
    /**
     * Static, so the Preview checkbox keeps its state across new instances of this screen.
     */
    public static boolean       previewEnabled = true;
    /**
     * Maps each genre name to the number of channel entries carrying it. It is rebuilt in
     * onCreateActions, adjusted by sub-action clicks and read on Save.
     */
    public static final HashMap<String, Integer> groupCounts = new HashMap<>();

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the preview plays.
        GenreSetupFragment.this.getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PlayerSettings.applySettings(GenreSetupFragment.this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            GenreSetupFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serviceType = GenreSetupFragment.this.getArguments().getInt("arg.servicetype");
                    serviceName = GenreSetupFragment.this.getArguments().getString("arg.servicename");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The queued load is removed and the pending URL cleared before the player is released, so
        // a load already running cannot build a new player after the fragment stops.
        handler.removeCallbacks(loadTask);
        pendingUrl = null;
        // PlayerReleaser runs on the UI thread, where the player was built.
        GenreSetupFragment.this.getActivity().runOnUiThread(new PlayerReleaser(GenreSetupFragment.this));
    }

    @Override
    public void onCreateActions(List guidedActionItemsList, Bundle savedInstanceState) {
        GuidedAction action;
        // Cleared first because the map is static and would otherwise add to counts from an
        // earlier visit.
        groupCounts.clear();

        PlayerSettings.applySettings(GenreSetupFragment.this.getActivity());

        try {
            serviceType = GenreSetupFragment.this.getArguments().getInt("arg.servicetype");
            serviceName = GenreSetupFragment.this.getArguments().getString("arg.servicename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A service matches only when both type and name match, and a later match replaces an
        // earlier one. If none matches, selectedService keeps the value it already had.
        if(!TextUtils.isEmpty(serviceName))
        {
            try {
                serviceLoader = new IptvServiceLoader(getActivity());
                services = serviceLoader.loadServices();
                if(services.size() > 0) {
                    for (int i = 0; i < services.size(); i++) {
                        if(services.get(i).getServiceType() == serviceType)
                        {
                            if(services.get(i).getServiceName().equals(serviceName))
                            {
                                selectedService = services.get(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(selectedService != null) {
            String                      url = selectedService.getPlaylistUrl();
            // The playlist URL of the service is the address the Jellyfin client reads the lineup
            // from.
            jellyfinClient = new JellyfinClient(GenreSetupFragment.this.getActivity(), url);
            // Starts empty, so a failed read skips parsing and leaves lineups empty.
            lineups = new ArrayList<>();
            String playlist = "";
            try {
                playlist = jellyfinClient.readMaster();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(playlist)) {
                try {
                    com.google.gson.GsonBuilder      gBuilder = new com.google.gson.GsonBuilder();
                    gBuilder.serializeSpecialFloatingPointValues();
                    gBuilder.serializeNulls();
                    com.google.gson.Gson gson = gBuilder.create();
                    // LineupListType supplies the generic list type, so Gson builds JellyfinLineup
                    // elements rather than maps.
                    Type type = new LineupListType().getType();
                    lineups = (List) gson.fromJson(playlist, type);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            groupNames = GenreCatalog.getGroupNames(GenreSetupFragment.this.getActivity());

            if (lineups != null && lineups.size() > 0) {
                for (int i = 0; i < lineups.size(); i++) {
                    // Entries with a null channel name are skipped, but ids still use index i, so
                    // an id always maps back to the same lineups position.
                    if (lineups.get(i) != null && lineups.get(i).ChannelName != null) {
                        String channelName = lineups.get(i).ChannelName;
                        String group = lineups.get(i).Group;
                        if (!TextUtils.isEmpty(group)) {
                            try {
                                // Each comma-separated name counts once per occurrence, e.g. Group
                                // "News,Sports" adds 1 to both News and Sports.
                                String[] glist = group.split(",");
                                if (glist != null && glist.length > 0) {
                                    for (int ai = 0; ai < glist.length; ai++)
                                    {
                                        if(groupCounts.containsKey(glist[ai]))
                                        {
                                            groupCounts.put(glist[ai], groupCounts.get(glist[ai]) + 1);
                                        }
                                        else
                                        {
                                            groupCounts.put(glist[ai], 1);
                                        }
                                    }
                                }
                            } catch (Exception ce) {
                                ce.printStackTrace();
                            }
                        }
                        ArrayList<GuidedAction> subActions = new ArrayList<>();
                        // ids carry the lineup index: 500+ for the channel, 300+ for its genre options
                        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity());
                        actionBuilder.id(i + 500);
                        actionBuilder.title(channelName);
                        actionBuilder.description(null);
                        actionBuilder.subActions(subActions);
                        action = actionBuilder.build();
                        // Starts at 1, so catalog entry 0 never becomes an option. An option
                        // starts checked when the channel's group text lists its name.
                        for (int j = 1; j < groupNames.length; j++)
                        {
                            GuidedAction.Builder subAction = new GuidedAction.Builder(getActivity());
                            // Every genre option of a channel shares id i + 300.
                            // onSubGuidedActionClicked recovers the lineup index from the id and
                            // the genre from the title.
                            subAction.id(i + 300);
                            subAction.title(groupNames[j]);
                            // Check set -1 makes each option an independent checkbox rather than
                            // part of a radio group.
                            subAction.checkSetId(-1);
                            subAction.checked(!TextUtils.isEmpty(group) && GenreSetupFragment2.GenreDetailFragment.hasGroup(group, groupNames[j]));
                            subActions.add(subAction.build());
                        }
                        guidedActionItemsList.add(action);
                    }
                }
            }
       }
    }

    @Override
    public void onCreateButtonActions(List actions, Bundle savedInstanceState) {
        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
        builder.id(9L);
        builder.enabled(true);
        builder.title(getString(R.string.save));
        builder.clickAction(9L);
        GuidedAction action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder(getActivity());
        builder.id(1L);
        builder.enabled(true);
        builder.title(getString(R.string.cancel));
        builder.clickAction(1L);
        action = builder.build();
        actions.add(action);
        builder = new GuidedAction.Builder( /* context */ null);
        builder.id(92L);
        builder.title("Preview");
        // The Preview toggle is an independent checkbox that starts from the static
        // previewEnabled.
        builder.checkSetId(-1);
        builder.checked(previewEnabled);
        action = builder.build();
        actions.add(action);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.setup_set_genres);
        String breadcrumb = getString(R.string.setup_set_genres_desc);
        return new GuidanceStylist.Guidance(title, breadcrumb, null, null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        GuidanceStylist gs = new ChannelEditGuidance();
        return gs;
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action)
    {
        if(previewEnabled)
        {
            if(lineups != null) {
                if (lineups.size() > 0) {
                    // Only channel rows react. Id 503, for example, gives ai 3 and lineups.get(3).
                    if (action.getId() >= 500) {
                        int ai = (int) action.getId() - 500;
                        if (lineups.get(ai) != null) {
                            if (!TextUtils.isEmpty(lineups.get(ai).Group)) {
                                View v = getView();
                                TextView textView1 = (TextView) v.findViewById(R.id.genres_head);
                                textView1.setText("Channel \"" + lineups.get(ai).ChannelName + "\" genre association");
                                TextView textView2 = (TextView) v.findViewById(R.id.genres_list);
                                textView2.setText(lineups.get(ai).Group);
                            }
                            if (!TextUtils.isEmpty(lineups.get(ai).URL)) {
                                pendingUrl = lineups.get(ai).URL;
                                // The previous queued load is dropped and a new one is posted 100
                                // ms later, so fast focus moves start only the last channel's
                                // preview.
                                handler.removeCallbacks(loadTask);
                                handler.postDelayed(loadTask, 100L);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action)
    {
        // Ids match the buttons built in onCreateButtonActions: 9 is Save, 1 is Cancel and 92 is
        // the Preview toggle.
        if (action.getId() == 9) {
            // The service's first active group is kept at the front. Then each catalog genre with
            // a positive count is appended once.
            ArrayList<String> targetAdditions = new ArrayList<>();

            groupNames = GenreCatalog.getGroupNames(getActivity());

            int selectedIndex = -1;
            // The service list is reloaded before editing, so changes are applied to the stored
            // copy and written back whole.
            services = serviceLoader.loadServices();
            if(services.size() > 0)
            {
                for(int i=0; i<services.size(); i++)
                {
                    if(services.get(i).getServiceType() == serviceType) {
                        if (services.get(i).getServiceName().equals(serviceName)) {
                            selectedIndex = i;
                            try {
                                // If the service has no active groups, the exception is caught and
                                // the list starts with the counted genres only.
                                targetAdditions.add(services.get(i).getActiveGroups().get(0));
                            }
                            catch(Exception me)
                            {
                                me.printStackTrace();
                            }
                            for(int j=1; j<groupNames.length; j++)
                            {
                                GenreCatalog.normalize(groupNames[j]);
                                if(groupCounts.get(groupNames[j]) != null && groupCounts.get(groupNames[j]) > 0) {
                                    if (!targetAdditions.contains(groupNames[j])) {
                                        targetAdditions.add(groupNames[j]);
                                    }
                                }
                            }
                            try {services.get(i).setActiveGroups(targetAdditions); } catch(Exception e) {e.printStackTrace(); }
                        }
                    }
                }
                // Every service is written back, not just the edited one. Nothing is saved when
                // the list is empty.
                serviceLoader.saveServices(services);
            }
            try {
                int index = selectedIndex;
                // Uploads the whole in-memory lineup, with the Group text edited on this screen,
                // as JSON. The handler gets the matched service index, or -1 when none matched.
                jellyfinClient.downloadMaster(new com.google.gson.Gson().toJson(lineups), new ListingHandler(GenreSetupFragment.this, index) {
                    @Override
                    public void onComplete() {
                        GenreSetupFragment.this.getActivity().runOnUiThread(new DialogShowTask(this));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            if (action.getId() == 1) {
                // Cancel only leaves the screen, and no edits are written.
                this.requireActivity().getSupportFragmentManager().popBackStack();
            }
        else
            if (action.getId() == 92)
            {
                previewEnabled = action.isChecked();
                if(!previewEnabled)
                {
                    // Turning preview off cancels any queued load and releases the current player.
                    handler.removeCallbacks(loadTask);
                    getActivity().runOnUiThread(new PlayerReleaser(GenreSetupFragment.this));
                }
            }
    }

    @Override
    public boolean onSubGuidedActionClicked(final GuidedAction action)
    {
        if(action.getId() >= 300)
        {
            int ai = (int)action.getId() - 300;
            String itemText = action.getTitle().toString();
            if(lineups != null && lineups.size() > 0)
            {
                // Checked means the box is now ticked. The genre's count goes up and the genre is
                // added to the channel's Group text if it is not already there.
                if(String.valueOf(action.isChecked()).equals("true") && lineups.get(ai) != null) {
                    if (!groupCounts.containsKey(itemText)) {
                        groupCounts.put(itemText, 1);
                    }
                    else {
                        groupCounts.put(itemText, groupCounts.get(itemText) + 1);
                    }
                    // An empty Group becomes the genre itself. Otherwise it is appended, e.g.
                    // "News" plus "Sports" gives "News,Sports".
                    if(TextUtils.isEmpty(lineups.get(ai).Group)) {
                        lineups.get(ai).Group = itemText;
                    }
                    else
                    {
                        if(!GenreSetupFragment2.GenreDetailFragment.hasGroup(lineups.get(ai).Group, itemText))
                        {
                            lineups.get(ai).Group = lineups.get(ai).Group+","+itemText;
                        }
                    }
                }
                else {
                    // The group text is split on commas and only the exact entry is removed,
                    // e.g. "News,Sports" without "News" becomes "Sports".
                    ArrayList<String> entries = new ArrayList<>(Arrays.asList(lineups.get(ai).Group.split(",")));
                    entries.remove(itemText);
                    lineups.get(ai).Group = TextUtils.join(",", entries);
                    if(groupCounts.containsKey(itemText))
                    {
                        // The count only goes down for a genre already in the map.
                        groupCounts.put(itemText, groupCounts.get(itemText)-1);
                    }
                }
            }
        }
        // Returning false keeps the sub-action list expanded, so several genres can be toggled in
        // a row.
        return false;
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // -3 is GuidedAction.ACTION_ID_CURRENT, so focus stays on the edited action.
        return -3L;
    }

    //
    //--------------------------------------------------------------------------------------------------------------
    //

    public static final class PlayerEventListener implements Player.Listener
    {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

        @Override
        public void onPlayerError(PlaybackException error) {
            error.getMessage();
        }
    }

    public final class StreamLoader implements Runnable
    {
        public final GenreSetupFragment fragment;

        public StreamLoader(GenreSetupFragment fr) {
            fragment = fr;
        }

        /**
         * The callable resolves the URL that was pending when this runnable ran. Success hops to
         * the UI thread only while that URL is still pending, so the most recently selected
         * channel wins.
         */
        @Override
        public void run() {
            try {
                // The URL is captured when the runnable runs. onSuccess compares against it to
                // detect that a newer channel was focused.
                final String requestedUrl = pendingUrl;
                AsyncTask2 task = AsyncTask2.runAsync(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String resolvedUrl = requestedUrl;
                        try {
                            // Waits up to 2 seconds for the resolved playable URL. If resolution
                            // throws, the unresolved lineup URL is played as is.
                            resolvedUrl = (String) StreamUrlResolver.resolveUrl(GenreSetupFragment.this.getActivity(), requestedUrl).getWithTimeout(2);
                        } catch (Exception nme) {
                            nme.printStackTrace();
                        }
                        return resolvedUrl;
                    }
                });
                task.successHandler = new AsyncTask2.SuccessHandler<String>()
                {
                    @Override
                    public void onSuccess(String result) {
                        if (requestedUrl != null && requestedUrl.equals(pendingUrl)) {
                            GenreSetupFragment.this.getActivity().runOnUiThread(new PlayerStarter(loadTask, result));
                        }
                    }
                };
                task.errorHandler = new AsyncTask2.ErrorHandler() {
                    @Override
                    public void onError(Exception t) {
                        t.printStackTrace();
                    }
                };
                // Drops any copy of this runnable that was queued again while the task was being
                // started.
                fragment.handler.removeCallbacks(fragment.loadTask);
            }
            catch(Exception me)
            {
                me.printStackTrace();
            }
        }

        public final class PlayerStarter implements Runnable
        {
            private final StreamLoader loader;
            private final String       url;

            public PlayerStarter(StreamLoader loadTask, String url) {
                this.loader = loadTask;
                this.url    = url;
            }

            @Override
            public void run()
            {
                // A null pendingUrl means the fragment stopped or this URL was already started, so
                // no player is built.
                if(fragment.pendingUrl != null)
                {
                    String pendingUrl = url;
                    // The previous player is released first, so at most one preview player exists
                    // at a time.
                    if (fragment.player != null) {
                        fragment.player.release();
                        fragment.player        = null;
                        fragment.trackSelector = null;
                        fragment.renderersFactory = null;
                        fragment.playerView       = null;
                    }
                    FragmentActivity usingNewTrackSelectionParameters = GenreSetupFragment.this.getActivity();
                    DefaultTrackSelector.Parameters.Builder applicationCodecMode = new DefaultTrackSelector.Parameters.Builder(usingNewTrackSelectionParameters);
                    // Tunneling is enabled, and the selector may exceed audio and video
                    // constraints and force the highest supported bitrate, to favour picture
                    // quality in the preview.
                    applicationCodecMode.setSelectUndeterminedTextLanguage(false);
                    applicationCodecMode.setTunnelingEnabled(true);
                    applicationCodecMode.setExceedAudioConstraintsIfNecessary(true);
                    applicationCodecMode.setExceedVideoConstraintsIfNecessary(true);
                    applicationCodecMode.setForceHighestSupportedBitrate(true);
                    fragment.trackSelectorParams = applicationCodecMode.build();
                    fragment.trackSelector = new DefaultTrackSelector(GenreSetupFragment.this.getActivity());
                    fragment.trackSelector.setParameters(fragment.trackSelectorParams);
                    DefaultAllocator bandwidthRepeatableProgressMeter = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
                    // Buffers 150 s minimum and maximum, starts after 2.5 s, or 5 s after a
                    // rebuffer, and keeps no back buffer. A byte target of -1 lets the size follow
                    // the selected tracks.
                    DefaultLoadControl bufferRequestBufferLow = new DefaultLoadControl.Builder()
                            .setAllocator(bandwidthRepeatableProgressMeter)
                            .setBufferDurationsMs(150000, 150000, 2500, 5000)
                            .setTargetBufferBytes(-1)
                            .setPrioritizeTimeOverSizeThresholds(false)
                            .setBackBuffer(0, false)
                            .build();
                    fragment.renderersFactory = new DefaultRenderersFactory(GenreSetupFragment.this.getActivity());
                    // Extension renderers are used when present, and decoder fallback tries
                    // another decoder if the first fails to initialise.
                    fragment.renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
                    fragment.renderersFactory.setEnableDecoderFallback(true);
                    fragment.playerView = (PlayerView) GenreSetupFragment.this.getActivity().findViewById(R.id.genre_player);
                    fragment.playerView.setVisibility(View.VISIBLE);
                    String dataSourceUserAgent = PlayerSettings.getUserAgent(GenreSetupFragment.this.getActivity());
                    ExoPlayer.Builder setUseLazyPreparation = new ExoPlayer.Builder(GenreSetupFragment.this.getActivity(), fragment.renderersFactory);
                    setUseLazyPreparation.setLoadControl(bufferRequestBufferLow);
                    setUseLazyPreparation.setTrackSelector(fragment.trackSelector);
                    ExoPlayer exoPlayer = setUseLazyPreparation.build();
                    fragment.player = exoPlayer;
                    exoPlayer.addListener(new PlayerEventListener());
                    fragment.playerView.setPlayer(fragment.player);
                    fragment.playerView.setControllerShowTimeoutMs(1000);
                    fragment.player.setPlayWhenReady(true);
                    MediaSource mediaSource = null;
                    // Cleared before the source is built, so a later success for the same URL
                    // fails the pendingUrl check in onSuccess and does not start a second player.
                    fragment.pendingUrl = null;
                    String outputUrl = pendingUrl;
                    // The type is inferred from the file name in the last path segment, e.g.
                    // "live.m3u8" gives 2 (HLS). Case 4 and the default build the same progressive
                    // source.
                    switch(Util.inferContentType(Uri.parse(outputUrl).getLastPathSegment()))
                    {
                        case 2: { // HLS
                            DefaultHlsExtractorFactory setMimeType = new DefaultHlsExtractorFactory(9, true);
                            // Redirects between http and https are followed, and the user agent
                            // from PlayerSettings is sent with each request.
                            DefaultHttpDataSource.Factory cacheReadDataSource = new DefaultHttpDataSource.Factory();
                            cacheReadDataSource.setAllowCrossProtocolRedirects(true);
                            cacheReadDataSource.setUserAgent(dataSourceUserAgent);
                            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(new DefaultDataSource.Factory(GenreSetupFragment.this.getActivity(), cacheReadDataSource));
                            hlsFactory.setExtractorFactory(setMimeType);
                            mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(Uri.parse(outputUrl)));
                        } break;
                        case 4: {
                            DefaultHttpDataSource.Factory httpSource = new DefaultHttpDataSource.Factory();
                            httpSource.setAllowCrossProtocolRedirects(true);
                            httpSource.setUserAgent(dataSourceUserAgent);
                            DefaultDataSource.Factory dataSourceProgressiveSource = new DefaultDataSource.Factory(GenreSetupFragment.this.getActivity(), httpSource);
                            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(outputUrl));
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceProgressiveSource, extractorsFactory)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                                    .setContinueLoadingCheckIntervalBytes(1048576)
                                    .createMediaSource(mediaItem);
                        } break;
                        default: {
                            DefaultHttpDataSource.Factory httpSource2 = new DefaultHttpDataSource.Factory();
                            httpSource2.setAllowCrossProtocolRedirects(true);
                            httpSource2.setUserAgent(dataSourceUserAgent);
                            DefaultDataSource.Factory dataSourceProgressiveSource2 = new DefaultDataSource.Factory(GenreSetupFragment.this.getActivity(), httpSource2);
                            DefaultExtractorsFactory extractorsFactory2 = new DefaultExtractorsFactory();
                            MediaItem mediaItem2 = MediaItem.fromUri(Uri.parse(outputUrl));
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceProgressiveSource2, extractorsFactory2)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                                    .setContinueLoadingCheckIntervalBytes(1048576)
                                    .createMediaSource(mediaItem2);
                        } break;
                    }
                    fragment.player.setMediaSource(mediaSource);
                    fragment.player.prepare();
                    // Cleared again, and any queued load is removed, so a focus event handled
                    // during the build does not rerun an old request.
                    loader.fragment.pendingUrl = null;
                    loader.fragment.handler.removeCallbacks(loader.fragment.loadTask);
                }
            }
        }
    }
}
