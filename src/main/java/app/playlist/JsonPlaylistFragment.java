package app.playlist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels.JellyfinCollections;
import com.solrorio.tuner.model.TunerModels.JellyfinLineup;
import com.solrorio.tuner.model.TvChannel;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import apicall.ApiCall.ApiException;
import apicall.ResultHolder;
import discovery.ServerDiscovery;
import app.iptv.ChannelResolver;
import app.iptv.JellyfinClient;
import org.jellyfin.sdk.api.client.ApiClient;
import org.jellyfin.sdk.api.client.exception.ApiClientException;
import org.jellyfin.sdk.api.operations.SystemApi;
import org.jellyfin.sdk.model.api.AuthenticationResult;
import org.jellyfin.sdk.model.api.PublicSystemInfo;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;
import store.IptvServiceLoader;

/**
 * Setup screen for a Jellyfin server. arg.db.index is -1 for a new service. Otherwise it is 1027
 * plus the position in services, so 1029 selects services.get(2). Much of the state is static so
 * the nested fragments and the background task can share it.
 */
public class JsonPlaylistFragment extends androidx.leanback.app.e0_2 {
    /**
     * Filled from discovery callbacks. contains() keeps one entry per equal ServerDiscoveryInfo.
     */
    public final ArrayList discoveredServers = new ArrayList<>();
    /**
     * Every load() after a save replaces this list, so references to older IptvService objects no
     * longer match stored entries.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Shared by ValidateServerTask, LoadLineupsRunnable and ChannelGroupsFragment. This file only
     * appends to it, except where LoadLineupsRunnable replaces it from the cached master.
     */
    public static List<JellyfinLineup> jellyfinLineups = new ArrayList<>();
    /**
     * A new service exists only here until ChannelGroupsFragment adds it to services and saves.
     */
    public static IptvService newService;
    public static IptvServiceLoader serviceStore;
    public static final PlaylistCache fileUtils = PlaylistCache.getInstance();
    public static androidx.leanback.widget.k0_2 selectedAction;
    /**
     * Server name with a leading underscore, set by ValidateServerTask. ChannelGroupsFragment
     * compares group names against it, so it must be set before that screen builds its actions.
     */
    public static String serverGroup;
    /**
     * Replaced by H, onResume and ValidateServerTask. Cache clearing and the group screen use
     * whichever instance was set last.
     */
    public static JellyfinClient jellyfinClient;
    /**
     * Written by the checkbox action 93 in C, before any save branch reads it.
     */
    public static boolean channelPrefixEnabled;
    /**
     * Written by the checkbox action 94 in C, before any save branch reads it.
     */
    public static boolean intOption1Enabled;
    public static ServerDiscovery discovery;

    /**
     * Appends to target one action built from id, title, description and checked.
     */
    public static void addActionItem(
            ArrayList target,
            long id,
            String title,
            String description,
            boolean checked) {
        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(null);
        builder.b = id;
        builder.c = title;
        builder.e = description;
        builder.m(true);
        builder.b(-1);
        builder.c(checked);
        target.add(builder.p());
    }

