/*
 * Guided setup steps for adding, editing, deleting and cache-clearing a Jellyfin-backed IPTV
 * service. The main step reads the server URL and credentials from its action rows, writes them
 * onto an IptvService, either a new one or the one at index arg.db.index minus 1027 in the shared
 * services list, and pushes ValidationFragment. ValidationFragment runs ValidateServerTask on a
 * worker thread. That task queries the server, logs in, fills the static jellyfinLineups list and
 * posts one result runnable back to the UI thread. ChannelGroupsFragment then lets the user pick
 * active groups, saves the service list and hands the lineups to JellyfinClient.downloadMaster.
 * Much state is static and shared across these steps (services, newService, jellyfinClient,
 * discovery, serverGroup and the two option flags), so the steps depend on running in this order.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import androidx.fragment.app.FragmentTransaction;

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

import support.ResultHolder;
import discovery.ServerDiscovery;
import app.iptv.ChannelResolver;
import app.iptv.JellyfinClient;
import org.jellyfin.sdk.api.client.ApiClient;
import org.jellyfin.sdk.api.client.exception.ApiClientException;
import org.jellyfin.sdk.api.operations.SystemApi;
import org.jellyfin.sdk.model.api.AuthenticationResult;
import org.jellyfin.sdk.model.api.PublicSystemInfo;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;
import com.solrorio.tuner.util.IptvServiceLoader;

/**
 * Behaviour depends on arg.db.index. A value of -1 means a new service, with the URL in row 1017
 * and the credentials in rows 6 and 7. Values above -1 address the service at index arg.db.index -
 * 1027, with rows 1027, 16 and 17; for example 1029 addresses index 2.
 */
public class JsonPlaylistFragment extends GuidedStepSupportFragment {
    /**
     * Filled by the discovery listener in onStart. Each server is appended once, judged by
     * contains(), and this class never removes entries.
     */
    public final ArrayList discoveredServers = new ArrayList<>();
    /**
     * Loaded from serviceStore in onCreateActions and replaced by a fresh load after every save.
     * It is indexed by arg.db.index - 1027 here and by arg.idx.index on the later steps.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Shared by ValidateServerTask, LoadLineupsRunnable and ChannelGroupsFragment. ValidateServerTask
     * starts it empty and appends to it, and LoadLineupsRunnable may replace it from the cached master.
     */
    public static List<JellyfinLineup> jellyfinLineups = new ArrayList<>();
    /**
     * Built by action 5 for a new service but not saved there; the group screen's save appends it
     * to services.
     */
    public static IptvService newService;
    /**
     * Created in onCreateActions; every save on this step and on the later steps goes through it.
     */
    public static IptvServiceLoader serviceStore;
    /**
     * Shared PlaylistCache instance, used by action 92 to clear the cached entries for the
     * playlist URL and for each EPG address.
     */
    public static final PlaylistCache fileUtils = PlaylistCache.getInstance();
    public static GuidedAction selectedAction;
    /**
     * Set by ValidateServerTask to "_" plus the server name. ChannelGroupsFragment shows the group
     * with that exact name as checked and disabled.
     */
    public static String serverGroup;
    /**
     * Replaced by onSubGuidedActionClicked, onResume and ValidateServerTask. Cache clearing and
     * the group screen use whichever instance was set last.
     */
    public static JellyfinClient jellyfinClient;
    /**
     * Written by the checkbox action 93 in onGuidedActionClicked, before any save branch reads it.
     */
    public static boolean channelPrefixEnabled;
    /**
     * Written by the checkbox action 94 in onGuidedActionClicked, before any save branch reads it.
     */
    public static boolean intOption1Enabled;
    /**
     * Recreated in each onStart. Action 5 and ValidateServerTask create their server API clients
     * through discovery.client, so both rely on onStart having run.
     */
    public static ServerDiscovery discovery;

    /**
     * Appends one checkbox row with a multi-line description to target. The row's checked state
     * starts from the checked argument.
     */
    public static void addActionItem(
            ArrayList target,
            long id,
            String title,
            String description,
            boolean checked) {
        GuidedAction.Builder builder = new GuidedAction.Builder(null);
        builder.id(id);
        builder.title(title);
        builder.description(description);
        builder.multilineDescription(true);
        // -1 is GuidedAction.CHECKBOX_CHECK_SET_ID, which makes the row a checkbox.
        // onGuidedActionClicked tests this same value to recognise the option checkboxes 93 and
        // 94.
        builder.checkSetId(-1);
        builder.checked(checked);
        target.add(builder.build());
    }

