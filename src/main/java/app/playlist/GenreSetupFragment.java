package app.playlist;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import async.AsyncTask2;
import app.stream.resolve.StreamUrlResolver;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.GenreCatalog;
import com.solrorio.tv.R;
import db.IptvServiceLoader;
import app.iptv.JellyfinClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Guided step that lists every lineup channel of the chosen service with one checkable option per
 * catalog genre. It keeps per-genre counts in groupCounts and, on save, writes the edited lineups
 * back and stores the used genres as the service's active groups. The static fields belong to the
 * class, so they outlive any single fragment instance.
 */
public class GenreSetupFragment extends e0_2 {

    public static IptvServiceLoader serviceLoader;
    public static IptvService selectedService;
    public static int serviceType;
    public static String serviceName;
    public static String[] groupNames;
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static JellyfinClient 				jellyfinClient;
    public static List<TunerModels.JellyfinLineup> lineups = new ArrayList<>();

    public androidx.media3.exoplayer.m_2 player;
    public h2.j_2 trackSelector;
    public h2.j_2.c_2 trackSelectorParams;

    public final Handler handler = new Handler();
    public final StreamLoader   loadTask = new StreamLoader(GenreSetupFragment.this);
    public String               pendingUrl;
    public androidx.media3.exoplayer.k_2 renderersFactory;
    public PlayerView           playerView;
    public static boolean       previewEnabled = true;
    public static final HashMap<String, Integer> groupCounts = new HashMap<>();