    /**
     * Handles every click. The checkbox flags update first, so the save branches below see the
     * current state. After that at most one branch runs, and each ends in return.
     */
    @Override
    public final void C(androidx.leanback.widget.k0_2 action) {
        if (action.n == -1 && action.a == 93) {
            channelPrefixEnabled = action.d();
        }
        if (action.n == -1 && action.a == 94) {
            intOption1Enabled = action.d();
        }
        CharSequence urlDisp = null;
        // The URL field is 1017 on the new-service form and 1027 when editing.
        long actId = 1027;
        if (getArguments().getLong("arg.db.index") == -1) {
            actId = 1017;
        }
        // Position in services, e.g. arg.db.index 1027 gives 0. It only has meaning when the
        // argument is above -1.
        long dbIdx = getArguments().getLong("arg.db.index") - 1027;
        if (getArguments().getLong("arg.db.index") >= -1) {
            // A failed read leaves urlDisp null, so newUrl stays empty and no save branch passes
            // the URL check.
            try {
                urlDisp = p(actId).d;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String newUrl = "";
        if (urlDisp != null) {
            newUrl = urlDisp.toString().trim();
            // a masked address keeps the stored playlist URL
            if (newUrl.startsWith("**********")) {
                newUrl = services.get((int) dbIdx).getPlaylistUrl();
            }
        }
        // New service: nothing is stored yet. The service is built in newService and validation
        // starts. An empty address, or one that is not a web URL, only returns.
        if (action.a == 5 && getArguments().getLong("arg.db.index") == -1) {
            if (!TextUtils.isEmpty(newUrl) && Patterns.WEB_URL.matcher(newUrl).matches() == true
            ) {
                CharSequence usrName = p(6).d;
                CharSequence passWd = p(7).d;
                String serverName;
                try {
                    // The server name only labels the service. Any failure here falls back to a
                    // name built from the clock.
                    ApiClient client = org.jellyfin.sdk.a_2.a(discovery.jellyfin, newUrl, null, 62);
                    ResultHolder future = new ResultHolder();
                    new SystemApi(client).getPublicSystemInfo(future);
                    serverName = ((PublicSystemInfo) future.get()).getServerName();
                } catch (Exception e) {
                    e.printStackTrace();
                    serverName = null;
                }
                // Seconds since the epoch, e.g. 1234567890123 ms gives "1234567890".
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                String serviceName = TextUtils.isEmpty(serverName) ? androidx.activity.a0_2.f("JF:", timestamp)
                        : androidx.activity.a0_2.f("JF:", serverName);
                // Type 1007 marks a Jellyfin service across these screens.
                newService = new IptvService(1007, serviceName);
                // Empty fields become "", so the toString().trim() calls below never meet null.
                if (TextUtils.isEmpty(usrName)) {
                    usrName = "";
                }
                if (TextUtils.isEmpty(passWd)) {
                    passWd = "";
                }
                if (!TextUtils.isEmpty(null)) {
                    newService.setEPG2(null);
                }
                //default EPG hosting URL
                newService.setEPG1("http://jellyfin.default");
                if (channelPrefixEnabled == true) {
                    newService.setChannelPrefix(1);
                } else {
                    newService.setChannelPrefix(0);
                }
                if (intOption1Enabled == true) {
                    newService.setIntOption1(1);
                } else {
                    newService.setIntOption1(0);
                }
                newService.setXcUsername(usrName.toString().trim());
                newService.setXcPassword(passWd.toString().trim());
                newService.setPlaylistUrl(newUrl);
                // Index -1 tells ValidationFragment there is no stored master to read.
                androidx.leanback.app.e0_2 ufrag = ValidationFragment.newInstance(-1,
                        newUrl, usrName.toString().trim(), passWd.toString().trim(), null);
                androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
            }
            return;
        }
        // Edit and validate: updates the stored entry, saves and reloads, then runs validation
        // again for this index.
        if (action.a == 5 && getArguments().getLong("arg.db.index") > -1) {
            if (!TextUtils.isEmpty(null)) {
                if ((services.get((int) dbIdx).getEPG2() != null && !services.get((int) dbIdx).getEPG2().equals(null))
                        || services.get((int) dbIdx).getEPG2() == null) {
                    services.get((int) dbIdx).setEPG2(null);
                }
            }
            //default EPG hosting URL
            services.get((int) dbIdx).setEPG1("http://jellyfin.default");
            if (!TextUtils.isEmpty(newUrl) && Patterns.WEB_URL.matcher(newUrl).matches() == true
            ) {
                if (!services.get((int) dbIdx).getPlaylistUrl().equals(newUrl)) {
                    services.get((int) dbIdx).setPlaylistUrl(newUrl);
                }

                CharSequence usrName = p(16).d;
                CharSequence passWd = p(17).d;
                if (TextUtils.isEmpty(usrName)) {
                    usrName = "";
                }
                if (TextUtils.isEmpty(passWd)) {
                    passWd = "";
                }
                if (channelPrefixEnabled == true) {
                    services.get((int) dbIdx).setChannelPrefix(1);
                } else {
                    services.get((int) dbIdx).setChannelPrefix(0);
                }
                if (intOption1Enabled == true) {
                    services.get((int) dbIdx).setIntOption1(1);
                } else {
                    services.get((int) dbIdx).setIntOption1(0);
                }
                // A stored username or password that is null is never overwritten here, even when
                // a value was typed.
                if (services.get((int) dbIdx).getXcUsername() != null) {
                    if (!services.get((int) dbIdx).getXcUsername().equals(usrName.toString().trim())) {
                        services.get((int) dbIdx).setXcUsername(usrName.toString().trim());
                    }
                }
                if (services.get((int) dbIdx).getXcPassword() != null) {
                    if (!services.get((int) dbIdx).getXcPassword().equals(passWd.toString().trim())) {
                        services.get((int) dbIdx).setXcPassword(passWd.toString().trim());
                    }
                }
                //don't update XC URL here...
                serviceStore.save(services);
                // Reloading right after the save makes services match what is stored before dbIdx
                // is used again. Validation and later screens then read the edited entry.
                services = serviceStore.load();
                try {
                    // Copies for the anonymous Runnable, which can only capture effectively final
                    // locals.
                    CharSequence finalPassWd = passWd;
                    CharSequence finalUsrName = usrName;
                    long finalDbIdx = dbIdx;
                    String finalNewUrl = newUrl;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            androidx.leanback.app.e0_2 ufrag = ValidationFragment.newInstance((int) finalDbIdx,
                                    finalNewUrl, finalUsrName.toString().trim(), finalPassWd.toString().trim(), null);
                            androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Edit and choose grouping: the same save as action 5, but it then opens GroupModeFragment
        // for this service name instead of validating.
        if (action.a == 0 && getArguments().getLong("arg.db.index") > -1) {
            if (!TextUtils.isEmpty(null)) {
                if ((services.get((int) dbIdx).getEPG2() != null && !services.get((int) dbIdx).getEPG2().equals(null))
                        || services.get((int) dbIdx).getEPG2() == null) {
                    services.get((int) dbIdx).setEPG2(null);
                }
            }
            //default EPG hosting URL
            services.get((int) dbIdx).setEPG1("http://jellyfin.default");
            if (!TextUtils.isEmpty(newUrl) && Patterns.WEB_URL.matcher(newUrl).matches() == true
            ) {
                if (!services.get((int) dbIdx).getPlaylistUrl().equals(newUrl)) {
                    services.get((int) dbIdx).setPlaylistUrl(newUrl);
                }

                CharSequence usrName = p(16).d;
                CharSequence passWd = p(17).d;
                if (TextUtils.isEmpty(usrName)) {
                    usrName = "";
                }
                if (TextUtils.isEmpty(passWd)) {
                    passWd = "";
                }
                if (channelPrefixEnabled == true) {
                    services.get((int) dbIdx).setChannelPrefix(1);
                } else {
                    services.get((int) dbIdx).setChannelPrefix(0);
                }
                if (intOption1Enabled == true) {
                    services.get((int) dbIdx).setIntOption1(1);
                } else {
                    services.get((int) dbIdx).setIntOption1(0);
                }
                if (services.get((int) dbIdx).getXcUsername() != null) {
                    if (!services.get((int) dbIdx).getXcUsername().equals(usrName.toString().trim())) {
                        services.get((int) dbIdx).setXcUsername(usrName.toString().trim());
                    }
                }
                if (services.get((int) dbIdx).getXcPassword() != null) {
                    if (!services.get((int) dbIdx).getXcPassword().equals(passWd.toString().trim())) {
                        services.get((int) dbIdx).setXcPassword(passWd.toString().trim());
                    }
                }
                //don't update XC URL here...
                serviceStore.save(services);
                services = serviceStore.load();
                // Read after the reload so the name comes from the stored entry.
                String finalServiceName = services.get((int) dbIdx).getServiceName();
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupModeFragment ufrag = new GroupModeFragment();
                            Bundle args = new Bundle();
                            args.putString("arg.servicename.idx", finalServiceName);
                            args.putInt("arg.servicetype.idx", 1007);
                            ufrag.setArguments(args);
                            androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Deletion only marks the entry: name "Deleted", type 0, active -1. The entry stays in the
        // list, so the positions of the other services, and the arg.db.index values built from
        // them, do not shift.
        if (action.a == 2 && getArguments().getLong("arg.db.index") > -1) {
            long dbIdx2 = getArguments().getLong("arg.db.index") - 1027;
            // An out-of-range index is caught here, and the list is then saved unchanged.
            try {
                services.get((int) dbIdx2).setServiceName("Deleted");
                services.get((int) dbIdx2).setServiceType(0);
                services.get((int) dbIdx2).setActive(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            serviceStore.save(services);
            services = serviceStore.load();
            requireActivity().getSupportFragmentManager().P();
            int mContainerId = requireActivity().getSupportFragmentManager().F(0).getId();
            requireActivity().getSupportFragmentManager().Q(mContainerId, false);
            androidx.leanback.app.e0_2 ufrag = new PlaylistSetupFragment2();
            androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
            return;
        }
        // Clears cached data for this service: the playlist, the server master file and each EPG
        // source.
        if (action.a == 92 && getArguments().getLong("arg.db.index") > -1) {
            long dbIdx2 = getArguments().getLong("arg.db.index") - 1027;
            String plFile = services.get((int) dbIdx2).getPlaylistUrl();
            fileUtils.clearCache(getActivity(), plFile);
            JellyfinClient jf = jellyfinClient;
            // Resets cacheDir under the app files directory, ending in "/tempdata/jellyfin/".
            jf.cacheDir = jf.context.getFilesDir().getAbsolutePath() + "/tempdata/jellyfin/";
            try {
                // The file name is the server URL passed through CacheManager.toFileName, plus
                // "_JFMASTER". jf must already be set, as onResume does for a stored URL.
                String filename = CacheManager.toFileName(jf.serverUrl);
                CacheManager.deleteFile(new File(jf.cacheDir, filename + "_JFMASTER"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //EPG Files
            if (services.get((int) dbIdx2).getEPG1() != null) {
                if (services.get((int) dbIdx2).getEPG1().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG1().startsWith("file")) {
                    fileUtils.clearCache(getActivity(), services.get((int) dbIdx2).getEPG1());
                }
            }
            if (services.get((int) dbIdx2).getEPG2() != null) {
                if (services.get((int) dbIdx2).getEPG2().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG2().startsWith("file")) {
                    fileUtils.clearCache(getActivity(), services.get((int) dbIdx2).getEPG2());
                }
            }
            if (services.get((int) dbIdx2).getEPG3() != null) {
                if (services.get((int) dbIdx2).getEPG3().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG3().startsWith("file")) {
                    fileUtils.clearCache(getActivity(), services.get((int) dbIdx2).getEPG3());
                }
            }
            if (services.get((int) dbIdx2).getEPG4() != null) {
                if (services.get((int) dbIdx2).getEPG4().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG4().startsWith("file")) {
                    fileUtils.clearCache(getActivity(), services.get((int) dbIdx2).getEPG4());
                }
            }

            ToastHelper th = new ToastHelper(getActivity());
            th.show(getActivity().getResources().getString(R.string.cache_cleared),
                    getActivity().getResources().getString(R.string.notice));

            return;
        }
        if (action.a == 1) {
            requireActivity().getSupportFragmentManager().P();
        }
    }

    @Override
    public final long E(final androidx.leanback.widget.k0_2 action) {
        if (action.a == 1017) {
            CharSequence pl = p(1017).h;
            if (!TextUtils.isEmpty(pl)) {
                if (!pl.equals("http://")) {
                    p(1017).d = pl;
                    w(q(1017));
                }
            }
        }
        if (action.a == 1027) {
            CharSequence pl = p(1027).h;
            if (!TextUtils.isEmpty(pl)) {
                if (!pl.equals("http://")) {
                    p(1027).d = pl;
                    w(q(1027));
                }
            }
        }
        return -2L;
    }

    /**
     * Puts action.toString() into the URL field that fits the form (1017 when new, 1027 when
     * editing). It then connects to that address and shows its public info in the guidance
     * description. Always returns true.
     */
    @Override
    public final boolean H(final androidx.leanback.widget.k0_2 action) {
        String pl = action.toString();
        if (getArguments().getLong("arg.db.index") == -1) {
            if (!TextUtils.isEmpty(action.toString())) {
                if (!TextUtils.isEmpty(pl)) {
                    p(1017).d = pl;
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    w(q(1017));
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (getArguments().getLong("arg.db.index") > -1) {
            if (!TextUtils.isEmpty(action.toString())) {
                if (!TextUtils.isEmpty(pl)) {
                    p(1027).d = pl;
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    w(q(1027));
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(pl)) {
            try {
                // jellyfinClient is replaced with a client for the chosen address, and later steps
                // reuse it.
                Fragment thisFrag = JsonPlaylistFragment.this;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() { try {
                        jellyfinClient = new JellyfinClient(thisFrag.getActivity(), pl);
                        ResultHolder future = new ResultHolder();
                        new SystemApi(jellyfinClient.apiClient).getPublicSystemInfo(future);
                        // Any failure on the way, such as an unreachable server, is swallowed and
                        // the description stays as it was.
                        PublicSystemInfo pu = (PublicSystemInfo) future.get();
                        String info = "";
                        // One field per line, e.g. "Name: ...\nProductName: ...\nVersion:
                        // ...\nOperatingSystem: ...".
                        info = info + "Name: " + pu.getServerName() + "\n";
                        info = info + "ProductName: " + pu.getProductName() + "\n";
                        info = info + "Version: " + pu.getVersion() + "\n";
                        info = info + "OperatingSystem: " + pu.getOperatingSystem() + "\n";
                        ((TextView) thisFrag.getView().findViewById(R.id.guidance_description)).setText(info);

                    } catch (Exception e) {
                    } }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Loads services from the store and builds one placeholder action with id 111 and
     * R.string.processing.
     */
    @Override
    public final void x(ArrayList actions) {

        Handler handler = new Handler();
        serviceStore = new IptvServiceLoader(getActivity());
        services = serviceStore.load();

        ErrorFragment messageFragment = new ErrorFragment();
        PrefsHelper.getInstance(getActivity());
        final androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder.b = 111;
        builder.o(R.string.processing);
        builder.l();
        actions.add(builder.p());

    }

    /**
     * One action with id 44444 and the continue label.
     */
    @Override
    public final void z(ArrayList actions) {
        final androidx.leanback.widget.k0_2.a_2 builder2 = new androidx.leanback.widget.k0_2.a_2(getActivity());
        builder2.b = 44444;
        builder2.h(false);
        builder2.c = getString(R.string.continue_txt);
        builder2.l();
        builder2.i();
        builder2.d(44444);
        actions.add(builder2.p());
    }

    @Override
    public final void D() {
    }

    @Override
    public final void i(androidx.leanback.widget.k0_2 action) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * For an existing service, points jellyfinClient at the stored playlist URL and shows that
     * server's info. A bad index leaves the URL empty, so nothing is fetched.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (getArguments().getLong("arg.db.index") > -1) {
            try {
                long dbIdx = getArguments().getLong("arg.db.index") - 1027;
                String plSrc = "";
                try {
                    plSrc = services.get((int) dbIdx).getPlaylistUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String thisUrl = plSrc;
                Fragment thisFrag = JsonPlaylistFragment.this;
                if (!TextUtils.isEmpty(thisUrl)) {
                    try {
                        String tempUrl = thisUrl;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    jellyfinClient = new JellyfinClient(thisFrag.getActivity(), tempUrl);
                                    ResultHolder future = new ResultHolder();
                                    new SystemApi(jellyfinClient.apiClient).getPublicSystemInfo(future);
                                    PublicSystemInfo pu = (PublicSystemInfo) future.get();
                                    String info = "";
                                    info = info + "Name: " + pu.getServerName() + "\n";
                                    info = info + "ProductName: " + pu.getProductName() + "\n";
                                    info = info + "Version: " + pu.getVersion() + "\n";
                                    info = info + "OperatingSystem: " + pu.getOperatingSystem() + "\n";
                                    ((TextView) thisFrag.getView().findViewById(R.id.guidance_description)).setText(info);

                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Starts discovery each time the screen starts. Results are merged into discoveredServers
        // without duplicates.
        discovery = new ServerDiscovery();
        discovery.discover(new ServerDiscovery.Listener() {
            @Override
            public void onServersFound(ArrayList servers) {
                // A null or empty result still reaches the refresh below.
                if (servers != null) {
                    if (servers.size() > 0) {
                        for (int y = 0; y < servers.size(); y++) {
                            ServerDiscoveryInfo discSrv = (ServerDiscoveryInfo) servers.get(y);
                            if (discoveredServers != null) {
                                if (!discoveredServers.contains(discSrv)) {
                                    discoveredServers.add(discSrv);
                                }
                            }
                        }
                    }
                }
                try {
                    e_3.n = new ItemDiffCallback();
                    getActivity().runOnUiThread(new ServerListRefresher(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServerFound(ServerDiscoveryInfo server) {
                server.getAddress();
                server.getName();
                server.getId();
                server.getEndpointAddress();
            }

            @Override
            public void onDiscoveryComplete() {
            }
        });
    }

    /**
     * Picks how channels are grouped. "By Genre" (14) opens GenreSetupFragment2 and "By Channel"
     * (15) opens GenreSetupFragment. Any other action, Back (1) included, calls P().
     */
    public static class GroupModeFragment extends androidx.leanback.app.e0_2 {

        public GroupModeFragment() {
        }

        @Override
        public final androidx.leanback.widget.j0_2.a_2 A() {
            return new androidx.leanback.widget.j0_2.a_2(getString(R.string.setup_set_genres),
                    getString(R.string.setup_set_genres_desc), null,
                    null);
        }

        @Override
        public final void x(ArrayList actions) {
            final androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getContext());
            builder.b = 14;
            builder.c = "By Genre";
            builder.k(true);
            builder.h(true);
            actions.add(builder.p());
            final androidx.leanback.widget.k0_2.a_2 channelBuilder = new androidx.leanback.widget.k0_2.a_2(getContext());
            channelBuilder.b = 15;
            channelBuilder.c = "By Channel";
            channelBuilder.k(true);
            channelBuilder.h(true);
            actions.add(channelBuilder.p());
            final androidx.leanback.widget.k0_2.a_2 backBuilder = new androidx.leanback.widget.k0_2.a_2(getContext());
            backBuilder.b = 1;
            backBuilder.c = "Back";
            backBuilder.k(true);
            backBuilder.h(true);
            actions.add(backBuilder.p());

        }

        @Override
        public final void C(androidx.leanback.widget.k0_2 action) {
            // Read from arg.servicename.idx but passed on under arg.servicename.
            String serviceName = getArguments().getString("arg.servicename.idx");
            if (action.a == 14) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GenreSetupFragment2 ufrag = new GenreSetupFragment2();
                        Bundle args = new Bundle();
                        args.putString("arg.servicename", serviceName);
                        args.putInt("arg.servicetype", 1007);
                        ufrag.setArguments(args);
                        androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
                    }
                });
            } else if (action.a == 15) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GenreSetupFragment ufrag = new GenreSetupFragment();
                        Bundle args = new Bundle();
                        args.putString("arg.servicename", serviceName);
                        args.putInt("arg.servicetype", 1007);
                        ufrag.setArguments(args);
                        androidx.leanback.app.e0_2.m(requireActivity().getSupportFragmentManager(), ufrag);
                    }
                });
            } else {
                getFragmentManager().P();
            }

        }
    }

    /**
     * Shows progress while ValidateServerTask runs on its own thread. messageFragment is static so
     * the error runnables can reach it; onCreate and onStart recreate it.
     */
    public static class ValidationFragment extends androidx.leanback.app.e0_2 {
        public static ErrorFragment messageFragment;
        public final ArrayList<String> groupNames = new ArrayList<>();
        public ArrayList<TvChannel> channels = new ArrayList<>();

        public ValidationFragment() {
        }

        @Override
        public final androidx.leanback.widget.j0_2.a_2 A() {
            String village = getString(R.string.just_a_second);

            return new androidx.leanback.widget.j0_2.a_2(getString(R.string.setup_guidedstep_hdhomerun_title),
                    village, getString(R.string.setup_guidedstep_plvalidation_breadcrumb),
                    null);
        }

        @Override
        public final void x(ArrayList actions) {
            String srv_index = getArguments().getString("arg.server.index");
            int srv_idx = getArguments().getInt("arg.service.index");
            final androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
            builder.b = 1;
            builder.o(R.string.processing);
            builder.l();
            actions.add(builder.p());
        }

        /**
         * arg.server.index carries the server address, and arg.idx.index the service position or
         * -1. arg.service.index is always 1007, so onStart always starts validation.
         */
        public static ValidationFragment newInstance(int idx, String srv_index, String username, String passw, String epgurl) {
            ValidationFragment fragment = new ValidationFragment();
            Bundle args = new Bundle();
            args.putString("arg.server.index", srv_index);
            args.putString("arg.user.index", username);
            args.putString("arg.pass.index", passw);
            args.putInt("arg.service.index", 1007);
            args.putInt("arg.idx.index", idx);
            args.putString("arg.epg.index", epgurl);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final androidx.leanback.widget.q0_2 y() {
            return new ProgressActionStylist();
        }

        /**
         * Each onStart starts a new validation thread, so coming back to this screen runs the
         * whole check again.
         */
        @Override
        public final void onStart() {
            super.onStart();
            getActivity();
            messageFragment = new ErrorFragment();
            if (getArguments().getInt("arg.service.index") == 1007) {
                ((TextView) getView().findViewById(R.id.guidance_description)).setText(
                        getString(R.string.download_and_analyse));
                Thread validationTask = new Thread(new ValidateServerTask(this));
                validationTask.start();
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity();
            messageFragment = new ErrorFragment();
            PrefsHelper.getInstance(getActivity());
        }

    }

    public JsonPlaylistFragment() {
    }

    @Override
    public final int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final androidx.leanback.widget.j0_2.a_2 A() {
        String titleString = getString(R.string.setup_guidedstep_jellyfin_title);
        String descString = getString(R.string.setup_guidedstep_jellyfin_breadcrumb);
        String breadcrumb = getString(R.string.setup_guidedstep_jellyfin_description);
        // Guidance
        Drawable guidanceIcon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new androidx.leanback.widget.j0_2.a_2(titleString, breadcrumb, descString,
                null);
    }

    @Override
    public final androidx.leanback.widget.q0_2 y() {
        return new ActionStylist();
    }

    /**
     * Used when validation found no lineups. Calls P(), then puts messageFragment with code
     * JELLY02 into android.R.id.content.
     */
    public static class ShowNoChannelsRunnable implements Runnable {
        final ValidateServerTask task;

        ShowNoChannelsRunnable(final ValidateServerTask task) {
            this.task = task;

        }

        @Override
        public void run() {
            ValidationFragment vf = task.fragment;
            vf.requireActivity().getSupportFragmentManager().P();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.t(vf.getString(R.string.m3ulist_error,
                    "JELLY02", "No Channels Found. Try again..."));
            androidx.fragment.app.h0 manager = vf.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
            transaction.e(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.c(null);
            transaction.h();
        }
    }

    /**
     * The same display for failures from loadChannels, with code JELLY03 and the message prefixed
     * by "SYNC ERROR: ".
     */
    public static class ShowSyncErrorRunnable implements Runnable {
        final ValidateServerTask task;
        final String msg;

        ShowSyncErrorRunnable(final ValidateServerTask task, final String msg) {
            this.task = task;
            this.msg = msg;

        }

        @Override
        public void run() {
            ValidationFragment vf = task.fragment;
            vf.requireActivity().getSupportFragmentManager().P();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.t(vf.getString(R.string.m3ulist_error,
                    "JELLY03", "SYNC ERROR: " + msg));
            androidx.fragment.app.h0 manager = vf.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
            transaction.e(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.c(null);
            transaction.h();
        }
    }

    /**
     * The same display for API client failures, with code JELLY04 and the message prefixed by "API
     * ERROR: ".
     */
    public static class ShowApiErrorRunnable implements Runnable {
        final ValidateServerTask task;
        final String msg;

        ShowApiErrorRunnable(final ValidateServerTask task, final String msg) {
            this.task = task;
            this.msg = msg;

        }

        @Override
        public void run() {
            ValidationFragment vf = task.fragment;
            vf.requireActivity().getSupportFragmentManager().P();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.t(vf.getString(R.string.m3ulist_error,
                    "JELLY04", "API ERROR: " + msg));
            androidx.fragment.app.h0 manager = vf.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
            transaction.e(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.c(null);
            transaction.h();
        }
    }

    /**
     * Opens ChannelGroupsFragment with the collected group names. arg.lineup.link carries the
     * server address.
     */
    public static class LoadLineupsRunnable implements Runnable {
        final ValidateServerTask task;
        final String lineupLink;

        LoadLineupsRunnable(final ValidateServerTask task, final String lineupLink) {
            this.task = task;
            this.lineupLink = lineupLink;

        }

        @Override
        public void run() {
            int srv_idx = task.fragment.getArguments().getInt("arg.idx.index");
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            ValidationFragment vf = task.fragment;
            vf.requireActivity().getSupportFragmentManager().P();
            int cnt = jellyfinLineups.size();
            ChannelGroupsFragment ufrag2 = new ChannelGroupsFragment();
            Bundle args = new Bundle();
            args.putStringArrayList("arg.group.index", vf.groupNames);
            args.putInt("arg.service.index", 1007);
            args.putInt("arg.idx.index", srv_idx);
            args.putString("arg.lineup.link", lineupLink);
            args.putString("arg.collection.link", null);
            // nothing collected: fall back to the cached lineup of the server
            if (cnt <= 0) {
                try {
                    String jfcLineups = jellyfinClient.readMaster();
                    com.google.gson.j_2 chLineups = new com.google.gson.j_2();
                    chLineups.l = true;
                    chLineups.g = true;
                    // Replaces the shared list from the cached master. If the file is missing or
                    // unreadable, the exception is printed and cnt stays at 0.
                    jellyfinLineups = (List<JellyfinLineup>) chLineups.a().d(jfcLineups, new ChannelListType().getType());
                    cnt = jellyfinLineups.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The count only feeds the results text in ChannelGroupsFragment.A, where 0 or less
            // gives blank text.
            args.putInt("arg.chan.index", cnt);
            ufrag2.setArguments(args);
            androidx.leanback.app.e0_2.m(vf.requireActivity().getSupportFragmentManager(), ufrag2);
        }
    }

    /**
     * Used for login failures. It builds a fresh ErrorFragment with the exception message. The try
     * keeps a failed requireActivity() from escaping onto the UI thread.
     */
    public static class ShowErrorRunnable implements Runnable {
        final ValidateServerTask task;
        final Exception e;

        ShowErrorRunnable(final ValidateServerTask task, final Exception e) {
            this.task = task;
            this.e = e;

        }

        @Override
        public void run() {
            try {
                ValidationFragment vf = task.fragment;
                vf.requireActivity().getSupportFragmentManager().P();
                ValidationFragment.messageFragment = new ErrorFragment();
                ValidationFragment.messageFragment.t(e.getMessage());
                androidx.fragment.app.h0 manager = vf.requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
                transaction.e(android.R.id.content, ValidationFragment.messageFragment, null);
                transaction.c(null);
                transaction.h();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Runs off the UI thread, in this order: read the cached master (stored services only), fetch
     * the server name, log in, load channels, build lineups and group names, then hand off to the
     * UI thread. Each failure shows its own message and stops the task.
     */
    public static class ValidateServerTask implements Runnable {
        private final ValidationFragment fragment;

        ValidateServerTask(final ValidationFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Gives this thread a Looper so that Toast.makeText in the catch below can run here.
            Looper.prepare();
            List<JellyfinLineup> channelLineups = new ArrayList<>();
            HashMap<String, String> groupMems = new HashMap<String, String>();
            HashMap<String, String> epgGroupMems = new HashMap<String, String>();
            String serverAddr = fragment.getArguments().getString("arg.server.index");
            String userName = fragment.getArguments().getString("arg.user.index");
            String passWd = fragment.getArguments().getString("arg.pass.index");
            int srv_idx = fragment.getArguments().getInt("arg.idx.index");
            jellyfinClient = new JellyfinClient(fragment.getActivity(), serverAddr);
            // Only stored services have a master to read; -1 skips it.
            if (srv_idx > -1) {
                String jfMaster = "";
                try {
                    jfMaster = jellyfinClient.readMaster();
                    com.google.gson.j_2 chLineups = new com.google.gson.j_2();
                    chLineups.l = true;
                    chLineups.g = true;
                    channelLineups = (List<JellyfinLineup>) chLineups.a().d(jfMaster, new LineupListType().getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (channelLineups != null && channelLineups.size() > 0) {
                    for (int y = 0; y < channelLineups.size(); y++) {
                        if (channelLineups.get(y) != null &&
                                channelLineups.get(y).ChannelName != null) {
                            ErrorFragment messageFragment = ValidationFragment.messageFragment;
                            String thisChan = channelLineups.get(y).ChannelName;
                            String thisGuid = channelLineups.get(y).EpgId;
                            String thisGroup = channelLineups.get(y).Group;
                            groupMems.put(channelLineups.get(y).ChannelName, channelLineups.get(y).Group);
                            epgGroupMems.put(channelLineups.get(y).EpgId, channelLineups.get(y).Group);
                        }
                    }
                }
            }
            String serverName = null;
            try {
                ApiClient m_client = org.jellyfin.sdk.a_2.a(discovery.jellyfin, serverAddr, null, 62);
                ResultHolder future = new ResultHolder();
                new SystemApi(m_client).getPublicSystemInfo(future);
                PublicSystemInfo pu = (PublicSystemInfo) future.get();
                serverName = pu.getServerName();
                // Prefixed with "_", e.g. "Den" becomes "_Den". serverGroup keeps it as the
                // fallback group name.
                serverName = "_" + serverName;
                serverGroup = serverName;
            } catch (Exception e) {
                // A server that does not answer ends the task with a toast, and no error screen is
                // shown.
                e.printStackTrace();
                try {
                    fragment.requireActivity().getSupportFragmentManager().P();
                    Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception ooops) {
                    ooops.printStackTrace();
                }
                return;
            }

            try {
                // Login must succeed before channels are loaded. The token and user id are not
                // kept here.
                AuthenticationResult aRes = jellyfinClient.loginForResult(userName, passWd);
                ErrorFragment messageFragment = ValidationFragment.messageFragment;
                Objects.toString(aRes.getUser().getId());
                aRes.getAccessToken();
            } catch (Exception e) {
                ErrorFragment messageFragment = ValidationFragment.messageFragment;
                fragment.getActivity().runOnUiThread(new ShowErrorRunnable(this, e));
                return;
            }
            HashMap<String, JellyfinCollections> collectionList = new HashMap<String, JellyfinCollections>();
            try {
                // lets the checked exception be caught here
                if (false) {
                    throw (ApiException) null;
                }
                fragment.getActivity();
                // intOption1Enabled is passed on as it was set on the form.
                fragment.channels = new ChannelResolver(jellyfinClient).loadChannels(intOption1Enabled);
            } catch (ApiException ex) {
                ex.printStackTrace();
                String outMsg = "Error";
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    outMsg = ex.getMessage();
                }
                fragment.getActivity().runOnUiThread(new ShowSyncErrorRunnable(this, outMsg));
                return;
            } catch (ApiClientException ex) {
                ex.printStackTrace();
                String outMsg = "Error";
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    outMsg = ex.getMessage();
                }
                fragment.getActivity().runOnUiThread(new ShowApiErrorRunnable(this, outMsg));
                return;
            }
            if (collectionList.size() > 0) {
                for (Map.Entry<String, JellyfinCollections> entry : collectionList.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        int itCount = entry.getValue().ItemCount;
                        if (!fragment.groupNames.contains(entry.getKey())) {
                            fragment.groupNames.add(entry.getKey());
                            ErrorFragment messageFragment = ValidationFragment.messageFragment;
                            String thisGroup = entry.getKey();
                        }
                    }
                }
                Collections.sort(fragment.groupNames, new NameComparator());
            }
            if (fragment.channels.size() > 0) {
                for (int x = 0; x < fragment.channels.size(); x++) {
                    JellyfinLineup channel = new JellyfinLineup();
                    // Each channel's id serves as both ChannelGUID and EpgId.
                    channel.ChannelGUID = fragment.channels.get(x).getId();
                    channel.ChannelLogo = fragment.channels.get(x).getIcon();
                    channel.ChannelNumber = fragment.channels.get(x).getDisplayNumber();
                    channel.ChannelName = fragment.channels.get(x).getDisplayName();
                    channel.EpgId = fragment.channels.get(x).getId();
                    channel.URL = fragment.channels.get(x).getPath();
                    channel.Group = fragment.channels.get(x).getGenres();
                    // A channel with no genres goes under the server group, e.g. "_Den".
                    if (serverName != null && TextUtils.isEmpty(channel.Group)) {
                        channel.Group = serverName;
                        if (!fragment.groupNames.contains(serverName)) {
                            fragment.groupNames.add(channel.Group);
                        }
                    } else if (!TextUtils.isEmpty(channel.Group)) {
                        // A comma list such as "News,Sports" adds "News" and "Sports" as groups.
                        // Parts are not trimmed, so "News, Sports" adds " Sports". channel.Group
                        // keeps the whole string.
                        String tempGroup = channel.Group;
                        List<String> thisGroups = new ArrayList<String>();
                        try {
                            thisGroups = Arrays.asList(tempGroup.split(","));
                        } catch (Exception exa) {
                            exa.printStackTrace();
                        }
                        if (thisGroups != null && thisGroups.size() > 0) {
                            for (int y = 0; y < thisGroups.size(); y++) {
                                if (!fragment.groupNames.contains(thisGroups.get(y))) {
                                    fragment.groupNames.add(thisGroups.get(y));
                                }
                            }
                        }
                    } else {
                        channel.Group = "Jellyfin";
                        if (!fragment.groupNames.contains(channel.Group)) {
                            fragment.groupNames.add(channel.Group);
                        }
                    }
                    try {
                        // Appends to the shared static list, which this method does not clear
                        // first.
                        jellyfinLineups.add(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Case-insensitive order, e.g. "news" sorts before "Sports".
            Collections.sort(fragment.groupNames, new GroupComparator());

            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            // Any lineup in the shared list, including one left from an earlier run, leads to the
            // group screen.
            if (jellyfinLineups != null && jellyfinLineups.size() > 0) {
                final String srvName = serverAddr;
                fragment.getActivity().runOnUiThread(new LoadLineupsRunnable(this, srvName));
                return;
            }
            fragment.getActivity().runOnUiThread(new ShowNoChannelsRunnable(this));
        }
    }

    /**
     * Case-insensitive String order. Elements must be Strings or the cast fails.
     */
    public static class NameComparator implements java.util.Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
    }

    /**
     * Case-insensitive String order. Elements must be Strings or the cast fails.
     */
    public static class GroupComparator implements java.util.Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
    }

    /**
     * Lets the user pick active groups and stores them with the service.
     */
    public static class ChannelGroupsFragment extends androidx.leanback.app.e0_2 {

        public ArrayList<String> groupList;
        public int channelCount = 0;

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        public ChannelGroupsFragment() {
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        public final androidx.leanback.widget.j0_2.a_2 A() {
            // Set by LoadLineupsRunnable. A value of 0 or less leaves the description empty.
            channelCount = getArguments().getInt("arg.chan.index");
            if (channelCount <= 0) {
              return new androidx.leanback.widget.j0_2.a_2(getString(R.string.setup_guidedstep_playlistmain_title),
                        "", "", null);
            } else {
                return new androidx.leanback.widget.j0_2.a_2(getString(R.string.setup_guidedstep_playlistmain_title),
                        getString(R.string.setup_guidedstep_results_description, channelCount,
                                0),
                        "", null);
            }
        }


        @Override
        public final void x(ArrayList actions) {
            groupList = getArguments().getStringArrayList("arg.group.index");
            int srv_idx = getArguments().getInt("arg.idx.index");
            String collectData = getArguments().getString("arg.collection.link");
            // Blank names are skipped. The server group and "_FAVS" are always created checked.
            // Other groups are checked when the stored service already lists them.
            for (int x = 0; x < groupList.size(); x++) {
                if (!groupList.get(x).trim().equals("")) {
                    if (serverGroup.equals(groupList.get(x)) || "_FAVS".equals(groupList.get(x))) {
                        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
                        builder.c = groupList.get(x);
                        builder.b(-1);
                        builder.c(true);
                        builder.h(false);
                        actions.add(builder.p());
                    } else {
                        boolean checked = false;
                        // -1 means a new service, which has no stored groups.
                        if (srv_idx != -1) {
                            if (services.get(srv_idx).getActiveGroups() != null &&
                                    services.get(srv_idx).getActiveGroups().size() > 0) {
                                if (services.get(srv_idx).getActiveGroups().contains(groupList.get(x).trim())) {
                                    checked = true;
                                }
                            }
                        }
                        androidx.leanback.widget.k0_2.a_2 builder = new androidx.leanback.widget.k0_2.a_2(getActivity());
                        builder.c = groupList.get(x);
                        builder.b(-1);
                        builder.c(checked);
                        actions.add(builder.p());
                    }
                }
            }
            // With no group names, each lineup is listed instead, with ids from 6000 upward. For
            // example, the third entry without a number shows "3 - Name" with id 6002.
            if (groupList != null && groupList.size() <= 0 && jellyfinLineups != null && jellyfinLineups.size() > 0) {
                for (int x = 0; x < jellyfinLineups.size(); x++) {
                    if (jellyfinLineups.get(x) != null && jellyfinLineups.get(x).ChannelName != null) {
                        String eTitle = "";
                        if (jellyfinLineups.get(x).ChannelNumber != null) {
                            eTitle = jellyfinLineups.get(x).ChannelNumber;
                        } else {
                            eTitle = String.valueOf(x + 1);
                        }
                        eTitle = eTitle + " - " + jellyfinLineups.get(x).ChannelName;
                        androidx.leanback.widget.k0_2.a_2 builderx =
                                new androidx.leanback.widget.k0_2.a_2(getActivity());
                        builderx.b = x + 6000;
                        builderx.c = eTitle;
                        builderx.e = "";
                        builderx.k(false);
                        builderx.h(false);
                        actions.add(builderx.p());
                    }
                }
            } else {
                Objects.toString(jellyfinLineups);
            }
        }

        @Override
        public final void z(ArrayList actions) {
            final androidx.leanback.widget.k0_2.a_2 builder2 = new androidx.leanback.widget.k0_2.a_2(getActivity());
            // The save action, id 9.
            builder2.b = 9;
            builder2.h(true);
            builder2.c = getString(R.string.save);
            android.support.v4.media.session.a_2.l(builder2, 9L, actions);
        }

        /**
         * Action 9 saves the checked groups, or every group if none is checked. Action 11 stores
         * an empty group list. Both add a new service to services, save, reload and pass the
         * lineups to downloadMaster.
         */
        @Override
        public final void C(final androidx.leanback.widget.k0_2 action) {
            ArrayList<String> activeGroups = new ArrayList<String>();
            activeGroups.clear();
            if (action.a == 9) {
                int serviceCount = i.size();
                int srv_idx = getArguments().getInt("arg.idx.index");
                String lineup_data = getArguments().getString("arg.lineup.link");
                for (int selAct = 0; selAct < serviceCount; selAct++) {
                    if (i.get(selAct).d()) {
                        try {
                            if (!activeGroups.contains(i.get(selAct).toString())) {
                                activeGroups.add(i.get(selAct).toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // nothing checked: take every group
                if (serviceCount > 0) {
                    if (activeGroups.size() <= 0) {
                        for (int selAct = 0; selAct < serviceCount; selAct++) {
                            try {
                                if (!activeGroups.contains(i.get(selAct).toString())) {
                                    activeGroups.add(i.get(selAct).toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                String servName;
                if (srv_idx > -1) {
                    if (services.get(srv_idx) != null && services.get(srv_idx).getActiveGroups() != null) {
                        // The stored list is cleared first, so with no groups it stays cleared
                        // rather than being replaced.
                        services.get(srv_idx).getActiveGroups().clear();
                    }
                    if (activeGroups.size() > 0) {
                        services.get(srv_idx).setActiveGroups(activeGroups);
                    }
                    servName = services.get(srv_idx).getServiceName();
                } else {
                    if (activeGroups.size() > 0) {
                        newService.setActiveGroups(activeGroups);
                    }
                    servName = newService.getServiceName();
                    // The new service is stored only now; srv_idx -1 means it was never in
                    // services.
                    services.add(newService);
                    int sCount = services.size();
                }
                serviceStore.save(services);
                // Reloaded so that services matches the stored data, as in the other save paths.
                services = serviceStore.load();
                try {
                    String serviceName = servName;
                    com.google.gson.i_2 gobJF = new com.google.gson.i_2();
                    // The whole shared lineup list goes to downloadMaster. When it completes,
                    // GroupsSavedRunnable is posted on the UI thread.
                    jellyfinClient.downloadMaster(gobJF.i(jellyfinLineups),
                            new CacheManager.CacheCallback() {
                                @Override
                                public void onComplete() {
                                    getActivity().runOnUiThread(new GroupsSavedRunnable(this));
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (action.a == 11) {
                i.size();
                int srv_idx = getArguments().getInt("arg.idx.index");
                String lineup_data = getArguments().getString("arg.lineup.link");
                String servName;
                if (srv_idx > -1) {
                    if (services.get(srv_idx) != null && services.get(srv_idx).getActiveGroups() != null) {
                        services.get(srv_idx).getActiveGroups().clear();
                    }
                    // Unlike action 9, an empty list is stored here.
                    services.get(srv_idx).setActiveGroups(activeGroups);
                    servName = services.get(srv_idx).getServiceName();
                } else {
                    newService.setActiveGroups(activeGroups);
                    servName = newService.getServiceName();
                    services.add(newService);
                    int sCount = services.size();
                }
                serviceStore.save(services);
                services = serviceStore.load();
                try {
                    String serviceName = servName;
                    com.google.gson.i_2 gobJF = new com.google.gson.i_2();
                    jellyfinClient.downloadMaster(gobJF.i(jellyfinLineups),
                            new CacheManager.CacheCallback() {
                                @Override
                                public void onComplete() {
                                    getActivity().runOnUiThread(new GroupsResetRunnable(this));
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final void onResume() {
            super.onResume();
        }

    }


}