    /**
     * Dispatches on the action id and on whether arg.db.index is -1 or above. Id 5 saves and
     * validates, 0 saves and opens the grouping choice, 2 marks the service deleted, 92 clears
     * caches and 1 goes back. The checkbox flags are recorded first; a click on 93 or 94 then runs
     * on through the remaining checks, none of which match those ids.
     */
    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        if (action.getCheckSetId() == -1 && action.getId() == 93) {
            channelPrefixEnabled = action.isChecked();
        }
        if (action.getCheckSetId() == -1 && action.getId() == 94) {
            intOption1Enabled = action.isChecked();
        }
        CharSequence urlDisp = null;
        // The URL row is 1027 for an existing service and 1017 for a new one. Its description
        // holds the address that is shown and edited.
        long actId = 1027;
        if (getArguments().getLong("arg.db.index") == -1) {
            actId = 1017;
        }
        // Index of the edited service, e.g. arg.db.index 1027 gives 0. For a new service (-1) it
        // is -1028, and only the existing-service branches index services with it.
        long dbIdx = getArguments().getLong("arg.db.index") - 1027;
        // A failed lookup, such as a row that is not in the list, is logged and leaves urlDisp
        // null. newUrl then stays empty, so every save branch skips its validated part.
        if (getArguments().getLong("arg.db.index") >= -1) {
            try {
                urlDisp = findActionById(actId).getDescription();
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
        // New service: nothing happens unless the trimmed URL matches Patterns.WEB_URL. The
        // service is kept only in newService here and reaches services when ChannelGroupsFragment
        // saves.
        if (action.getId() == 5 && getArguments().getLong("arg.db.index") == -1) {
            if (!TextUtils.isEmpty(newUrl) && Patterns.WEB_URL.matcher(newUrl).matches() == true
            ) {
                CharSequence usrName = findActionById(6).getDescription();
                CharSequence passWd = findActionById(7).getDescription();
                String serverName;
                try {
                    // Queries the server's public system info through the discovery client. Any
                    // failure, including discovery not yet being set, is logged and leaves
                    // serverName null.
                    ApiClient client = discovery.client.createApi(newUrl);
                    ResultHolder future = new ResultHolder();
                    new SystemApi(client).getPublicSystemInfo(future);
                    serverName = ((PublicSystemInfo) future.get()).getServerName();
                } catch (Exception e) {
                    e.printStackTrace();
                    serverName = null;
                }
                // Current time in whole seconds, e.g. 12345 ms gives "12". It is used in the name
                // only when no server name came back.
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                // The name comes from androidx.activity.a0_2.f called with "JF:" and either the
                // server name or that timestamp.
                String serviceName = TextUtils.isEmpty(serverName) ? androidx.activity.a0_2.f("JF:", timestamp)
                        : androidx.activity.a0_2.f("JF:", serverName);
                // 1007 is the type code this file uses for these services throughout. It is also
                // passed on as arg.service.index and arg.servicetype.
                newService = new IptvService(1007, serviceName);
                // Empty credentials become "" so the toString and trim calls below never see null.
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
                // The checkbox flags are stored on the service as 1 for checked and 0 for
                // unchecked.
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
                // Index -1 tells ValidationFragment, and through it the group screen, to work on
                // the unsaved newService rather than on an entry of services.
                GuidedStepSupportFragment ufrag = ValidationFragment.newInstance(-1,
                        newUrl, usrName.toString().trim(), passWd.toString().trim(), null);
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
            }
            // The branch returns whether or not the URL was valid, so a rejected address leaves
            // the screen unchanged and shows no message.
            return;
        }
        // Existing service, save and validate. EPG1 is reset before the URL check, so it changes
        // even when the address is rejected. All other fields are written only for a valid URL.
        if (action.getId() == 5 && getArguments().getLong("arg.db.index") > -1) {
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

                CharSequence usrName = findActionById(16).getDescription();
                CharSequence passWd = findActionById(17).getDescription();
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
                // Stored credentials are replaced only when they are already non-null. A service
                // stored without a username or password keeps null here.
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
                // The reload replaces the list, so objects fetched from services before this point
                // are no longer the stored ones. Later code re-reads by index.
                services = serviceStore.load();
                try {
                    // Effectively final copies for the posted runnable. The index is narrowed to
                    // int and handed to ValidationFragment as arg.idx.index.
                    CharSequence finalPassWd = passWd;
                    CharSequence finalUsrName = usrName;
                    long finalDbIdx = dbIdx;
                    String finalNewUrl = newUrl;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With a real index, the group screen later updates this entry in
                            // place instead of appending newService.
                            GuidedStepSupportFragment ufrag = ValidationFragment.newInstance((int) finalDbIdx,
                                    finalNewUrl, finalUsrName.toString().trim(), finalPassWd.toString().trim(), null);
                            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Runs the same save as action 5 for an existing service. Afterwards it opens
        // GroupModeFragment instead of validating the server again.
        if (action.getId() == 0 && getArguments().getLong("arg.db.index") > -1) {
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

                CharSequence usrName = findActionById(16).getDescription();
                CharSequence passWd = findActionById(17).getDescription();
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
                // Read after the reload, so this is the name that was just stored.
                String finalServiceName = services.get((int) dbIdx).getServiceName();
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupModeFragment ufrag = new GroupModeFragment();
                            Bundle args = new Bundle();
                            // GroupModeFragment reads arg.servicename.idx and forwards it to the
                            // genre screens.
                            args.putString("arg.servicename.idx", finalServiceName);
                            args.putInt("arg.servicetype.idx", 1007);
                            ufrag.setArguments(args);
                            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Deleting only marks the entry with name "Deleted", type 0 and active -1, and keeps it in
        // the list. The indices of the other services therefore stay the same.
        if (action.getId() == 2 && getArguments().getLong("arg.db.index") > -1) {
            long dbIdx2 = getArguments().getLong("arg.db.index") - 1027;
            // A bad index is logged, and the unchanged list is still saved and reloaded.
            try {
                services.get((int) dbIdx2).setServiceName("Deleted");
                services.get((int) dbIdx2).setServiceType(0);
                services.get((int) dbIdx2).setActive(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            serviceStore.save(services);
            services = serviceStore.load();
            // popBackStack() is asynchronous, so entry 0 is still read from the full stack.
            // Popping it inclusively then clears every setup step before PlaylistSetupFragment2 is
            // added.
            requireActivity().getSupportFragmentManager().popBackStack();
            int mContainerId = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
            requireActivity().getSupportFragmentManager().popBackStack(mContainerId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            GuidedStepSupportFragment ufrag = new PlaylistSetupFragment2();
            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
            return;
        }
        // Clears the cached playlist, the Jellyfin master file and each EPG source whose address
        // starts with http or file, then shows a notice. It uses jellyfinClient, which onResume
        // sets for the stored URL.
        if (action.getId() == 92 && getArguments().getLong("arg.db.index") > -1) {
            long dbIdx2 = getArguments().getLong("arg.db.index") - 1027;
            String plFile = services.get((int) dbIdx2).getPlaylistUrl();
            fileUtils.clearEntries(getActivity(), plFile);
            JellyfinClient jf = jellyfinClient;
            // Resets cachePath under the app files directory, ending in "/tempdata/jellyfin/".
            jf.cachePath = jf.context.getFilesDir().getAbsolutePath() + "/tempdata/jellyfin/";
            try {
                // The file name is the cache key the master was written under (the server URL
                // plus "_JFMASTER") passed through CacheManager.cacheFileName. jf must already be
                // set, as onResume does for a stored URL.
                String filename = CacheManager.cacheFileName(jf.serverUrl + "_JFMASTER");
                new File(jf.cachePath, filename).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //EPG Files
            if (services.get((int) dbIdx2).getEPG1() != null) {
                // The four EPG slots are handled alike. A null slot, or an address with any other
                // scheme, is skipped.
                if (services.get((int) dbIdx2).getEPG1().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG1().startsWith("file")) {
                    fileUtils.clearEntries(getActivity(), services.get((int) dbIdx2).getEPG1());
                }
            }
            if (services.get((int) dbIdx2).getEPG2() != null) {
                if (services.get((int) dbIdx2).getEPG2().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG2().startsWith("file")) {
                    fileUtils.clearEntries(getActivity(), services.get((int) dbIdx2).getEPG2());
                }
            }
            if (services.get((int) dbIdx2).getEPG3() != null) {
                if (services.get((int) dbIdx2).getEPG3().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG3().startsWith("file")) {
                    fileUtils.clearEntries(getActivity(), services.get((int) dbIdx2).getEPG3());
                }
            }
            if (services.get((int) dbIdx2).getEPG4() != null) {
                if (services.get((int) dbIdx2).getEPG4().startsWith("http") ||
                        services.get((int) dbIdx2).getEPG4().startsWith("file")) {
                    fileUtils.clearEntries(getActivity(), services.get((int) dbIdx2).getEPG4());
                }
            }

            ToastHelper th = new ToastHelper(getActivity());
            th.showToast(getActivity().getResources().getString(R.string.cache_cleared),
                    getActivity().getResources().getString(R.string.notice));

            return;
        }
        // Back pops this step; unlike the other branches, it does not depend on arg.db.index.
        if (action.getId() == 1) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public final long onGuidedActionEditedAndProceed(final GuidedAction action) {
        if (action.getId() == 1017) {
            CharSequence pl = findActionById(1017).getEditDescription();
            if (!TextUtils.isEmpty(pl)) {
                if (!pl.equals("http://")) {
                    findActionById(1017).setDescription(pl);
                    // notifyActionChanged redraws the row so that the new description is shown.
                    notifyActionChanged(findActionPositionById(1017));
                }
            }
        }
        if (action.getId() == 1027) {
            CharSequence pl = findActionById(1027).getEditDescription();
            if (!TextUtils.isEmpty(pl)) {
                if (!pl.equals("http://")) {
                    findActionById(1027).setDescription(pl);
                    notifyActionChanged(findActionPositionById(1027));
                }
            }
        }
        return -2L;
    }

    /**
     * Takes the chosen sub-action's toString() text as the server address and writes it into the
     * URL row, 1017 or 1027 depending on arg.db.index. It also replaces jellyfinClient with a
     * client for that address. Returning true lets Leanback collapse the sub-action list.
     */
    @Override
    public final boolean onSubGuidedActionClicked(final GuidedAction action) {
        String pl = action.toString();
        if (getArguments().getLong("arg.db.index") == -1) {
            if (!TextUtils.isEmpty(action.toString())) {
                if (!TextUtils.isEmpty(pl)) {
                    findActionById(1017).setDescription(pl);
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Refresh failures are ignored, for example when the row is no
                                    // longer in the list.
                                    notifyActionChanged(findActionPositionById(1017));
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
                    findActionById(1027).setDescription(pl);
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyActionChanged(findActionPositionById(1027));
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
                Fragment thisFrag = JsonPlaylistFragment.this;
                // Replaces the shared client. A later cache clear or validation works with this
                // instance until onResume or ValidateServerTask replaces it again.
                jellyfinClient = new JellyfinClient(thisFrag.getActivity(), pl);
                // The SDK call blocks, so it runs on a new thread. The formatted name, product,
                // version and operating system lines come back through showDescription.
                new Thread(new Runnable() {
                    @Override
                    public void run() { try {
                        ResultHolder future = new ResultHolder();
                        new SystemApi(jellyfinClient.apiClient).getPublicSystemInfo(future);
                        // Any failure on the way, such as an unreachable server, is logged and
                        // the description stays as it was.
                        PublicSystemInfo pu = (PublicSystemInfo) future.get();
                        String info = "";
                        info = info + "Name: " + pu.getServerName() + "\n";
                        info = info + "ProductName: " + pu.getProductName() + "\n";
                        info = info + "Version: " + pu.getVersion() + "\n";
                        info = info + "OperatingSystem: " + pu.getOperatingSystem() + "\n";
                        showDescription(thisFrag, info);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Creates serviceStore and loads the stored services into the static list; every later save
     * depends on both. The only row added is an info-only processing row with id 111.
     */
    @Override
    public final void onCreateActions(List actions, Bundle savedInstanceState) {

        Handler handler = new Handler();
        serviceStore = new IptvServiceLoader(getActivity());
        services = serviceStore.load();

        ErrorFragment messageFragment = new ErrorFragment();
        PrefsHelper.getInstance(getActivity());
        final GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
        builder.id(111);
        builder.title(R.string.processing);
        builder.infoOnly(true);
        actions.add(builder.build());

    }

    /**
     * Adds a single continue button that is disabled, info-only and unfocusable. It cannot be
     * chosen, so no branch handles id 44444.
     */
    @Override
    public final void onCreateButtonActions(List actions, Bundle savedInstanceState) {
        final GuidedAction.Builder builder2 = new GuidedAction.Builder(getActivity());
        builder2.id(44444);
        builder2.enabled(false);
        builder2.title(getString(R.string.continue_txt));
        builder2.infoOnly(true);
        builder2.focusable(false);
        builder2.clickAction(44444);
        actions.add(builder2.build());
    }

    @Override
    public final void onGuidedActionEditCanceled(GuidedAction action) {
    }

    @Override
    public final void onGuidedActionFocused(GuidedAction action) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Shows the server's details as the step's description, on the UI thread. */
    private static void showDescription(final Fragment fragment, final String text) {
        fragment.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getView() is null once the view is gone; that failure is logged and the text is
                // dropped.
                try {
                    ((TextView) fragment.getView().findViewById(R.id.guidance_description)).setText(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For an existing service, builds jellyfinClient for the stored URL and fetches the server's
     * details on a new thread to show as the description. The cache-clear action relies on this
     * assignment. An empty stored URL leaves jellyfinClient as it was.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (getArguments().getLong("arg.db.index") > -1) {
            try {
                long dbIdx = getArguments().getLong("arg.db.index") - 1027;
                String plSrc = "";
                // A bad index is logged and leaves plSrc empty, which skips the rest.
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
                        jellyfinClient = new JellyfinClient(thisFrag.getActivity(), tempUrl);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ResultHolder future = new ResultHolder();
                                    new SystemApi(jellyfinClient.apiClient).getPublicSystemInfo(future);
                                    PublicSystemInfo pu = (PublicSystemInfo) future.get();
                                    String info = "";
                                    info = info + "Name: " + pu.getServerName() + "\n";
                                    info = info + "ProductName: " + pu.getProductName() + "\n";
                                    info = info + "Version: " + pu.getVersion() + "\n";
                                    info = info + "OperatingSystem: " + pu.getOperatingSystem() + "\n";
                                    showDescription(thisFrag, info);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a fresh ServerDiscovery each time the step starts. It replaces the static instance
     * that action 5 and ValidateServerTask use for their server queries.
     */
    @Override
    public final void onStart() {
        super.onStart();

        discovery = new ServerDiscovery();
        discovery.discover(new ServerDiscovery.Listener() {
            @Override
            public void onServersFound(ArrayList servers) {
                if (servers != null) {
                    if (servers.size() > 0) {
                        for (int y = 0; y < servers.size(); y++) {
                            ServerDiscoveryInfo discSrv = (ServerDiscoveryInfo) servers.get(y);
                            // Servers already in the list are not added again. The list only grows
                            // across repeated discoveries.
                            if (discoveredServers != null) {
                                if (!discoveredServers.contains(discSrv)) {
                                    discoveredServers.add(discSrv);
                                }
                            }
                        }
                    }
                }
                // This also runs when servers is null or empty, so the list is refreshed on every
                // callback.
                try {
                    // The diff callback is set before the refresh, so the refreshed action list is
                    // applied item by item rather than as a full reset.
                    JsonPlaylistFragment.this.setActionsDiffCallback(new ItemDiffCallback());
                    getActivity().runOnUiThread(new ServerListRefresher(JsonPlaylistFragment.this));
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
     * (15) opens GenreSetupFragment. Any other action, Back (1) included, calls popBackStack().
     */
    public static class GroupModeFragment extends GuidedStepSupportFragment {

        public GroupModeFragment() {
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.setup_set_genres),
                    getString(R.string.setup_set_genres_desc), null,
                    null);
        }

        @Override
        public final void onCreateActions(List actions, Bundle savedInstanceState) {
            final GuidedAction.Builder builder = new GuidedAction.Builder(getContext());
            builder.id(14);
            builder.title("By Genre");
            builder.hasNext(true);
            builder.enabled(true);
            actions.add(builder.build());
            final GuidedAction.Builder channelBuilder = new GuidedAction.Builder(getContext());
            channelBuilder.id(15);
            channelBuilder.title("By Channel");
            channelBuilder.hasNext(true);
            channelBuilder.enabled(true);
            actions.add(channelBuilder.build());
            final GuidedAction.Builder backBuilder = new GuidedAction.Builder(getContext());
            backBuilder.id(1);
            backBuilder.title("Back");
            backBuilder.hasNext(true);
            backBuilder.enabled(true);
            actions.add(backBuilder.build());

        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The name comes from arg.servicename.idx, set by action 0. It is passed to either
            // genre screen as arg.servicename, together with type 1007.
            String serviceName = getArguments().getString("arg.servicename.idx");
            if (action.getId() == 14) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GenreSetupFragment2 ufrag = new GenreSetupFragment2();
                        Bundle args = new Bundle();
                        args.putString("arg.servicename", serviceName);
                        args.putInt("arg.servicetype", 1007);
                        ufrag.setArguments(args);
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
                    }
                });
            } else if (action.getId() == 15) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GenreSetupFragment ufrag = new GenreSetupFragment();
                        Bundle args = new Bundle();
                        args.putString("arg.servicename", serviceName);
                        args.putInt("arg.servicetype", 1007);
                        ufrag.setArguments(args);
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), ufrag);
                    }
                });
            } else {
                getFragmentManager().popBackStack();
            }

        }
    }

    /**
     * Progress step that shows a single processing row drawn by ProgressActionStylist. On start it
     * runs ValidateServerTask on a worker thread, and the task's result runnables remove this step
     * and show what comes next.
     */
    public static class ValidationFragment extends GuidedStepSupportFragment {
        /**
         * Static, and replaced in onCreate and again in onStart. The result runnables put
         * whichever instance is current on screen.
         */
        public static ErrorFragment messageFragment;
        /**
         * Filled by ValidateServerTask with group names and sorted ignoring case. It is passed to
         * the group screen as arg.group.index.
         */
        public final ArrayList<String> groupNames = new ArrayList<>();
        /**
         * Replaced by ValidateServerTask with the result of ChannelResolver.loadChannels.
         */
        public ArrayList<TvChannel> channels = new ArrayList<>();

        public ValidationFragment() {
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String village = getString(R.string.just_a_second);

            return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_hdhomerun_title),
                    village, getString(R.string.setup_guidedstep_plvalidation_breadcrumb),
                    null);
        }

        @Override
        public final void onCreateActions(List actions, Bundle savedInstanceState) {
            String srv_index = getArguments().getString("arg.server.index");
            int srv_idx = getArguments().getInt("arg.service.index");
            final GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
            builder.id(1);
            builder.title(R.string.processing);
            builder.infoOnly(true);
            actions.add(builder.build());
        }

        /**
         * Packs the validation inputs: server address, user, password, the service index (-1 for a
         * new service) and the EPG URL. arg.service.index is always 1007 here, which is the value
         * onStart checks before validating.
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
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        /**
         * ProgressActionStylist draws each row with the progress_action_item layout.
         */
        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            return new ProgressActionStylist();
        }

        @Override
        public final void onStart() {
            super.onStart();
            getActivity();
            messageFragment = new ErrorFragment();
            // Each onStart with type 1007 starts a new validation thread, so coming back to this
            // step runs validation again.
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
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String titleString = getString(R.string.setup_guidedstep_jellyfin_title);
        String descString = getString(R.string.setup_guidedstep_jellyfin_breadcrumb);
        String breadcrumb = getString(R.string.setup_guidedstep_jellyfin_description);
        // Guidance
        Drawable guidanceIcon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new GuidanceStylist.Guidance(titleString, breadcrumb, descString,
                null);
    }

    @Override
    public final GuidedActionsStylist onCreateActionsStylist() {
        return new ActionStylist();
    }

    /**
     * Used when validation found no lineups. Calls popBackStack(), then puts messageFragment with
     * code JELLY02 into android.R.id.content.
     */
    public static class ShowNoChannelsRunnable implements Runnable {
        final ValidateServerTask task;

        ShowNoChannelsRunnable(final ValidateServerTask task) {
            this.task = task;

        }

        @Override
        public void run() {
            ValidationFragment vf = task.fragment;
            // The validation step is removed first. The message then replaces the content view in
            // a back-stack transaction, so Back leaves the message.
            vf.requireActivity().getSupportFragmentManager().popBackStack();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.setMessage(vf.getString(R.string.m3ulist_error,
                    "JELLY02", "No Channels Found. Try again..."));
            FragmentManager manager = vf.requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Shows code JELLY03 with "SYNC ERROR: " and the message, for a RuntimeException from channel
     * loading. It takes the same steps as ShowNoChannelsRunnable.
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
            vf.requireActivity().getSupportFragmentManager().popBackStack();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.setMessage(vf.getString(R.string.m3ulist_error,
                    "JELLY03", "SYNC ERROR: " + msg));
            FragmentManager manager = vf.requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Shows code JELLY04 with "API ERROR: " and the message, for an ApiClientException from
     * channel loading. It takes the same steps as ShowNoChannelsRunnable.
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
            vf.requireActivity().getSupportFragmentManager().popBackStack();
            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            messageFragment.setMessage(vf.getString(R.string.m3ulist_error,
                    "JELLY04", "API ERROR: " + msg));
            FragmentManager manager = vf.requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, ValidationFragment.messageFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Removes the validation step and opens ChannelGroupsFragment. It passes the collected group
     * names, the service index, type 1007 and the server address as arg.lineup.link; the
     * collection link is always null.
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
            vf.requireActivity().getSupportFragmentManager().popBackStack();
            // Counted on the UI thread, from whatever the static list holds when this runs.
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
                    // Reads through the static jellyfinClient that ValidateServerTask set. A read
                    // or parse failure is logged and leaves the count at its earlier value.
                    String jfcLineups = jellyfinClient.readMaster();
                    com.google.gson.GsonBuilder chLineups = new com.google.gson.GsonBuilder();
                    chLineups.serializeSpecialFloatingPointValues();
                    chLineups.serializeNulls();
                    // The parsed list replaces the shared jellyfinLineups, which the group screen
                    // later lists and uploads.
                    jellyfinLineups = (List<JellyfinLineup>) chLineups.create().fromJson(jfcLineups, new LineupListType().getType());
                    cnt = jellyfinLineups.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The count only feeds the results text in ChannelGroupsFragment.onCreateGuidance,
            // where 0 or less gives blank text.
            args.putInt("arg.chan.index", cnt);
            ufrag2.setArguments(args);
            GuidedStepSupportFragment.add(vf.requireActivity().getSupportFragmentManager(), ufrag2);
        }
    }

    /**
     * Shows the raw exception message in a fresh ErrorFragment, which also becomes the shared
     * messageFragment; it is used for a failed login. The whole step is wrapped, so a fragment
     * that is no longer attached only logs.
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
                vf.requireActivity().getSupportFragmentManager().popBackStack();
                ValidationFragment.messageFragment = new ErrorFragment();
                ValidationFragment.messageFragment.setMessage(e.getMessage());
                FragmentManager manager = vf.requireActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(android.R.id.content, ValidationFragment.messageFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Validation on a worker thread. It connects, logs in, loads channels and turns them into
     * JellyfinLineup entries. It ends by posting at most one UI step; a failed server query shows
     * a toast instead.
     */
    public static class ValidateServerTask implements Runnable {
        private final ValidationFragment fragment;

        ValidateServerTask(final ValidationFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Prepares a Looper on this worker thread because the server-query failure path below
            // calls Toast.makeText from this thread, which requires one.
            Looper.prepare();
            List<JellyfinLineup> channelLineups = new ArrayList<>();
            HashMap<String, String> groupMems = new HashMap<String, String>();
            HashMap<String, String> epgGroupMems = new HashMap<String, String>();
            String serverAddr = fragment.getArguments().getString("arg.server.index");
            String userName = fragment.getArguments().getString("arg.user.index");
            String passWd = fragment.getArguments().getString("arg.pass.index");
            int srv_idx = fragment.getArguments().getInt("arg.idx.index");
            // Replaces the shared client with one for this address. LoadLineupsRunnable and the
            // group screen's save both use it.
            jellyfinClient = new JellyfinClient(fragment.getActivity(), serverAddr);
            // For an existing service, the cached master is read and its channels are mapped by
            // name and by EPG id to their group. A later entry with the same key overwrites an
            // earlier one. A missing or unreadable cache is only logged.
            if (srv_idx > -1) {
                String jfMaster = "";
                try {
                    jfMaster = jellyfinClient.readMaster();
                    com.google.gson.GsonBuilder chLineups = new com.google.gson.GsonBuilder();
                    chLineups.serializeSpecialFloatingPointValues();
                    chLineups.serializeNulls();
                    channelLineups = (List<JellyfinLineup>) chLineups.create().fromJson(jfMaster, new LineupListType().getType());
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
                // Uses discovery's client, so JsonPlaylistFragment.onStart must already have
                // created the ServerDiscovery.
                ApiClient m_client = discovery.client.createApi(serverAddr);
                ResultHolder future = new ResultHolder();
                new SystemApi(m_client).getPublicSystemInfo(future);
                PublicSystemInfo pu = (PublicSystemInfo) future.get();
                serverName = pu.getServerName();
                // The group name gets a leading underscore, e.g. a server named Home gives
                // "_Home". It is stored in serverGroup so the group screen shows that group
                // checked and locked.
                serverName = "_" + serverName;
                serverGroup = serverName;
            } catch (Exception e) {
                // No error screen on this path: the step is popped and the exception message is
                // toasted from this thread, which is why Looper.prepare() ran first.
                e.printStackTrace();
                try {
                    fragment.requireActivity().getSupportFragmentManager().popBackStack();
                    Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception ooops) {
                    ooops.printStackTrace();
                }
                return;
            }

            try {
                // Logs in with the given credentials. Any failure becomes a ShowErrorRunnable
                // carrying the exception's own message.
                AuthenticationResult aRes = jellyfinClient.loginForResult(userName, passWd);
                ErrorFragment messageFragment = ValidationFragment.messageFragment;
                Objects.toString(aRes.getUser().getId());
                aRes.getAccessToken();
            } catch (Exception e) {
                ErrorFragment messageFragment = ValidationFragment.messageFragment;
                postToUi(new ShowErrorRunnable(this, e));
                return;
            }
            HashMap<String, JellyfinCollections> collectionList = new HashMap<String, JellyfinCollections>();
            try {
                // A failed blocking SDK call reaches here unchecked, from ResultHolder.
                if (false) {
                    throw (RuntimeException) null;
                }
                fragment.getActivity();
                // intOption1Enabled, set by checkbox 94, is passed through to
                // ChannelResolver.loadChannels.
                fragment.channels = new ChannelResolver(jellyfinClient).loadChannels(intOption1Enabled);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                // An empty exception message falls back to "Error"; the API branch below does the
                // same.
                String outMsg = "Error";
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    outMsg = ex.getMessage();
                }
                postToUi(new ShowSyncErrorRunnable(this, outMsg));
                return;
            } catch (ApiClientException ex) {
                ex.printStackTrace();
                String outMsg = "Error";
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    outMsg = ex.getMessage();
                }
                postToUi(new ShowApiErrorRunnable(this, outMsg));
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
            // A new list, so lineups from an earlier validation never mix into this run.
            jellyfinLineups = new ArrayList<>();
            if (fragment.channels.size() > 0) {
                for (int x = 0; x < fragment.channels.size(); x++) {
                    JellyfinLineup channel = new JellyfinLineup();
                    // The channel id serves as both the GUID and the EPG id.
                    channel.ChannelGUID = fragment.channels.get(x).getId();
                    channel.ChannelLogo = fragment.channels.get(x).getIcon();
                    channel.ChannelNumber = fragment.channels.get(x).getDisplayNumber();
                    channel.ChannelName = fragment.channels.get(x).getDisplayName();
                    channel.EpgId = fragment.channels.get(x).getId();
                    channel.URL = fragment.channels.get(x).getPath();
                    channel.Group = fragment.channels.get(x).getGenres();
                    // Genres decide the group. Empty genres take the underscored server name, e.g.
                    // "_Home". A comma list adds each piece as a group name while the lineup keeps
                    // the whole string: "News,Sports" adds "News" and "Sports". Pieces are not
                    // trimmed, so "News, Sports" adds " Sports".
                    if (serverName != null && TextUtils.isEmpty(channel.Group)) {
                        channel.Group = serverName;
                        if (!fragment.groupNames.contains(serverName)) {
                            fragment.groupNames.add(channel.Group);
                        }
                    } else if (!TextUtils.isEmpty(channel.Group)) {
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
                        // Appends to the shared static list, which this method started empty
                        // before this loop.
                        jellyfinLineups.add(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Case-insensitive sort, e.g. "_Home", "movies", "News".
            Collections.sort(fragment.groupNames, new GroupComparator());

            ErrorFragment messageFragment = ValidationFragment.messageFragment;
            // Any lineup collected in this run leads to the group screen.
            if (jellyfinLineups != null && jellyfinLineups.size() > 0) {
                final String srvName = serverAddr;
                postToUi(new LoadLineupsRunnable(this, srvName));
                return;
            }
            // Reached when loadChannels returned no channels, since every channel adds exactly one
            // lineup.
            postToUi(new ShowNoChannelsRunnable(this));
        }

        /** Runs the step on the UI thread; nothing runs once the user has left the screen. */
        private void postToUi(Runnable runnable) {
            android.app.Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Orders strings ignoring case, e.g. "abc" before "ABD". Any argument other than a String
     * fails with ClassCastException.
     */
    public static class NameComparator implements java.util.Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
    }

    /**
     * Same case-insensitive string order as NameComparator; it is used for the final sort of the
     * group names.
     */
    public static class GroupComparator implements java.util.Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
    }

    /**
     * Completion callback of a lineup save on the group screen. It keeps the screen and the saved
     * service's name, which ServiceDialogRunnable reads on the UI thread to open GroupModeFragment.
     */
    public abstract static class ServiceCallback implements CacheManager.CacheCallback {
        public final Fragment jsonFragment;
        public final String serviceName;

        public ServiceCallback(Fragment jsonFragment, String serviceName) {
            this.jsonFragment = jsonFragment;
            this.serviceName = serviceName;
        }
    }

    /**
     * Group picker. It shows each group as a checkbox row. On Save it stores the checked groups as
     * the service's active groups, saves every service and writes the lineup master through
     * jellyfinClient.
     */
    public static class ChannelGroupsFragment extends GuidedStepSupportFragment {

        /**
         * Read from arg.group.index in onCreateActions.
         */
        public ArrayList<String> groupList;
        public int channelCount = 0;

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        public ChannelGroupsFragment() {
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // A count of 0 or less gives blank description text; otherwise the results string is
            // filled with the count and 0.
            channelCount = getArguments().getInt("arg.chan.index");
            if (channelCount <= 0) {
              return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_playlistmain_title),
                        "", "", null);
            } else {
                return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_playlistmain_title),
                        getString(R.string.setup_guidedstep_results_description, channelCount,
                                0),
                        "", null);
            }
        }


        @Override
        public final void onCreateActions(List actions, Bundle savedInstanceState) {
            groupList = getArguments().getStringArrayList("arg.group.index");
            int srv_idx = getArguments().getInt("arg.idx.index");
            String collectData = getArguments().getString("arg.collection.link");
            // Names that are blank after trimming get no row.
            for (int x = 0; x < groupList.size(); x++) {
                if (!groupList.get(x).trim().equals("")) {
                    // serverGroup must already be set, as ValidateServerTask does, or equals()
                    // fails here. That group and "_FAVS" are always checked and disabled, so they
                    // count as selected on every save.
                    if (serverGroup.equals(groupList.get(x)) || "_FAVS".equals(groupList.get(x))) {
                        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
                        builder.title(groupList.get(x));
                        builder.checkSetId(-1);
                        builder.checked(true);
                        builder.enabled(false);
                        actions.add(builder.build());
                    } else {
                        boolean checked = false;
                        // Other groups start checked only for an existing service whose stored
                        // active groups contain the trimmed name. For a new service they all start
                        // unchecked.
                        if (srv_idx != -1) {
                            if (services.get(srv_idx).getActiveGroups() != null &&
                                    services.get(srv_idx).getActiveGroups().size() > 0) {
                                if (services.get(srv_idx).getActiveGroups().contains(groupList.get(x).trim())) {
                                    checked = true;
                                }
                            }
                        }
                        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
                        builder.title(groupList.get(x));
                        builder.checkSetId(-1);
                        builder.checked(checked);
                        actions.add(builder.build());
                    }
                }
            }
            // With no groups at all, the channels are listed instead as disabled rows with ids
            // from 6000. Each is titled with its number and name; a channel at position 0 with no
            // number and name "Movies" gives "1 - Movies".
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
                        GuidedAction.Builder builderx =
                                new GuidedAction.Builder(getActivity());
                        builderx.id(x + 6000);
                        builderx.title(eTitle);
                        builderx.description("");
                        builderx.hasNext(false);
                        builderx.enabled(false);
                        actions.add(builderx.build());
                    }
                }
            } else {
                Objects.toString(jellyfinLineups);
            }
        }

        /**
         * Save button with id 9, added through ScreenHelpers.addAction. Clicks on it reach the id
         * 9 branch of onGuidedActionClicked.
         */
        @Override
        public final void onCreateButtonActions(List actions, Bundle savedInstanceState) {
            final GuidedAction.Builder builder2 = new GuidedAction.Builder(getActivity());
            builder2.id(9);
            builder2.enabled(true);
            builder2.title(getString(R.string.save));
            android.support.v4.media.session.ScreenHelpers.addAction(builder2, 9L, actions);
        }

        @Override
        public final void onGuidedActionClicked(final GuidedAction action) {
            ArrayList<String> activeGroups = new ArrayList<String>();
            activeGroups.clear();
            // Save. Rows are identified by their toString() text. getActions() holds only the main
            // rows, so the Save button itself is never counted.
            if (action.getId() == 9) {
                int serviceCount = getActions().size();
                int srv_idx = getArguments().getInt("arg.idx.index");
                String lineup_data = getArguments().getString("arg.lineup.link");
                for (int selAct = 0; selAct < serviceCount; selAct++) {
                    if (getActions().get(selAct).isChecked()) {
                        try {
                            if (!activeGroups.contains(getActions().get(selAct).toString())) {
                                activeGroups.add(getActions().get(selAct).toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // nothing checked: take every group
                if (serviceCount > 0) {
                    // The server group row is always checked, so this fallback runs only when no
                    // such row exists. That is the case, for example, with the channel-only
                    // listing, whose rows are then all taken.
                    if (activeGroups.size() <= 0) {
                        for (int selAct = 0; selAct < serviceCount; selAct++) {
                            try {
                                if (!activeGroups.contains(getActions().get(selAct).toString())) {
                                    activeGroups.add(getActions().get(selAct).toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                String servName;
                // An existing service's active list is cleared in place first, so with nothing
                // selected it stays empty. A new service gets its groups and is appended to
                // services, once for every save.
                if (srv_idx > -1) {
                    if (services.get(srv_idx) != null && services.get(srv_idx).getActiveGroups() != null) {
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
                    services.add(newService);
                    int sCount = services.size();
                }
                // Saved and reloaded before the download, so services mirrors the store again.
                serviceStore.save(services);
                services = serviceStore.load();
                try {
                    String serviceName = servName;
                    com.google.gson.Gson gobJF = new com.google.gson.Gson();
                    // The whole shared lineup list goes to downloadMaster. When it completes,
                    // ServiceDialogRunnable is posted on the UI thread.
                    jellyfinClient.downloadMaster(gobJF.toJson(jellyfinLineups),
                            new ServiceCallback(ChannelGroupsFragment.this, serviceName) {
                                @Override
                                public void onComplete() {
                                    // getActivity() here is the group screen's activity.
                                    // ServiceDialogRunnable reads the callback's fragment and
                                    // service name.
                                    getActivity().runOnUiThread(new ServiceDialogRunnable(this));
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Id 11 runs the same save while activeGroups is still empty, so the service ends up
            // with an empty active-group list.
            if (action.getId() == 11) {
                getActions().size();
                int srv_idx = getArguments().getInt("arg.idx.index");
                String lineup_data = getArguments().getString("arg.lineup.link");
                String servName;
                if (srv_idx > -1) {
                    if (services.get(srv_idx) != null && services.get(srv_idx).getActiveGroups() != null) {
                        services.get(srv_idx).getActiveGroups().clear();
                    }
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
                    com.google.gson.Gson gobJF = new com.google.gson.Gson();
                    jellyfinClient.downloadMaster(gobJF.toJson(jellyfinLineups),
                            new ServiceCallback(ChannelGroupsFragment.this, serviceName) {
                                @Override
                                public void onComplete() {
                                    getActivity().runOnUiThread(new ServiceDialogRunnable(this));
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