    @Override
    public int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while channel previews play.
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
                    // The arguments are read on the UI thread. A failure is only logged and leaves
                    // the previous static values in place.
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
        // The queued load is removed before the player is released, so a pending preview cannot
        // build a new player after the fragment stops.
        handler.removeCallbacks(loadTask);
        GenreSetupFragment.this.getActivity().runOnUiThread(new PlayerReleaser(GenreSetupFragment.this));
    }

    @Override
    public void x(ArrayList guidedActionItemsList) {
        androidx.leanback.widget.k0_2 action;

        PlayerSettings.applySettings(GenreSetupFragment.this.getActivity());

        try {
            // The arguments are read again here. If this throws, serviceType and serviceName keep
            // whatever values earlier visits left.
            serviceType = GenreSetupFragment.this.getArguments().getInt("arg.servicetype");
            serviceName = GenreSetupFragment.this.getArguments().getString("arg.servicename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no service name, the service list is not loaded and selectedService is left as it
        // was.
        if(!TextUtils.isEmpty(serviceName))
        {
            try {
                serviceLoader = new IptvServiceLoader(getActivity());
                services = serviceLoader.loadServices();
                if(services.size() > 0) {
                    for (int i = 0; i < services.size(); i++) {
                        // A service matches only when both type and name are equal. If several
                        // match, the last one wins.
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
            jellyfinClient = new JellyfinClient(GenreSetupFragment.this.getActivity(), url);
            // Starts empty, so a failed read skips parsing and leaves lineups as they were.
            String playlist = "";
            try {
                playlist = jellyfinClient.readMaster();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(playlist)) {
                try {
                    com.google.gson.j_2      gBuilder = new com.google.gson.j_2();
                    gBuilder.l = true;
                    gBuilder.g = true;
                    com.google.gson.i_2 gson = gBuilder.a();
                    Type type = new LineupListType().getType();
                    // The master playlist text is parsed as a list of JellyfinLineup entries using
                    // the type from LineupListType.
                    lineups = (List) gson.d(playlist, type);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            groupNames = GenreCatalog.getGroupNames(GenreSetupFragment.this.getActivity());

            // Entries that are null or have no ChannelName get no row, but their index is still
            // counted, so row ids stay tied to lineup positions.
            if (lineups != null && lineups.size() > 0) {
                for (int i = 0; i < lineups.size(); i++) {
                    if (lineups.get(i) != null && lineups.get(i).ChannelName != null) {
                        String channelName = lineups.get(i).ChannelName;
                        String group = lineups.get(i).Group;
                        if (!TextUtils.isEmpty(group)) {
                            try {
                                // Group is a comma-separated list, and each entry counts once per
                                // channel, e.g. "News,Sports" adds 1 to News and 1 to Sports.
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
                        ArrayList<androidx.leanback.widget.k0_2> subActions = new ArrayList<>();
                        // ids carry the lineup index: 500+ for the channel, 300+ for its genre options
                        action = new androidx.leanback.widget.k0_2();
                        action.a = i + 500;
                        action.c = channelName;
                        action.g = null;
                        action.d = null;
                        action.h = null;
                        action.b = null;
                        action.i = 0;
                        action.j = 524289;
                        action.k = 524289;
                        action.l = 1;
                        action.m = 1;
                        action.f = 112;
                        action.n = 0;
                        action.o = subActions;
                        // Starts at 1, so catalog entry 0 never becomes an option. An option
                        // starts checked when the channel's group text contains its name.
                        for (int j = 1; j < groupNames.length; j++)
                        {
                            androidx.leanback.widget.k0_2.a_2 subAction = new androidx.leanback.widget.k0_2.a_2(getActivity());
                            subAction.b = i + 300;
                            subAction.c = groupNames[j];
                            subAction.b(-1);
                            subAction.c(!TextUtils.isEmpty(group) && group.contains(groupNames[j]));
                            subActions.add(subAction.p());
                        }
                        guidedActionItemsList.add(action);
                    }
                }
            }
       }
    }

    @Override
    public void z(ArrayList actions) {
        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = 9L;
        builder.h(true);
        builder.c = getString(R.string.save);
        builder.d(9L);
        androidx.leanback.widget.k0_2 action = builder.p();
        actions.add(action);
        builder = new k0_2.a_2(getActivity());
        builder.b = 1L;
        builder.h(true);
        builder.c = getString(R.string.cancel);
        builder.d(1L);
        action = builder.p();
        actions.add(action);
        // The Preview toggle's initial state comes from the static previewEnabled, so it carries
        // over between visits.
        builder = new k0_2.a_2( /* context */ null);
        builder.b = 92L;
        builder.c = "Preview";
        builder.b(-1);
        builder.c(previewEnabled);
        action = builder.p();
        actions.add(action);
    }

    @Override
    public j0_2.a_2 A() {
        String title = getString(R.string.setup_set_genres);
        String breadcrumb = getString(R.string.setup_set_genres_desc);
        return new j0_2.a_2(title, breadcrumb, null, null);
    }

    @Override
    public j0_2 B() {
        j0_2 gs = new ChannelEditGuidance();
        return gs;
    }

    @Override
    public void i(androidx.leanback.widget.k0_2 action)
    {
        // Preview only reacts to channel rows (ids 500 and up). It shows the channel's group text
        // and schedules its URL. Removing the pending load before posting means fast scrolling
        // across rows starts only the last one, 100 ms after it was reached.
        if(previewEnabled)
        {
            if(lineups != null) {
                if (lineups.size() > 0) {
                    if (action.a >= 500) {
                        // The row id minus 500 gives the lineup index, e.g. id 503 selects
                        // lineups.get(3).
                        int ai = (int) action.a - 500;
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
    public void C(final androidx.leanback.widget.k0_2 action)
    {
        // Ids match the buttons built in z: 9 is Save, 1 is Cancel and 92 is the Preview toggle.
        if (action.a == 9) {
            ArrayList<String> targetAdditions = new ArrayList<>();

            groupNames = GenreCatalog.getGroupNames(getActivity());

            int selectedIndex = -1;
            services = serviceLoader.loadServices();
            if(services.size() > 0)
            {
                for(int i=0; i<services.size(); i++)
                {
                    if(services.get(i).getServiceType() == serviceType) {
                        if (services.get(i).getServiceName().equals(serviceName)) {
                            selectedIndex = i;
                            try {
                                // The service's first existing active group is kept at the head of
                                // the new list. When it has none, the exception is caught and the
                                // list starts empty.
                                targetAdditions.add(services.get(i).getActiveGroups().get(0));
                            }
                            catch(Exception me)
                            {
                                me.printStackTrace();
                            }
                            // Index 0 of the catalog is skipped, as in the option list. Only
                            // genres with a positive count are added, each once, in catalog order.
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
                // Services are saved only when at least one service was loaded.
                serviceLoader.saveServices(services);
            }
            try {
                int index = selectedIndex;
                // The lineups, including group edits made through the genre options, are
                // serialized back. The completion dialog is posted to the UI thread because the
                // callback may run elsewhere.
                jellyfinClient.writeMaster(new com.google.gson.i_2().i(lineups), new CacheManager.CacheCallback() {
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
            if (action.a == 1) {
                this.requireActivity().getSupportFragmentManager().P();
            }
        else
            if (action.a == 92)
            {
                // Turning preview off also cancels a queued load and releases the player, so
                // nothing keeps playing while the toggle is off.
                previewEnabled = action.d();
                if(!previewEnabled)
                {
                    handler.removeCallbacks(loadTask);
                    getActivity().runOnUiThread(new PlayerReleaser(GenreSetupFragment.this));
                }
            }
    }

    @Override
    public boolean H(final androidx.leanback.widget.k0_2 action)
    {
        // Genre option ids are 300 plus the lineup index, e.g. 302 edits lineups.get(2). A checked
        // option adds 1 to its count and appends the genre after a comma, unless the group text
        // already contains it.
        if(action.a >= 300)
        {
            int ai = (int)action.a - 300;
            String itemText = action.c.toString();
            if(lineups != null && lineups.size() > 0)
            {
                if(String.valueOf(action.d()).equals("true") && lineups.get(ai) != null) {
                    if (!groupCounts.containsKey(itemText)) {
                        groupCounts.put(itemText, 1);
                    }
                    else {
                        groupCounts.put(itemText, groupCounts.get(itemText) + 1);
                    }
                    if(TextUtils.isEmpty(lineups.get(ai).Group)) {
                        lineups.get(ai).Group = itemText;
                    }
                    else
                    {
                        if(!lineups.get(ai).Group.contains(itemText))
                        {
                            lineups.get(ai).Group = lineups.get(ai).Group+","+itemText;
                        }
                    }
                }
                else {
                    // Removing ",name" first drops a middle or last entry together with its
                    // separator, e.g. "News,Sports" without "Sports" becomes "News". Only a genre
                    // without a leading comma is removed bare.
                    if(lineups.get(ai).Group.contains(","+itemText)) {
                        lineups.get(ai).Group = lineups.get(ai).Group.replace(","+itemText, "");
                    }
                    else
                    {
                        if(lineups.get(ai).Group.contains(itemText))
                        {
                            lineups.get(ai).Group = lineups.get(ai).Group.replace(itemText, "");
                        }
                    }
                    // The count is only decremented for genres already in groupCounts, so an
                    // unknown genre adds no entry here.
                    if(groupCounts.containsKey(itemText))
                    {
                        groupCounts.put(itemText, groupCounts.get(itemText)-1);
                    }
                }
            }
        }
        // Returns false for every action.
        return false;
    }

    @Override
    public long E(androidx.leanback.widget.k0_2 action) {
        return -3L;
    }

    //
    //--------------------------------------------------------------------------------------------------------------
    //

    public static final class PlayerEventListener implements m1.o0_2.c_2
    {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

        @Override
        public void onPlayerError(m1.m0_2 error) {
            error.getMessage();
        }
    }

    public final class StreamLoader implements Runnable
    {
        private final GenreSetupFragment fragment;

        public StreamLoader(GenreSetupFragment fr) {
            fragment = fr;
        }

        /**
         * The callable does no work. Success hops to the UI thread and reads pendingUrl at that
         * moment, not when this runnable was posted, so the most recently selected channel wins.
         */
        @Override
        public void run() {
            try {
                AsyncTask2 task = AsyncTask2.runAsync(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return "";
                    }
                });
                task.successHandler = new AsyncTask2.SuccessHandler<String>()
                {
                    @Override
                    public void handleSuccess(AsyncTask2.Result<String> result) {
                        result.get();
                        GenreSetupFragment.this.getActivity().runOnUiThread(new PlayerStarter(loadTask, pendingUrl));
                    }
                };
                task.errorHandler = new AsyncTask2.ErrorHandler() {
                    @Override
                    public void handleError(Throwable t) {
                        t.printStackTrace();
                    }
                };
                // Drops any copy of this loader still queued on the handler.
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
                // A starter that runs after another has already cleared fragment.pendingUrl does
                // nothing, so a duplicate post never rebuilds the player.
                if(fragment.pendingUrl != null)
                {
                    String pendingUrl = url;
                    // Any earlier preview player is released before a new one is built, so at most
                    // one stream plays at a time.
                    if (fragment.player != null) {
                        fragment.player.release();
                        fragment.player        = null;
                        fragment.trackSelector = null;
                        fragment.renderersFactory = null;
                        fragment.playerView       = null;
                    }
                    androidx.fragment.app.t_2 usingNewTrackSelectionParameters = GenreSetupFragment.this.getActivity();
                    h2.j_2.c_2.a_2 applicationCodecMode = new h2.j_2.c_2.a_2(usingNewTrackSelectionParameters);
                    applicationCodecMode.w = false;
                    applicationCodecMode.M = true;
                    applicationCodecMode.F = true;
                    applicationCodecMode.B = true;
                    applicationCodecMode.y = true;
                    fragment.trackSelectorParams = new h2.j_2.c_2(applicationCodecMode);
                    fragment.trackSelector = new h2.j_2(GenreSetupFragment.this.getActivity());
                    fragment.trackSelector.g(fragment.trackSelectorParams);
                    i2.e bandwidthRepeatableProgressMeter = new i2.e();
                    androidx.media3.exoplayer.i_2 bufferRequestBufferLow = new androidx.media3.exoplayer.i_2(bandwidthRepeatableProgressMeter, 150000, 150000, 2500, 5000, -1, false, 0, false);
                    fragment.renderersFactory = new androidx.media3.exoplayer.k_2(GenreSetupFragment.this.getActivity());
                    fragment.renderersFactory.c = 1;
                    fragment.renderersFactory.d = true;
                    fragment.playerView = (PlayerView) GenreSetupFragment.this.getActivity().findViewById(R.id.genre_player);
                    fragment.playerView.setVisibility(View.VISIBLE);
                    String dataSourceUserAgent = PlayerSettings.getUserAgent(GenreSetupFragment.this.getActivity());
                    androidx.media3.exoplayer.m_2.b_2 setUseLazyPreparation = new androidx.media3.exoplayer.m_2.b_2(GenreSetupFragment.this.getActivity());
                    setUseLazyPreparation.c = new androidx.media3.exoplayer.q_2(fragment.renderersFactory);
                    setUseLazyPreparation.a(bufferRequestBufferLow);
                    setUseLazyPreparation.b(fragment.trackSelector);
                    androidx.media3.exoplayer.p0_2 exoPlayer = new androidx.media3.exoplayer.p0_2(setUseLazyPreparation, null);
                    fragment.player = exoPlayer;
                    exoPlayer.Q(new PlayerEventListener());
                    fragment.playerView.setPlayer(fragment.player);
                    fragment.playerView.setControllerShowTimeoutMs(1000);
                    fragment.player.x(true);
                    try {
                        // The resolver's list holds the playable URL at index 2. If resolution
                        // throws, the unresolved lineup URL is played as is.
                        pendingUrl = (String) StreamUrlResolver.resolveUrl(GenreSetupFragment.this.getActivity(), pendingUrl).get(2);
                    } catch (Exception nme) {
                        nme.printStackTrace();
                    }
                    e2.a_2 mediaSource = null;
                    // Cleared before the source is built, so the guard at the top rejects any
                    // starter that follows this one.
                    fragment.pendingUrl = null;
                    String outputUrl = pendingUrl;
                    // The value computed from the last path segment picks the source. 2 builds an
                    // HLS source; 4 and every other value build the same progressive source.
                    switch(p1.f0_2.J(Uri.parse(outputUrl).getLastPathSegment()))
                    {
                        case 2: { // HLS
                            androidx.media3.exoplayer.hls.d_2 setMimeType = new androidx.media3.exoplayer.hls.d_2(9);
                            r1.k_2.a_2 cacheReadDataSource = new r1.k_2.a_2();
                            cacheReadDataSource.e = true;
                            cacheReadDataSource.b = dataSourceUserAgent;
                            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(new r1.i_2.a_2(GenreSetupFragment.this.getActivity(), cacheReadDataSource));
                            hlsFactory.b = setMimeType;
                            mediaSource = hlsFactory.a(m1.c0_2.a(Uri.parse(outputUrl)));
                        } break;
                        case 4: {
                            r1.k_2.a_2 httpSource = new r1.k_2.a_2();
                            httpSource.e = true;
                            httpSource.b = dataSourceUserAgent;
                            r1.i_2.a_2 dataSourceProgressiveSource = new r1.i_2.a_2(GenreSetupFragment.this.getActivity(), httpSource);
                            j2.j_2 extractorsFactory = new j2.j_2();
                            androidx.media3.exoplayer.q0_2 setLoadErrorHandlingPolicy = new androidx.media3.exoplayer.q0_2(extractorsFactory);
                            Object drmLock = new Object();
                            m1.c0_2 mediaItem = m1.c0_2.a(Uri.parse(outputUrl));
                            m1.c0_2.e drmConfiguration = mediaItem.b.c;
                            y1.i_2 drmSessionManager;
                            if (drmConfiguration != null && p1.f0_2.a >= 18) {
                                synchronized (drmLock) {
                                    drmSessionManager = !p1.f0_2.a(drmConfiguration, null) ? y1.d_2.a(drmConfiguration) : null;
                                }
                            } else {
                                drmSessionManager = y1.i_2.a;
                            }
                            mediaSource = (new e2.a0_2(mediaItem, dataSourceProgressiveSource, setLoadErrorHandlingPolicy, drmSessionManager, new i2.h_2(), 1048576));
                        } break;
                        default: {
                            r1.k_2.a_2 httpSource2 = new r1.k_2.a_2();
                            httpSource2.e = true;
                            httpSource2.b = dataSourceUserAgent;
                            r1.i_2.a_2 dataSourceProgressiveSource2 = new r1.i_2.a_2(GenreSetupFragment.this.getActivity(), httpSource2);
                            j2.j_2 extractorsFactory2 = new j2.j_2();
                            androidx.media3.exoplayer.q0_2 setLoadErrorHandlingPolicy2 = new androidx.media3.exoplayer.q0_2(extractorsFactory2);
                            Object drmLock2 = new Object();
                            m1.c0_2 mediaItem2 = m1.c0_2.a(Uri.parse(outputUrl));
                            m1.c0_2.e drmConfiguration2 = mediaItem2.b.c;
                            y1.i_2 drmSessionManager2;
                            if (drmConfiguration2 != null && p1.f0_2.a >= 18) {
                                synchronized (drmLock2) {
                                    drmSessionManager2 = !p1.f0_2.a(drmConfiguration2, null) ? y1.d_2.a(drmConfiguration2) : null;
                                }
                            } else {
                                drmSessionManager2 = y1.i_2.a;
                            }
                            mediaSource = (new e2.a0_2(mediaItem2, dataSourceProgressiveSource2, setLoadErrorHandlingPolicy2, drmSessionManager2, new i2.h_2(), 1048576));
                        } break;
                    }
                    fragment.player.z(mediaSource);
                    fragment.player.d();
                    // pendingUrl is cleared once more and any queued load is removed after
                    // playback starts.
                    loader.fragment.pendingUrl = null;
                    loader.fragment.handler.removeCallbacks(loader.fragment.loadTask);
                }
            }
        }
    }
}
