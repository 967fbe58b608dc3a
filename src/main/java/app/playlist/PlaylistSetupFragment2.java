/*
 * Builds the leanback guided-step screens that list, add, edit and delete stored IPTV services,
 * plus the steps that download and parse an M3U playlist, pick channel groups and fetch a service
 * from a panel keyed by the device MAC. Every step shares static state on the outer class: the
 * loaded services list, the IptvServiceLoader that reads and writes it, the pendingService being
 * built, the licensed flag and the shared error step. Menu action ids carry a list position as a
 * type offset plus the index, and edit steps subtract that offset again. Adding a URL playlist
 * runs edit, download, group selection, then the EPG step.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import java.util.List;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import async.AsyncTask2;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.MacAddressUtil;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringBuilders;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.config.BuildFlags;
import network.HttpClientFactory;
import app.wellafen.TvDeviceUtils;

public class PlaylistSetupFragment2 extends GuidedStepSupportFragment {

    /**
     * Shared license flag, refreshed by the main menu and the M3U edit step from PlayerSettings;
     * when false, the add-new entries, the delete button and the edit step's continue button are
     * disabled once a service exists.
     */
    public static boolean licensed;
    /**
     * One loader shared by all nested steps. The main menu and the M3U edit step recreate it;
     * GroupSelectFragment and PanelFetchFragment only use it, so one of those steps must have run
     * first in the same process.
     */
    public static IptvServiceLoader serviceStore;
    /**
     * Service under construction. The M3U edit step (new mode) and the panel fetch create it;
     * GroupSelectFragment completes it when its position argument is -1 and appends it to services
     * before saving.
     */
    public static IptvService pendingService;
    /**
     * Toast helper recreated per screen with the current activity; used for the delete refusal and
     * cache-cleared notices.
     */
    public static ToastHelper messageDialog;
    /**
     * Single error step reused by every failure path; only its message changes. It is created in
     * the main menu and in M3uDownloadFragment.onCreate, so M3uEditFragment relies on the main
     * menu having created it earlier.
     */
    public static ErrorFragment errorFragment;
    /**
     * Positions in this list are the indices encoded into action ids. Deleting only renames an
     * entry and sets its type to 0 before saving, rather than removing it from the list passed to
     * saveServices.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Set once the panel answers with a non-error type; onPageFinished and
     * shouldOverrideUrlLoading check it so later page loads do nothing. PanelFetchFragment.onStart
     * resets it to false.
     */
    public static boolean panelReturned = false;
    /**
     * Process-wide playlist cache; the clear-cache button removes the entries keyed by a service's
     * playlist URL and EPG URLs.
     */
    public static final PlaylistCache cacheManager = PlaylistCache.getInstance();
    /**
     * First MAC address reported for the device, or empty when none is found; shown in the panel
     * menu and passed to PanelFetchFragment as its argument.
     */
    public String macCode = "";
    /**
     * These three flags stay true except on the Fire TV build running on a Fire TV device, where
     * onCreateActions recomputes them from the stored service types.
     */
    public boolean hasPlaylist = true;
    public boolean hasXtream = true;
    public boolean hasMac = true;

    /**
     * Accessor used by the panel fetch callback to save and reload through the same shared loader.
     */
    public static IptvServiceLoader getServiceStore() {
        return serviceStore;
    }

    /**
     * Read at the top of onPageFinished so a page finishing after the panel answered is ignored.
     */
    public static boolean isPanelReturned() {
        return panelReturned;
    }

    /**
     * Called only after the panel response is parsed and is not an error, before the new service
     * is built.
     */
    public static void markPanelReturned() {
        PlaylistSetupFragment2.panelReturned = true;
    }

    /**
     * Returns the raw list, which is why the panel code casts each element to IptvService.
     */
    public static ArrayList getServices() {
        return services;
    }

    /**
     * Replaces the shared reference; every nested step sees the new list through the static field.
     */
    public static void setServices(ArrayList _services) {
        services = _services;
    }

    public static IptvService getPendingService() {
        return pendingService;
    }

    /**
     * Set by the panel fetch before filling in the type-specific fields.
     */
    public static void setPendingService(IptvService _pendingService) {
        pendingService = _pendingService;
    }

    //m3u playlists
    public static class M3uEditFragment extends GuidedStepSupportFragment {

        /**
         * Static handle on the URL field of the most recently built edit step; prefetchSucceeded
         * and onGuidedActionClicked read the typed text from it rather than looking the action up
         * by id.
         */
        public static GuidedAction urlAction;
        /**
         * Mirrors the channel-prefix checkbox: loaded from the service in edit mode, false for a
         * new playlist, and written back as setChannelPrefix(1) or (0).
         */
        public boolean prefixEnabled = false;

        /**
         * index is -1 for a new playlist or 1021 plus the list position for an existing one; for
         * example position 2 arrives as 1023, and every method subtracts 1021 to get 2 back.
         */
        public static M3uEditFragment newInstance(long index) {

            M3uEditFragment fragment = new M3uEditFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", index);
            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            // Refreshes the shared license flag from PlayerSettings whenever this step's guidance
            // is built.
            licensed = PlayerSettings.isLicensed(getActivity());

            String title = getString(R.string.setup_guidedstep_playlistm3u_title);
            String breadcrumb = getString(R.string.setup_guidedstep_playlistm3u_breadcrumb);
            String description = getString(R.string.setup_guidedstep_playlistm3u_description);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);

        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            // Toast helper bound to this activity; the delete branch uses it to refuse deleting
            // the active service.
            messageDialog = new ToastHelper(getActivity());

            // Reloads from storage so the position decoded from the argument indexes the current
            // stored list; on failure the previous contents of services are kept.
            try {
                serviceStore = new IptvServiceLoader(getActivity());
                services = new ArrayList<IptvService>();
                services = serviceStore.loadServices();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any non-negative argument means edit mode; the new-playlist path passes -1 and skips
            // this block.
            if (getArguments().getLong("arg.db.index") > -1) {
                //edit mode
                long serviceId = getArguments().getLong("arg.db.index") - 1021;
                // A hidden service shows fifteen asterisks instead of its URL; the click handler
                // and prefetchSucceeded map asterisk text back to the stored URL.
                String playlistURL = services.get((int) serviceId).getPlaylistUrl();
                if (services.get((int) serviceId).isHidden()) {
                    playlistURL = "***************";
                }

                GuidedAction.Builder playlistUrl = new GuidedAction.Builder(getActivity());
                // Edit mode uses id 4 and new mode id 3; the handler reads this field through
                // urlAction, not by id.
                playlistUrl.id(4);
                playlistUrl.title(getString(R.string.playlist_url));
                playlistUrl.description("http://");
                playlistUrl.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                playlistUrl.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                playlistUrl.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // A locked service shows its URL read-only, so only the prefix checkbox and
                // buttons can change.
                playlistUrl.descriptionEditable(services.get((int) serviceId).isLocked() ? false : true);
                playlistUrl.description(playlistURL);
                urlAction = playlistUrl.build();
                actions.add(urlAction);
                // The checkbox starts from the stored prefix setting, so saving without touching
                // it keeps the value.
                prefixEnabled = services.get((int) serviceId).useChannelPrefix();
                String prefixtitle = getString(R.string.setup_channel_prefix_title);
                String prefixdesc = getString(R.string.setup_channel_prefix_desc);
                boolean prefixval = prefixEnabled;
                GuidedAction.Builder prefix = new GuidedAction.Builder(null);
                prefix.id(93);
                prefix.title(prefixtitle);
                prefix.description(prefixdesc);
                prefix.multilineDescription(true);
                // Check set -1 is leanback's checkbox set, so this toggles on its own instead of
                // acting as a radio button.
                prefix.checkSetId(-1);
                prefix.checked(prefixval);
                actions.add(prefix.build());
                // Returns so the new-mode URL and checkbox actions below are not added a second
                // time.
                return;
            }

            GuidedAction.Builder playlistUrl = new GuidedAction.Builder(getActivity());
            playlistUrl.id(3);
            playlistUrl.title(getString(R.string.playlist_url));
            playlistUrl.description("http://");
            playlistUrl.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            playlistUrl.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            playlistUrl.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            playlistUrl.descriptionEditable(true);
            urlAction = playlistUrl.build();
            actions.add(urlAction);
            String prefixtitle = getString(R.string.setup_channel_prefix_title);
            String prefixdesc = getString(R.string.setup_channel_prefix_desc);
            GuidedAction.Builder prefix = new GuidedAction.Builder(null);
            prefix.id(93);
            prefix.title(prefixtitle);
            prefix.description(prefixdesc);
            prefix.multilineDescription(true);
            prefix.checkSetId(-1);
            actions.add(prefix.build());
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            //continue action
            long xresult = getArguments().getLong("arg.db.index") - 1021;
            // Continue is enabled when at most one service exists, the app is licensed, or the
            // edited entry is the active service. Example: unlicensed, three services, active
            // position 0, editing position 2 gives disabled. In new mode the decoded value is
            // -1022, which never equals an active index.
            int xresult2 = PlayerSettings.getActiveServiceIndex(getActivity());
            GuidedAction.Builder continueAction = new GuidedAction.Builder(getActivity());
            continueAction.id(0);
            continueAction.enabled(services.size() <= 1 || licensed || xresult2 == (int) xresult);
            continueAction.title(getString(R.string.continue_txt));
            continueAction.clickAction(0);
            actions.add(continueAction.build());

            //delete action
            if (getArguments().getLong("arg.db.index") > -1) {
                // Delete exists only in edit mode and is enabled only when licensed.
                GuidedAction.Builder deleteAction = new GuidedAction.Builder(getActivity());
                deleteAction.id(2);
                deleteAction.enabled(licensed);
                deleteAction.title(getString(R.string.delete));
                android.support.v4.media.session.ScreenHelpers.addAction(deleteAction, 2L, actions);
            }
            //clear cache action
            GuidedAction.Builder clearCacheAction = new GuidedAction.Builder(getActivity());
            // The clear-cache button is added in both modes, but its handler acts only in edit
            // mode, where a stored entry exists.
            clearCacheAction.id(92);
            clearCacheAction.enabled(true);
            clearCacheAction.title(getString(R.string.clear_cache));
            android.support.v4.media.session.ScreenHelpers.addAction(clearCacheAction, 92L, actions);

        }

        /**
         * Returns whether the URL field holds an http(s) URL that Patterns.WEB_URL accepts, after
         * swapping masked text for the stored URL.
         */
        public final boolean prefetchSucceeded() {
            long serviceId = getArguments().getLong("arg.db.index") - 1021;

            //in edit mode a masked url stands for the stored one
            String playlistUrl = urlAction.getDescription().toString().trim();
            int index = (int) serviceId;
            // In new mode the index is -1022, so masked text is not replaced and then fails the
            // "http" test. The display mask has fifteen asterisks; matching ten is enough to
            // recognise it.
            if (index >= 0 && playlistUrl.startsWith("**********")) {
                playlistUrl = services.get(index).getPlaylistUrl();
            }

            //test if playlist url text is a valid http url
            return playlistUrl != null && !TextUtils.isEmpty(playlistUrl) && playlistUrl.startsWith("http") && Patterns.WEB_URL.matcher(playlistUrl).matches();
        }

        /**
         * Handles every click on this step: records the checkbox, validates the URL, then branches
         * on the action id and mode into next (new), next (edit), delete, clear cache or cancel.
         * Only the two next branches fall through to adding the download step at the end.
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {

            //channel prefix checkbox
            if (action.getCheckSetId() == -1) {
                // The checkbox state is stored before validation so the toggle is kept even when
                // the URL then fails.
                prefixEnabled = action.isChecked();
            }

            // Validation runs for every click, including the checkbox, delete and clear-cache
            // buttons, so an invalid URL in the field shows the error step before any of them
            // acts.
            if (!prefetchSucceeded()) {

                // The error step replaces the content and goes on the back stack, so Back returns
                // to this editor with the text intact.
                errorFragment.setMessage(getString(R.string.playlist_invalid_url, urlAction.getDescription()));
                FragmentManager _fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
                fragmentTransaction.replace(android.R.id.content, errorFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                return;
            }

            long result = getArguments().getLong("arg.db.index") - 1021;
            String typedUrl = urlAction.getDescription().toString().trim();
            // Masked text stands for the stored URL. In new mode prefetchSucceeded has already
            // rejected masked text, so this lookup is only reached with a valid position.
            String playlistURL = typedUrl.startsWith("**********") ? services.get((int) result).getPlaylistUrl() : typedUrl;

            M3uDownloadFragment downloadFragment;

            //Next button pressed
            if (action.getId() == 0 && getArguments().getLong("arg.db.index") == -1) {

                if (TextUtils.isEmpty(playlistURL) || !Patterns.WEB_URL.matcher(playlistURL).matches()) return;

                try {
                    // HttpUrl.get throws IllegalArgumentException for text it cannot parse; the
                    // catch below logs it and returns without navigating.
                    okhttp3.HttpUrl url = okhttp3.HttpUrl.get(playlistURL);

                    url.encodedPath();
                    url.queryParameter("username");
                    url.queryParameter("password");
                    url.queryParameter("type");
                    url.queryParameter("output");
                    url.queryParameter("ffoutput");
                    url.encodedFragment();

                    //an Xtream Codes style url is offered as an Xtream service
                    if (url.queryParameter("username") != null
                            && url.queryParameter("password") != null
                            && url.queryParameter("type") != null
                            && url.queryParameter("output") != null) {

                        // A URL carrying username, password, type and output query parameters is
                        // treated as an Xtream Codes link and offered as such in a dialog.
                        String xcusername = url.queryParameter("username");
                        String xcpassword = url.queryParameter("password");
                        url.queryParameter("type");
                        String payload = url.queryParameter("output");
                        // port() reports the scheme's default when none is written, so an http URL
                        // without a port yields a server string ending in ":80".
                        String xcserver = url.scheme() + "://" + url.host() + ":" + url.port();

                        // The dialog hands the server, credentials and output to XcConfirmListener
                        // for the Xtream choice and the URL to PlaylistConfirmListener for the
                        // plain-playlist choice; this method adds nothing further.
                        AppUtils.showXtreamDialog(getActivity(), new XcConfirmListener(this, xcserver, xcusername, xcpassword, payload),
                                new PlaylistConfirmListener(this, playlistURL));
                        return;
                    }

                    // Names start with "PL:" followed by the current Unix time in seconds;
                    // onSubGuidedActionClicked later reads the first two characters of that name
                    // to route the entry back to this editor.
                    String newName = "PL:" + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                    // Type 1001 is the kind listed under the URL-playlist menu. The service is
                    // held in pendingService until GroupSelectFragment fills in groups and EPG
                    // links and saves it.
                    pendingService = new IptvService(1001, newName);
                    pendingService.setPlaylistUrl(playlistURL);
                    if (prefixEnabled) {
                        pendingService.setChannelPrefix(1);
                    } else {
                        pendingService.setChannelPrefix(0);
                    }

                    // Position -1 tells the download and group steps to complete pendingService
                    // instead of a stored entry.
                    downloadFragment = M3uDownloadFragment.newInstance(-1, playlistURL);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            //Next button pressed for existing list
            else if (action.getId() == 0 && getArguments().getLong("arg.db.index") > -1) {

                // Same guard as in new mode; an unusable URL leaves the stored entry untouched.
                if (TextUtils.isEmpty(playlistURL) || !Patterns.WEB_URL.matcher(playlistURL).matches()) return;

                try {
                    okhttp3.HttpUrl url = okhttp3.HttpUrl.get(playlistURL);

                    url.encodedPath();
                    url.queryParameter("username");
                    url.queryParameter("password");
                    url.queryParameter("type");
                    url.queryParameter("output");
                    url.queryParameter("ffoutput");
                    url.encodedFragment();

                    if (url.queryParameter("username") != null
                            && url.queryParameter("password") != null
                            && url.queryParameter("type") != null
                            && url.queryParameter("output") != null) {

                        String xcusername = url.queryParameter("username");
                        String xcpassword = url.queryParameter("password");
                        url.queryParameter("type");
                        String payload = url.queryParameter("output");
                        String xcserver = url.scheme() + "://" + url.host() + ":" + url.port();

                        // Boxed copy of the decoded position for use inside the anonymous listener
                        // below.
                        Long xresult = result;

                        // The Xtream choice replaces the edited playlist: its channel programs are
                        // removed, it is marked deleted, and a new type 1002 service with the
                        // parsed credentials is added.
                        AppUtils.showXtreamDialog(getActivity(), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {

                                //replace the edited playlist with a new Xtream service
                                String deviceID = PlayerSettings.getDeviceId();

                                // The old service's hash code identifies its channel programs; the
                                // task deletes them for this device id in the background.
                                long chanHashCode = services.get(xresult.intValue()).getHashCode();
                                ChannelUtil.DeleteChannelProgramsTask channelDeleteProgramsTask = new ChannelUtil.DeleteChannelProgramsTask(getActivity(), deviceID, chanHashCode);
                                channelDeleteProgramsTask.execute();

                                // Soft delete: renamed and set to type 0, which no menu lists.
                                services.get(xresult.intValue()).setServiceName("Deleted");
                                services.get(xresult.intValue()).setServiceType(0);

                                String serviceName = androidx.activity.a0_2.f("XC:", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
                                // Type 1002 is the kind listed under the Xtream menu and edited by
                                // PlaylistSetupFragment3.
                                pendingService = new IptvService(1002, serviceName);
                                pendingService.setXcServerUrl(xcserver);
                                pendingService.setXcUsername(xcusername);
                                pendingService.setXcPassword(xcpassword);
                                // An output of "hls" selects stream type 1; any other value
                                // selects 0.
                                if (payload.equals("hls"))
                                    pendingService.setXcStreamType(1);
                                else
                                    pendingService.setXcStreamType(0);
                                if (prefixEnabled) {
                                    services.get(xresult.intValue()).setChannelPrefix(1);
                                } else {
                                    services.get(xresult.intValue()).setChannelPrefix(0);
                                }

                                // Append, save, then clear and reload, so that positions match
                                // storage before the new entry is searched for below.
                                services.add(pendingService);
                                serviceStore.saveServices(services);
                                services.clear();

                                try {
                                    services = serviceStore.loadServices();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //find the new service and open it
                                for (int i = 0; i < services.size(); i++) {

                                    // The new service is found by type, server, username and
                                    // password, compared without regard to case; the first match's
                                    // position is used.
                                    if (services.get(i) != null && services.get(i).getServiceType() == 1002 && services.get(i).getXcServerUrl().equalsIgnoreCase(xcserver) && services.get(i).getXcUsername().equalsIgnoreCase(xcusername) && services.get(i).getXcPassword().equalsIgnoreCase(xcpassword)) {

                                        // Pops this editor, then opens the Xtream editor with
                                        // position plus 1022, the offset the main menu uses for
                                        // Xtream entries.
                                        requireActivity().getSupportFragmentManager().popBackStack();
                                        PlaylistSetupFragment3 playlistFragment = PlaylistSetupFragment3.newInstance(i + 1022);
                                        add(requireActivity().getSupportFragmentManager(), playlistFragment);

                                        break;
                                    }
                                }

                            }
                        }, new EditConfirmListener(this, xresult, playlistURL));
                        // The second listener, EditConfirmListener, receives the position and URL
                        // for the plain-playlist choice; nothing else happens here after the
                        // dialog is shown.
                        return;
                    }

                    // Plain edit: the URL is written only when it differs from the stored one.
                    int index = (int) result;
                    if (!services.get(index).getPlaylistUrl().equals(playlistURL)) {
                        services.get(index).setPlaylistUrl(playlistURL);
                    }

                    if (prefixEnabled) {
                        services.get(index).setChannelPrefix(1);
                    } else {
                        services.get(index).setChannelPrefix(0);
                    }
                    // Save, then reload so the shared list matches storage before the download
                    // step reads it.
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The download step gets the stored position so the group step updates this
                    // entry instead of pendingService.
                    downloadFragment = M3uDownloadFragment.newInstance(index, playlistURL);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {

                //if delete button pressed
                if (action.getId() == 2 && getArguments().getLong("arg.db.index") > -1) {

                    // Delete: the entry's position is decoded the same way, by subtracting 1021.
                    long xresult = getArguments().getLong("arg.db.index") - 1021;
                    int activeIndex = PlayerSettings.getActiveServiceIndex(getActivity());
                    int index = (int) xresult;
                    // The currently active service cannot be deleted; that case falls through to
                    // the toast below.
                    if (activeIndex != index) {
                        String deviceID = PlayerSettings.getDeviceId();

                        long chanHashCode = services.get(index).getHashCode();

                        // The service's channel programs are removed for this device id in a
                        // background task before the entry is soft-deleted.
                        ChannelUtil.DeleteChannelProgramsTask channelDeleteProgramsTask = new ChannelUtil.DeleteChannelProgramsTask(getActivity(), deviceID, chanHashCode);
                        channelDeleteProgramsTask.execute();

                        // Renamed and set to type 0, so it drops out of every menu after the
                        // reload.
                        services.get(index).setServiceName("Deleted");
                        services.get(index).setServiceType(0);
                        serviceStore.saveServices(services);

                        try {
                            services = serviceStore.loadServices();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Pops this step, then returns to the first back-stack entry (flag 0 keeps
                        // that entry), then adds a fresh main menu built from the reloaded list.
                        requireActivity().getSupportFragmentManager().popBackStack();
                        int fragID = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
                        requireActivity().getSupportFragmentManager().popBackStack(fragID, 0);

                        PlaylistSetupFragment2 playlistFragment = new PlaylistSetupFragment2();
                        add(requireActivity().getSupportFragmentManager(), playlistFragment);
                        return;
                    }
                    // Refusal shown when the edited service is the active one.
                    messageDialog.showToast("You can not delete the active service.", "Delete Failed");
                }
                //clear cache action button pressed
                else if (action.getId() == 92 && getArguments().getLong("arg.db.index") > -1) {
                    // Clears cached data for the stored playlist URL and for each EPG source that
                    // starts with "http" or "file"; other EPG values are left alone.
                    long xresult = getArguments().getLong("arg.db.index") - 1021;
                    int index = (int) xresult;
                    String playlistUrl = services.get(index).getPlaylistUrl();
                    cacheManager.clearEntries(getActivity(), playlistUrl);
                    if (services.get(index).getEPG1() != null && (services.get(index).getEPG1().startsWith("http") || services.get(index).getEPG1().startsWith("file"))) {
                        cacheManager.clearEntries(getActivity(), services.get(index).getEPG1());
                    }
                    if (services.get(index).getEPG2() != null && (services.get(index).getEPG2().startsWith("http") || services.get(index).getEPG2().startsWith("file"))) {
                        cacheManager.clearEntries(getActivity(), services.get(index).getEPG2());
                    }
                    if (services.get(index).getEPG3() != null && (services.get(index).getEPG3().startsWith("http") || services.get(index).getEPG3().startsWith("file"))) {
                        cacheManager.clearEntries(getActivity(), services.get(index).getEPG3());
                    }
                    if (services.get(index).getEPG4() != null && (services.get(index).getEPG4().startsWith("http") || services.get(index).getEPG4().startsWith("file"))) {
                        cacheManager.clearEntries(getActivity(), services.get(index).getEPG4());
                    }
                    // A fresh helper is bound here because the shared one may belong to another
                    // screen.
                    messageDialog = new ToastHelper(getActivity());
                    messageDialog.showToast(getActivity().getResources().getString(R.string.cache_cleared), getActivity().getResources().getString(R.string.notice));
                }
                //cancel button pressed
                else if (action.getId() == 1) {
                    // Id 1 only pops this step.
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
                // Every branch other than the two next paths returns here, so downloadFragment is
                // only assigned where it is used.
                return;
            }

            // Pushes the download step; a failure to add is logged and the editor stays on screen.
            try {
                add(requireActivity().getSupportFragmentManager(), downloadFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onResume() {

            // Reloads the shared list on every resume so positions stay in step with storage after
            // child steps have saved.
            super.onResume();

            try {
                serviceStore = new IptvServiceLoader(getActivity());
                services = new ArrayList<IptvService>();
                services = serviceStore.loadServices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

    }

    //m3u download activity
    public static class M3uDownloadFragment extends GuidedStepSupportFragment {

        /**
         * Here "arg.db.index" holds the playlist URL as a string, unlike the edit step's long.
         * "arg.service.index" is always 1001, which enables the download in onStart, and
         * "arg.idx.index" is the stored position or -1.
         */
        public static M3uDownloadFragment newInstance(int position, String filePath) {
            M3uDownloadFragment pf = new M3uDownloadFragment();
            Bundle b = new Bundle();
            b.putString("arg.db.index", filePath);
            b.putInt("arg.service.index", 1001);
            b.putInt("arg.idx.index", position);

            pf.setArguments(b);
            return pf;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
            String description = getString(R.string.just_a_second);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            getArguments().getString("arg.db.index");
            getArguments().getInt("arg.service.index");

            // A single info-only "processing" row; onCreateActionsStylist returns
            // ProgressItemPresenter to render it.
            GuidedAction.Builder irgAction = new GuidedAction.Builder(getActivity());
            irgAction.id(1);
            irgAction.title(R.string.processing);
            irgAction.infoOnly(true);
            actions.add(irgAction.build());

        }

        @Override
        public final void onStart() {
            super.onStart();

            // Only service kind 1001 starts a download, and newInstance always sets it.
            if (getArguments().getInt("arg.service.index") == 1001) {

                // Replaces the guidance text with the download-and-analyse message once the view
                // exists.
                TextView tv = (TextView) getView().findViewById(R.id.guidance_description);
                tv.setText(getString(R.string.download_and_analyse));

                final String updateUrl = getArguments().getString("arg.db.index");
                // The file name is the URL's hash code in hex, padded to two digits: hash 10 gives
                // "0a", and a negative hash gives eight hex digits of its two's-complement form.
                // The same URL always maps to the same name.
                final String fileName = String.format("%02x", (Object) updateUrl.hashCode());

                // Downloads go to tempdata/m3u under the playlist cache path.
                String tempPath = PlaylistCache.getCachePath(getActivity()) + "/tempdata/m3u/";

                final File file = new File(tempPath, fileName);

                String useragent = PlayerSettings.getUserAgent(getActivity());

                // Fetched with the user agent from PlayerSettings. The tag groups the request so
                // it can be cancelled by tag, and NoOpProgressListener receives progress updates.
                AndroidNetworking.download(updateUrl, tempPath, fileName)
                        .setTag("downloadPLAYLIST")
                        .setPriority(Priority.MEDIUM)
                        .setUserAgent(useragent)
                        .build()
                        .setDownloadProgressListener(new NoOpProgressListener())
                        .startDownload(new DownloadListener() {
                            @Override
                            public final void onDownloadComplete() {
                                PlaylistLoader.getInstance();

                                // A successful callback without a file on disk is treated as a
                                // failed download.
                                if (file.exists()) {
                                    String mFilePath = file.toURI().toString();

                                    try {
                                        // Opened through PlaylistLoader using the file's URI; a
                                        // null stream ends here silently, and parse errors are
                                        // only logged.
                                        InputStream inputStream = PlaylistLoader.openStream(getActivity(), Uri.parse(mFilePath));

                                        if (inputStream != null) {
                                            // Parses the file into the slot array, then hands it
                                            // on to build the group step.
                                            handleParsedPlaylist(M3uDownloadFragment.this, parsePlaylist(M3uDownloadFragment.this, inputStream));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {

                                    //failure
                                    requireActivity().getSupportFragmentManager().popBackStack();
                                    // Pops the download step before showing the error, so Back
                                    // from the error returns to the editor.
                                    errorFragment.setMessage(getString(R.string.storage_error_fetching, "List did not download!"));

                                    FragmentManager sfragmentManager = requireActivity().getSupportFragmentManager();
                                    FragmentTransaction sfragmentTransaction = sfragmentManager.beginTransaction();
                                    sfragmentTransaction.replace(android.R.id.content, errorFragment, null);
                                    sfragmentTransaction.addToBackStack(null);
                                    sfragmentTransaction.commit();
                                }

                            }

                            @Override
                            public final void onError(ANError error) {
                                String strError;

                                // A non-zero error code is appended in parentheses, for example
                                // "detail (404)"; code 0 shows only the detail.
                                if (error.getErrorCode() != 0) {
                                    strError = getString(R.string.m3uplaylist_error_fetching, error.getErrorDetail() + " (" + error.getErrorCode() + ")");
                                } else {
                                    strError = getString(R.string.m3uplaylist_error_fetching, error.getErrorDetail());
                                }
                                requireActivity().getSupportFragmentManager().popBackStack();
                                errorFragment.setMessage(strError);

                                FragmentManager sfragmentManager = requireActivity().getSupportFragmentManager();
                                FragmentTransaction sfragmentTransaction = sfragmentManager.beginTransaction();
                                sfragmentTransaction.replace(android.R.id.content, errorFragment, null);
                                sfragmentTransaction.addToBackStack(null);
                                sfragmentTransaction.commit();

                            }
                        });

            }

        }

        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            return new ProgressItemPresenter();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Creates the shared error step here so this step's failure paths have one even when
            // it is reached from the panel or edit flows.
            errorFragment = new ErrorFragment();
        }

        /**
         * Takes the array from parsePlaylist, with the EPG link in slot 0 and channel JSON strings
         * after it, and replaces this step with the group picker or an error.
         */
        public static void handleParsedPlaylist(M3uDownloadFragment fragment, String[] uid) {

            //the first entry holds the epg link, the rest are channels
            String epgLink = uid[0];
            // Counts every channel slot, including the null ones left for separators.
            int parsedSize = uid.length - 1;

            // Fails only when there is neither an EPG link nor any channel slot; an EPG link with
            // zero channels still proceeds to the group step.
            if (TextUtils.isEmpty(epgLink) && parsedSize < 1) {
                //failure
                fragment.requireActivity().getSupportFragmentManager().popBackStack();
                errorFragment.setMessage(fragment.getString(R.string.m3uplaylist_error_nodata));

                FragmentManager sfragmentManager = fragment.requireActivity().getSupportFragmentManager();
                FragmentTransaction sfragmentTransaction = sfragmentManager.beginTransaction();
                sfragmentTransaction.replace(android.R.id.content, errorFragment, null);
                sfragmentTransaction.addToBackStack(null);
                sfragmentTransaction.commit();

            } else {

                ArrayList<String> uniqueGroups = new ArrayList<>();
                // Collects each distinct "group" value once. optString returns "" when the key is
                // missing, and the group step skips blank names. A slot that is not valid JSON is
                // logged and skipped.
                for (int i = 1; i < uid.length; i++) {
                    if (uid[i] != null) {
                        try {
                            JSONObject jso = new JSONObject(uid[i]);
                            if (!uniqueGroups.contains(jso.optString("group")))
                                uniqueGroups.add(jso.optString("group"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Groups are sorted with CaseInsensitiveComparator2 before being shown.
                Collections.sort(uniqueGroups, new CaseInsensitiveComparator2());
                int serviceType = fragment.getArguments().getInt("arg.service.index");

                // Carries the stored position, or -1, on to the group step so it knows whether to
                // update a stored entry or pendingService.
                int servindex = fragment.getArguments().getInt("arg.idx.index");

                //remove the download fragment itself
                fragment.requireActivity().getSupportFragmentManager().popBackStack();

                // The group step receives the sorted groups, service kind, slot count, position
                // and EPG link through its arguments.
                GroupSelectFragment groupSelectFragment = new GroupSelectFragment();
                final Bundle glideroptions = new Bundle();
                glideroptions.putStringArrayList("arg.group.index", uniqueGroups);
                glideroptions.putInt("arg.service.index", serviceType);
                glideroptions.putInt("arg.chan.index", parsedSize);
                glideroptions.putInt("arg.idx.index", servindex);
                glideroptions.putString("arg.epg.link", epgLink);

                groupSelectFragment.setArguments(glideroptions);

                add(fragment.requireActivity().getSupportFragmentManager(), groupSelectFragment);

            }

        }

        public static String[] parsePlaylist(M3uDownloadFragment fragment, InputStream mCur) {

            // M3uParser.parse fills its static lastEpgUrl as well, so that field is read right
            // after this call, before any other parse can replace it.
            ArrayList<AvContent> epgItems = androidx.datastore.preferences.protobuf.M3uParser.parse(mCur);

            // One slot for the EPG link plus one per parsed item; three items give an array of
            // length 4.
            String[] moduleList = new String[epgItems.size() + 1];

            String valPlaylist = androidx.datastore.preferences.protobuf.M3uParser.lastEpgUrl;
            moduleList[0] = valPlaylist;

            for (int y = 0; y < epgItems.size(); y++) {
                //separator entries are skipped
                if (!epgItems.get(y).getTitle().startsWith("####") && !epgItems.get(y).getTitle().startsWith("----")) {
                    // Titles starting with "####" or "----" are separators; their slots stay null,
                    // and the y + 1 index keeps the other items at their positions.
                    moduleList[y + 1] = epgItems.get(y).toString();
                }
            }

            return moduleList;
        }

    }

    /**
     * Lists the parsed groups as checkboxes and, on save, stores the chosen groups and EPG links
     * either on the stored entry at the given position or on pendingService, then opens the EPG
     * step.
     */
    public static class GroupSelectFragment extends GuidedStepSupportFragment {

        /**
         * Group names from the arguments, kept for building the checkbox rows.
         */
        public ArrayList<String> groupNames;
        /**
         * Both counts feed the guidance text only.
         */
        public int groupCount = 0;
        public int channelCount = 0;
        /**
         * Raw EPG link from the playlist header, possibly several links separated by commas; empty
         * when the playlist gave none.
         */
        public String epgLink = "";

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            // The group count includes a blank name even though no row is shown for it; groups "",
            // "News" and "Sports" report 3 while listing 2.
            groupCount = getArguments().getStringArrayList("arg.group.index").size();
            channelCount = getArguments().getInt("arg.chan.index");

            final String title = getString(R.string.setup_guidedstep_playlistmain_title);
            final String breadcrumb = getString(R.string.setup_guidedstep_results_breadcrumb);
            final String description = getString(R.string.setup_guidedstep_results_description, Integer.valueOf(channelCount), Integer.valueOf(groupCount));
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            // Read here as well, because onCreateActions is called independently of
            // onCreateGuidance.
            groupNames = getArguments().getStringArrayList("arg.group.index");
            epgLink = getArguments().getString("arg.epg.link");
            int servindex = getArguments().getInt("arg.idx.index");

            for (int i = 0; i < groupNames.size(); i++) {
                // Channels without a group share the blank name, which gets no row.
                if (groupNames.get(i).trim().equals("")) continue;
                GuidedAction.Builder moduleAction;

                //groups already active for the service start checked
                if (servindex != -1 && services.get(servindex).getActiveGroups() != null && services.get(servindex).getActiveGroups().size() > 0 && services.get(servindex).getActiveGroups().contains(groupNames.get(i).trim())) {
                    // When editing, groups already in the service's active list start checked; the
                    // name is trimmed before the comparison.
                    moduleAction = new GuidedAction.Builder(getActivity());
                    moduleAction.title(groupNames.get(i));
                    moduleAction.checkSetId(-1);
                    moduleAction.checked(true);

                } else {
                    moduleAction = new GuidedAction.Builder(getActivity());
                    moduleAction.title(groupNames.get(i));
                    moduleAction.checkSetId(-1);
                    moduleAction.checked(false);

                }

                actions.add(moduleAction.build());
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            // Save button, id 9; it is the only action the click handler acts on.
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(9);
            action.enabled(true);
            action.title(getString(R.string.save));
            android.support.v4.media.session.ScreenHelpers.addAction(action, 9L, actions);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction result) {

            // The list of chosen groups that is saved as the service's active groups.
            ArrayList<String> selectedModules = new ArrayList<>();

            try {
                selectedModules.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result.getId() == 9) {
                // getActions returns only the group checkboxes, not the save button, so this
                // counts the listed groups.
                int ncounted = getActions().size();
                int servindex = getArguments().getInt("arg.idx.index");
                for (int i = 0; i < ncounted; i++) {
                    if (getActions().get(i).isChecked()) {
                        try {

                            // Each checked action's string form is added once.
                            if (!selectedModules.contains(getActions().get(i).toString()))
                                selectedModules.add(getActions().get(i).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //nothing checked means all groups
                if (ncounted > 0 && selectedModules.size() <= 0) {
                    // Nothing checked means every listed group is saved; with no rows at all the
                    // list stays empty.
                    for (int i = 0; i < ncounted; i++) {
                        try {
                            if (!selectedModules.contains(getActions().get(i).toString()))
                                selectedModules.add(getActions().get(i).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String serviceNamex;

                // A stored position means updating that entry; -1 means completing pendingService
                // from the new-playlist or panel flow.
                if (servindex > -1) {

                    if (services.get(servindex) != null && services.get(servindex).getActiveGroups() != null && services.get(servindex).getActiveGroups() != null) {
                        // The old active groups are cleared and then replaced with the new
                        // selection.
                        services.get(servindex).getActiveGroups().clear();
                    }
                    services.get(servindex).setActiveGroups(selectedModules);
                    // An empty link leaves existing EPG fields alone. Comma-separated links fill
                    // EPG1 to EPG4 in order: "a,b" sets EPG1 and EPG2, and the missing third and
                    // fourth parts throw and are caught, leaving EPG3 and EPG4 unchanged. Parts
                    // beyond four are ignored.
                    if (epgLink.trim().length() > 0) {
                        if (epgLink.contains(",")) {
                            String[] _epg = epgLink.split(",");
                            if (_epg.length > 0) {
                                try {
                                    services.get(servindex).setEPG1(_epg[0]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG2(_epg[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG3(_epg[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG4(_epg[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A single link without a comma goes to EPG1.
                            services.get(servindex).setEPG1(epgLink);
                        }
                    }
                    serviceNamex = services.get(servindex).getServiceName();
                    // Save and reload so the EPG step reads current data.
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Requires pendingService to have been set by the edit or panel step in this
                    // process.
                    pendingService.setActiveGroups(selectedModules);

                    serviceNamex = pendingService.getServiceName();

                    if (epgLink.trim().length() > 0) {
                        if (epgLink.contains(",")) {
                            String[] _epg = epgLink.split(",");
                            if (_epg.length > 0) {
                                try {
                                    pendingService.setEPG1(_epg[0]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG2(_epg[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG3(_epg[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG4(_epg[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            pendingService.setEPG1(epgLink);
                        }
                    }

                    // The completed new service is appended, saved, and the list reloaded.
                    services.add(pendingService);
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Opens the EPG editor with the position (-1 for a new service) and the service
                // name.
                EpgSourceFragment.EpgEditFragment playlistEpgXml = EpgSourceFragment.EpgEditFragment.newInstance(servindex, serviceNamex);

                add(requireActivity().getSupportFragmentManager(), playlistEpgXml);

            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Builds the main menu: one parent row per service type, each with its stored entries and an
     * add-new child, plus a license banner and the panel-retrieve row. Entry ids are a per-type
     * offset plus the list position, which the edit steps decode.
     */
    @Override
    public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The Fire TV build on any other device shows no actions; onCreateGuidance swaps in the
        // wrong-device text in that case.
        if (BuildFlags.fireTvBuild && !TvDeviceUtils.isAmazonFireTv()) {
            return;
        }
        // All top-level rows are collected here and appended to the actions list at the end.
        ArrayList<GuidedAction> mainActions = new ArrayList<>(100);

        // Reloads services so menu positions and ids match storage.
        try {
            serviceStore = new IptvServiceLoader(getActivity());
            services = new ArrayList<IptvService>();
            services = serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        messageDialog = new ToastHelper(getActivity());

        licensed = PlayerSettings.isLicensed(getActivity());

        ArrayList<GuidedAction> actions0 = new ArrayList<>();

        // Creates the shared error step used by this menu's sub-steps.
        errorFragment = new ErrorFragment();

        // Position of the active service; the entry at that position is shown checked.
        int _xplayer = PlayerSettings.getActiveServiceIndex(getActivity());

        // When unlicensed, a non-focusable banner (id 999) explains the one-service limit, with
        // separate text on the Fire TV build.
        if (!licensed) {
            GuidedAction.Builder requiredInfo;
            int descriptionRes;
            if (BuildFlags.fireTvBuild && TvDeviceUtils.isAmazonFireTv()) {
                requiredInfo = new GuidedAction.Builder(getActivity());
                requiredInfo.id(999);
                requiredInfo.title("You are using Tunerly for FireTV Basic");
                descriptionRes = R.string.billing_one_playlist_desc_ftv;
            } else {
                requiredInfo = new GuidedAction.Builder(getActivity());
                requiredInfo.id(999);
                requiredInfo.title(R.string.billing_one_playlist_title);
                descriptionRes = R.string.billing_one_playlist_desc;
            }
            requiredInfo.description(descriptionRes);
            requiredInfo.focusable(false);
            mainActions.add(requiredInfo.build());
        }

        //the Fire TV build only lists the service types already in use
        if (BuildFlags.fireTvBuild && TvDeviceUtils.isAmazonFireTv()) {
            // On the Fire TV build the URL-playlist, Xtream and MAC menus appear only when at
            // least one service of types 1001, 1002 or 1004 exists.
            hasPlaylist = false;
            hasXtream = false;
            hasMac = false;

            if (services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getServiceType() == 1001) {
                        hasPlaylist = true;
                    }
                    if (services.get(i).getServiceType() == 1002) {
                        hasXtream = true;
                    }
                    if (services.get(i).getServiceType() == 1004) {
                        hasMac = true;
                    }
                }
            }
        }

        //Sub menu for m3u
        ArrayList<GuidedAction> actions3 = new ArrayList<>();
        // Type 1006 menu: entries use ids 1026 plus the position, and its add-new child uses 1016,
        // which onSubGuidedActionClicked routes to HdHomeRunSetupFragment.
        GuidedAction.Builder m3uModuleAction = new GuidedAction.Builder(getActivity());
        m3uModuleAction.id(1006);
        m3uModuleAction.title(R.string.setup_guidedstep_playlistmain_option6);
        m3uModuleAction.editTitle("");
        m3uModuleAction.description(R.string.setup_guidedstep_playlistmain_option6desc);
        m3uModuleAction.subActions(actions3);
        GuidedAction m3uParent = m3uModuleAction.build();

        actions3.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1006) {

                    String serviceUrl = services.get(i).getPlaylistUrl();
                    // Hidden services show fifteen asterisks instead of the URL.
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    GuidedAction.Builder m3uEditAction = new GuidedAction.Builder(getActivity());
                    m3uEditAction.id(1026 + i);
                    m3uEditAction.title(services.get(i).getServiceName());
                    m3uEditAction.description(serviceUrl);
                    // All entries in every submenu share check set 1, so only the active position
                    // is checked.
                    m3uEditAction.checkSetId(1);
                    m3uEditAction.checked(i == _xplayer);
                    actions3.add(m3uEditAction.build());
                }
            }
        }

        GuidedAction.Builder m3uNewAction = new GuidedAction.Builder(getActivity());
        m3uNewAction.id(1016);
        m3uNewAction.title(R.string.add_new);
        m3uNewAction.description("");
        m3uNewAction.editable(false);
        // Add-new is enabled only when no services exist or the app is licensed; an unlicensed
        // user with one service cannot add another.
        m3uNewAction.enabled(services.size() < 1 || licensed);
        actions3.add(m3uNewAction.build());

        mainActions.add(m3uParent);

        //Sub menu for Jellyfin servers: 1017 adds one, 1027 + position edits a stored one
        ArrayList<GuidedAction> actions6 = new ArrayList<>();
        // Type 1007 submenu: entries use ids 1027 plus the position and the add-new child uses
        // 1017, which opens JsonPlaylistFragment.
        GuidedAction.Builder jellyfinAction = new GuidedAction.Builder(getActivity());
        jellyfinAction.id(1007);
        jellyfinAction.title(R.string.setup_guidedstep_jellyfin_title);
        jellyfinAction.description(R.string.setup_guidedstep_jellyfin_description);
        jellyfinAction.subActions(actions6);
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getServiceType() == 1007) {
                GuidedAction.Builder jellyfinEditAction = new GuidedAction.Builder(getActivity());
                jellyfinEditAction.id(1027 + i);
                jellyfinEditAction.title(services.get(i).getServiceName());
                jellyfinEditAction.description(services.get(i).isHidden() ? "***************" : services.get(i).getPlaylistUrl());
                jellyfinEditAction.checkSetId(1);
                jellyfinEditAction.checked(i == _xplayer);
                actions6.add(jellyfinEditAction.build());
            }
        }
        GuidedAction.Builder jellyfinNewAction = new GuidedAction.Builder(getActivity());
        jellyfinNewAction.id(1017);
        jellyfinNewAction.title(R.string.add_new);
        jellyfinNewAction.description("");
        jellyfinNewAction.enabled(services.size() < 1 || licensed);
        actions6.add(jellyfinNewAction.build());
        mainActions.add(jellyfinAction.build());

        //Sub menu for m3u urls
        GuidedAction.Builder moduleAction = new GuidedAction.Builder(getActivity());
        // URL playlists, type 1001: entries use ids 1021 plus the position, and M3uEditFragment
        // subtracts 1021 to find the entry. Add-new uses id 1011.
        moduleAction.id(1001);
        moduleAction.title(R.string.setup_guidedstep_playlistmain_option1);
        moduleAction.editTitle("");
        moduleAction.description(R.string.setup_guidedstep_playlistmain_option1desc);
        moduleAction.subActions(actions0);
        GuidedAction m3UrlParent = moduleAction.build();

        actions0.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1001) {

                    String serviceUrl = services.get(i).getPlaylistUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    GuidedAction.Builder moduleEditAction = new GuidedAction.Builder(getActivity());
                    moduleEditAction.id(1021 + i);
                    moduleEditAction.title(services.get(i).getServiceName());
                    moduleEditAction.description(serviceUrl);
                    moduleEditAction.checkSetId(1);
                    moduleEditAction.checked(i == _xplayer);
                    actions0.add(moduleEditAction.build());
                }
            }
        }

        GuidedAction.Builder newAction = new GuidedAction.Builder(getActivity());
        newAction.id(1011);
        newAction.title(R.string.add_new);
        newAction.description("");
        newAction.editable(false);
        newAction.enabled(services.size() < 1 || licensed);
        actions0.add(newAction.build());

        // Added to the menu only when hasPlaylist holds.
        if (hasPlaylist) mainActions.add(m3UrlParent);

        //Sub menu for xc codes module
        ArrayList<GuidedAction> actions1 = new ArrayList<>();
        // Xtream services, type 1002: entries use ids 1022 plus the position and show the server
        // and username on two lines; add-new uses 1012.
        GuidedAction.Builder moduleAction2 = new GuidedAction.Builder(getActivity());
        moduleAction2.id(1002);
        moduleAction2.title(R.string.setup_guidedstep_playlistmain_option2);
        moduleAction2.editTitle("");
        moduleAction2.description(R.string.setup_guidedstep_playlistmain_option2desc);
        moduleAction2.multilineDescription(true);
        moduleAction2.subActions(actions1);
        GuidedAction moduleAction2Parent = moduleAction2.build();

        actions1.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1002) {

                    String serviceUrl = services.get(i).getXcServerUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    GuidedAction.Builder moduleEditAction2 = new GuidedAction.Builder(getActivity());
                    moduleEditAction2.id(1022 + i);
                    moduleEditAction2.title(services.get(i).getServiceName());
                    moduleEditAction2.description(StringBuilders.concat(serviceUrl, "\n").append(services.get(i).getXcUsername()).toString());
                    moduleEditAction2.checkSetId(1);
                    moduleEditAction2.checked(i == _xplayer);
                    actions1.add(moduleEditAction2.build());
                }
            }
        }

        GuidedAction.Builder newAction2 = new GuidedAction.Builder(getActivity());
        newAction2.id(1012);
        newAction2.title(R.string.add_new);
        newAction2.description("");
        newAction2.editable(false);
        newAction2.enabled(services.size() < 1 || licensed);
        actions1.add(newAction2.build());

        if (hasXtream) mainActions.add(moduleAction2Parent);

        //Sub menu for mac portals module
        ArrayList<GuidedAction> actions4 = new ArrayList<>();
        // MAC portals, type 1004: entries use ids 1024 plus the position and show the portal URL
        // and MAC address; add-new uses 1014.
        GuidedAction.Builder moduleAction4 = new GuidedAction.Builder(getActivity());
        moduleAction4.id(1004);
        moduleAction4.title(R.string.setup_guidedstep_playlistmain_option4);
        moduleAction4.editTitle("");
        moduleAction4.description(R.string.setup_guidedstep_playlistmain_option4desc);
        moduleAction4.multilineDescription(true);
        moduleAction4.subActions(actions4);
        GuidedAction moduleAction4Parent = moduleAction4.build();

        actions4.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1004) {

                    String serviceUrl = services.get(i).getMacPortalUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    GuidedAction.Builder moduleEditAction4 = new GuidedAction.Builder(getActivity());
                    moduleEditAction4.id(1024 + i);
                    moduleEditAction4.title(services.get(i).getServiceName());
                    moduleEditAction4.description(StringBuilders.concat(serviceUrl, "\n").append(services.get(i).getMacAddress()).toString());
                    moduleEditAction4.checkSetId(1);
                    moduleEditAction4.checked(i == _xplayer);
                    actions4.add(moduleEditAction4.build());
                }
            }
        }

        GuidedAction.Builder newAction4 = new GuidedAction.Builder(getActivity());
        newAction4.id(1014);
        newAction4.title(R.string.add_new);
        newAction4.description("");
        newAction4.editable(false);
        newAction4.enabled(services.size() < 1 || licensed);
        actions4.add(newAction4.build());

        if (hasMac) mainActions.add(moduleAction4Parent);

        //Sub menu for Stalker module
        ArrayList<GuidedAction> actions2 = new ArrayList<>();
        // Type 1003 services: entries use ids 1023 plus the position, and their URL is never
        // masked; add-new uses 1013.
        GuidedAction.Builder moduleAction3 = new GuidedAction.Builder(getActivity());
        moduleAction3.id(1003);
        moduleAction3.title(R.string.setup_guidedstep_playlistmain_option3);
        moduleAction3.editTitle("");
        moduleAction3.description(R.string.setup_guidedstep_playlistmain_option3desc);
        moduleAction3.subActions(actions2);
        GuidedAction moduleAction3Parent = moduleAction3.build();

        actions2.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1003) {

                    GuidedAction.Builder moduleEditAction3 = new GuidedAction.Builder(getActivity());
                    moduleEditAction3.id(1023 + i);
                    moduleEditAction3.title(services.get(i).getServiceName());
                    moduleEditAction3.description(services.get(i).getPlaylistUrl());
                    moduleEditAction3.checkSetId(1);
                    moduleEditAction3.checked(i == _xplayer);
                    actions2.add(moduleEditAction3.build());
                }
            }
        }

        GuidedAction.Builder newAction3 = new GuidedAction.Builder(getActivity());
        newAction3.id(1013);
        newAction3.title(R.string.add_new);
        newAction3.description("");
        newAction3.enabled(services.size() < 1 || licensed);
        newAction3.editable(false);
        actions2.add(newAction3.build());

        mainActions.add(moduleAction3Parent);

        //Panel retrieve menu
        if (MacAddressUtil.getDeviceMacAddresses(getActivity()).length > 0) {
            // The first MAC address identifies this device to the panel; it is shown to the user
            // and later hashed for the request.
            macCode = MacAddressUtil.getDeviceMacAddresses(getActivity())[0];
        }

        ArrayList<GuidedAction> actions5 = new ArrayList<>();
        GuidedAction.Builder cupdateAction = new GuidedAction.Builder(getActivity());
        cupdateAction.id(1005);
        cupdateAction.title(R.string.setup_guidedstep_playlistmain_option5);
        cupdateAction.editTitle("");
        cupdateAction.description(getString(R.string.setup_guidedstep_playlistmain_option5desc, "http://iptv-panel.example/panel", macCode));
        cupdateAction.multilineDescription(true);
        cupdateAction.subActions(actions5);
        GuidedAction cloudParent = cupdateAction.build();

        actions5.clear();
        GuidedAction.Builder updateAction = new GuidedAction.Builder(getActivity());
        // The child reuses id 1005, which onSubGuidedActionClicked treats as "start the panel
        // fetch".
        updateAction.id(1005);
        updateAction.title(R.string.setup_retrieve);
        updateAction.description("TunerlyMAC: " + macCode);
        // Retrieval follows the same license rule as the add-new entries.
        updateAction.enabled(services.size() < 1 || licensed);
        updateAction.editable(false);
        actions5.add(updateAction.build());

        mainActions.add(cloudParent);

        actions.addAll(mainActions);

    }

    @Override
    public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        GuidedAction.Builder done = new GuidedAction.Builder(getActivity());
        done.id(0);
        // Continue is enabled only once at least one service exists.
        done.enabled(services.size() >= 1);
        done.title(getString(R.string.continue_txt));
        android.support.v4.media.session.ScreenHelpers.addAction(done, 0L, actions);

    }

    @Override
    public final void onGuidedActionClicked(GuidedAction result) {

        //Next button pressed
        if (result.getId() == 0) {
            try {
                // Posted to the UI thread; if scheduling throws, the catch shows a generic error
                // step instead.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ServiceActivateFragment.ActivateStepFragment continueFragment = ServiceActivateFragment.ActivateStepFragment.newInstance(0, "");
                        add(requireActivity().getSupportFragmentManager(), continueFragment);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                errorFragment = new ErrorFragment();
                errorFragment.setMessage("Ooops! Please try again.");
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(android.R.id.content, errorFragment, null);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }

    }

    /**
     * Routes submenu clicks. A checked entry is an existing service, picked by the first two
     * characters of its name; other ids are the add-new children or the panel fetch. The chosen
     * step is added on top of this menu.
     */
    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction result) {
        GuidedStepSupportFragment playlistFragment;
        if (result.isChecked()) {
            //existing services are told apart by their name prefix
            String servicePrefix = result.getTitle().toString().substring(0, 2);
            if (servicePrefix.startsWith("PL")) {
                playlistFragment = M3uEditFragment.newInstance(result.getId());
            } else if (servicePrefix.startsWith("XC")) {
                playlistFragment = PlaylistSetupFragment3.newInstance(result.getId());
            } else if (servicePrefix.startsWith("LL")) {
                playlistFragment = new PlaylistSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.getId());
                playlistFragment.setArguments(bundle);
            } else if (servicePrefix.startsWith("MA")) {
                playlistFragment = PlaylistSetupFragment.newInstance(result.getId());
            } else if (servicePrefix.startsWith("HD")) {
                playlistFragment = new HdHomeRunSetupFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.getId());
                playlistFragment.setArguments(bundle);
            } else if (servicePrefix.startsWith("JF")) {
                playlistFragment = new JsonPlaylistFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.getId());
                playlistFragment.setArguments(bundle);
            } else {
                return false;
            }
        }
        //add m3u url playlist
        else if (result.getId() == 1011) {
            // Position -1 puts each setup step into new mode.
            playlistFragment = M3uEditFragment.newInstance(-1);
        }
        //add xtream code service
        else if (result.getId() == 1012) {
            playlistFragment = PlaylistSetupFragment3.newInstance(-1);
        }
        //add mac module
        else if (result.getId() == 1014) {
            playlistFragment = PlaylistSetupFragment.newInstance(-1);
        }
        //add stalker module
        else if (result.getId() == 1013) {
            playlistFragment = new PlaylistSettingsFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        }
        //Panel retrieve is pressed here
        else if (result.getId() == 1005) {
            // The panel step receives the MAC as "arg.db.index" and 1005 as the service kind.
            PanelFetchFragment panelFragment = new PanelFetchFragment();
            Bundle bundle = new Bundle();
            bundle.putString("arg.db.index", macCode);
            bundle.putInt("arg.service.index", 1005);
            panelFragment.setArguments(bundle);
            add(requireActivity().getSupportFragmentManager(), panelFragment);
            // Returns here because the panel step has already been added.
            return false;
        }
        //add m3u custom playlist module
        else if (result.getId() == 1016) {
            playlistFragment = new HdHomeRunSetupFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        }
        //add json custom playlist module
        else if (result.getId() == 1017) {
            playlistFragment = new JsonPlaylistFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        } else {
            return false;
        }
        add(requireActivity().getSupportFragmentManager(), playlistFragment);
        return false;
    }

    /**
     * Reloads the shared list on every resume, then detaches and re-attaches this fragment in one
     * transaction, which recreates its view. Any failure is logged.
     */
    @Override
    public final void onResume() {

        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //rebind services here
        try {
            serviceStore = new IptvServiceLoader(getActivity());
            services = new ArrayList<IptvService>();
            services = serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.detach(this);
            fragmentTransaction.attach(this);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.setup_guidedstep_playlistmain_title);
        String breadcrumb = getString(R.string.setup_guidedstep_playlistmain_breadcrumb);
        String description = getString(R.string.setup_guidedstep_playlistmain_description);
        // The wrong-device title and text match the empty menu produced by onCreateActions in the
        // same case.
        if (BuildFlags.fireTvBuild && !TvDeviceUtils.isAmazonFireTv()) {
            description = "This version requires a Fire TV Device...";
            title = "WRONG DEVICE!";
        }
        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up a service for this device on a fixed panel. A hidden WebView loads the panel page,
     * and when it finishes the page's cookies and user agent are reused to POST the MD5 of the
     * lowercased MAC. A valid reply becomes a stored service, and the step then opens that
     * service's editor.
     */
    public static class PanelFetchFragment extends GuidedStepSupportFragment {

        /**
         * Error step for this flow, separate from the outer errorFragment; every failure path
         * replaces it with a new instance before showing it.
         */
        public static ErrorFragment messageFragment;

        public static ErrorFragment getMessageFragment() {
            return messageFragment;
        }

        public static void setMessageFragment(ErrorFragment _messageFragment) {
            messageFragment = _messageFragment;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            String title = getString(R.string.setup_guidedstep_playlistmain_option5);
            String breadcrumb = getString(R.string.process_retrieving);
            String description = getString(R.string.just_a_second);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            getArguments().getString("arg.db.index");
            getArguments().getInt("arg.service.index");

            GuidedAction.Builder irgAction = new GuidedAction.Builder(getActivity());
            irgAction.id(1);
            irgAction.title(R.string.processing);
            irgAction.infoOnly(true);
            actions.add(irgAction.build());

        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Creates the message step early so failure paths always have one.
            messageFragment = new ErrorFragment();
        }

        @Override
        public final void onStart() {

            super.onStart();

            // Reset on each start so the WebView callbacks act on a fresh page load.
            panelReturned = false;
            getArguments().getInt("arg.service.index");
            // The argument is the MAC; lowercasing makes upper- and lower-case forms of the same
            // address give the same hash.
            String modeString = getArguments().getString("arg.db.index").toLowerCase();

            byte[] digest;

            try {
                digest = MessageDigest.getInstance("MD5").digest(modeString.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                // MD5 is a required JCA algorithm, so this path is treated as impossible and
                // rethrown unchecked.
                throw new RuntimeException("Huh, MD5 should be supported?", e);
            }

            // Each digest byte becomes two lowercase hex digits: 0x0A gives "0a", 0xFF gives "ff",
            // so sixteen bytes make 32 characters.
            StringBuilder hash = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                int i = b & 0xFF;
                if (i < 0x10) hash.append('0');
                hash.append(Integer.toHexString(i));
            }
            final String macHash = hash.toString();
            //the panel's address; the setting tuner.panel.url points it elsewhere (runs and tests)
            final String panelUrl = System.getProperty("tuner.panel.url", "http://iptv-panel.example/panel");

            try {
                // The WebView is never added to a layout; it only loads the panel page so cookies
                // and a real user agent exist before the POST.
                WebView webView = new WebView(getActivity());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setDomStorageEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public final void onPageFinished(WebView view, String url) {

                        // Once the panel has answered, later page finishes are ignored.
                        if (isPanelReturned()) return;
                        super.onPageFinished(view, url);

                        //the panel request reuses the page's cookies and user agent
                        CookieManager cookieManager = CookieManager.getInstance();
                        // Third-party and file-scheme cookies are accepted before the page's
                        // cookie string is read.
                        cookieManager.setAcceptThirdPartyCookies(webView, true);
                        CookieManager.setAcceptFileSchemeCookies(true);
                        cookieManager.setAcceptCookie(true);

                        // Cookies for the finished page's URL go into the request's Cookie header;
                        // none gives an empty header.
                        String uCookie = cookieManager.getCookie(view.getUrl());
                        final String userAgent = view.getSettings().getUserAgentString();
                        if (uCookie == null) {
                            uCookie = "";
                        }

                        okhttp3.OkHttpClient.Builder httpClient;
                        try {
                            // Starts from the shared client with a 30-second connect timeout.
                            httpClient = HttpClientFactory.getInstance().getClient(getActivity()).newBuilder();
                            httpClient.connectTimeout(30L, TimeUnit.SECONDS);

                            try {
                                // Replaced by the builder from ClientBuilderCallable, awaited with
                                // getWithTimeout(10). If that throws, the factory builder above
                                // stays in use.
                                httpClient = (okhttp3.OkHttpClient.Builder) AsyncTask2.runAsync(new ClientBuilderCallable(PanelFetchFragment.this)).getWithTimeout(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            httpClient = null;
                        }

                        try {
                            // httpClient is null only when the factory itself threw; the step then
                            // pops and shows error 001.
                            if (httpClient == null) {
                                try {
                                    requireActivity().getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //cancel fetching
                                setMessageFragment(new ErrorFragment());
                                getMessageFragment().setMessage("001-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                ufragmentTransaction.addToBackStack(null);
                                ufragmentTransaction.commit();
                                return;
                            }

                            okhttp3.OkHttpClient client = httpClient.build();
                            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                            // The only form field, "m", is the 32-character hex MD5 of the
                            // lowercased MAC.
                            formBuilder.add("m", macHash);

                            okhttp3.FormBody body = formBuilder.build();

                            okhttp3.Request.Builder requestB = new okhttp3.Request.Builder();
                            // Host, Origin and Referer name the panel, and the user agent and
                            // cookies come from the WebView page.
                            requestB.header("Host", "iptv-panel.example");
                            requestB.header("User-Agent", userAgent);
                            requestB.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            requestB.header("Origin", "http://iptv-panel.example");
                            requestB.header("Referer", panelUrl + "/");
                            requestB.header("Cookie", uCookie);
                            requestB.url(panelUrl + "/get.php");
                            requestB.method("POST", body);
                            okhttp3.Request request = requestB.build();

                            // The call runs through AsyncTask2 and is awaited with
                            // getWithTimeout(10); any exception, including a timeout, reaches the
                            // outer catch and shows the connect error.
                            okhttp3.Response response = (okhttp3.Response) AsyncTask2.runAsync(new ExecuteRequestCallable(client, request)).getWithTimeout(10);

                            // try-with-resources closes the response body on every path.
                            try (okhttp3.Response hresponse = response) {

                                if (hresponse.code() == 200) {

                                    String bodyResponse = hresponse.body().string();

                                    // An empty 200 reply counts as "nothing found" and shows error
                                    // 001.
                                    if (TextUtils.isEmpty(bodyResponse)) {
                                        try {
                                            requireActivity().getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        setMessageFragment(new ErrorFragment());
                                        getMessageFragment().setMessage("001-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                        FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                        ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                        ufragmentTransaction.addToBackStack(null);
                                        ufragmentTransaction.commit();
                                        return;
                                    }

                                    //prefixed responses are decoded before parsing
                                    if (bodyResponse.startsWith("NXZyRGZhNWYtJCLiQ")) {

                                        // Both markers are 17 characters long, so substring(17)
                                        // drops exactly the marker.
                                        String mbuf = bodyResponse.substring(17);
                                        // The payload is split into three pieces: two from z.h0
                                        // with arguments 0 and 100, and the third from character
                                        // 200 onward. Each piece is reversed on its own, and the
                                        // pieces are joined in order before base64 decoding.
                                        String rawbuf1 = androidx.activity.z.h0(0, mbuf);
                                        String rawbuf2 = androidx.activity.z.h0(100, mbuf);
                                        String rawbuf3 = mbuf.substring(200);
                                        String buf1 = new StringBuilder(rawbuf1).reverse().toString();
                                        String buf2 = new StringBuilder(rawbuf2).reverse().toString();
                                        String buf3 = new StringBuilder(rawbuf3).reverse().toString();
                                        mbuf = buf1 + buf2 + buf3;
                                        bodyResponse = AppUtils.decodeBase64(mbuf);
                                    } else if (bodyResponse.startsWith("ZyRGZhNWYtJCLiZXN")) {

                                        // With the second marker the rest is base64-decoded as is;
                                        // a reply with neither marker is parsed as plain JSON.
                                        String mbuf = bodyResponse.substring(17);
                                        bodyResponse = AppUtils.decodeBase64(mbuf);

                                    }

                                    //type can be playlist, xtreamcodes, mac or error
                                    String type = new JSONObject(bodyResponse).getString("type");
                                    // "macaddress" must be present even though its value is not
                                    // used, because getString throws when the key is missing and
                                    // that sends the flow to the connect error.
                                    new JSONObject(bodyResponse).getString("macaddress");
                                    // Current Unix seconds, used as a suffix to make a duplicate
                                    // service name unique.
                                    String addedon = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                                    String hidelink;
                                    String locklink;

                                    // hidelink and locklink are optional; when missing they become
                                    // "" and the flag stays off.
                                    try {
                                        hidelink = new JSONObject(bodyResponse).getString("hidelink");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        hidelink = "";
                                    }
                                    try {
                                        locklink = new JSONObject(bodyResponse).getString("locklink");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        locklink = "";
                                    }

                                    // A "type" of "error" means the panel has nothing for this
                                    // MAC; the step shows error 002.
                                    if (type != null && type.trim().equalsIgnoreCase("error")) {
                                        try {
                                            requireActivity().getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //cancel fetching
                                        setMessageFragment(new ErrorFragment());
                                        getMessageFragment().setMessage("002-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                        FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                        ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                        ufragmentTransaction.addToBackStack(null);
                                        ufragmentTransaction.commit();
                                        return;
                                    }

                                    // Marked before building the service, so pages that finish
                                    // while saving are ignored.
                                    markPanelReturned();

                                    String serviceName;
                                    String playlistLink;
                                    String epgLink1;
                                    String epgLink2;
                                    String epgLink3;
                                    String epgLink4;
                                    int serviceType;

                                    // A playlist reply must carry servicename, playlistlink and
                                    // all four epglink keys, because getString throws when any is
                                    // absent.
                                    if (type != null && type.trim().equalsIgnoreCase("playlist")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        playlistLink = new JSONObject(bodyResponse).getString("playlistlink");
                                        epgLink1 = new JSONObject(bodyResponse).getString("epglink");
                                        epgLink2 = new JSONObject(bodyResponse).getString("epglink2");
                                        epgLink3 = new JSONObject(bodyResponse).getString("epglink3");
                                        epgLink4 = new JSONObject(bodyResponse).getString("epglink4");
                                        serviceName = "PL:" + listTag;
                                        serviceType = 1001;
                                    } else {
                                        serviceName = "";
                                        playlistLink = "";
                                        epgLink3 = "";
                                        epgLink4 = "";
                                        epgLink2 = "";
                                        epgLink1 = "";
                                        serviceType = -1;
                                    }

                                    String xcServer;
                                    String xcUsername;
                                    String xcPassword;
                                    // An Xtream reply needs servicename, xcserver, xcusername and
                                    // xcpassword; the name gets the "XC:" prefix used for routing.
                                    if (type != null && type.trim().equalsIgnoreCase("xtreamcodes")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        xcServer = new JSONObject(bodyResponse).getString("xcserver");
                                        xcUsername = new JSONObject(bodyResponse).getString("xcusername");
                                        xcPassword = new JSONObject(bodyResponse).getString("xcpassword");
                                        serviceName = "XC:" + listTag;
                                        serviceType = 1002;
                                    } else {
                                        xcUsername = "";
                                        xcServer = "";
                                        xcPassword = "";
                                    }

                                    String macServer;
                                    String macAddress;
                                    // A MAC reply needs servicename, macserver, virtmacaddress and
                                    // epglink; its EPG link is later stored in EPG2, not EPG1.
                                    if (type != null && type.trim().equalsIgnoreCase("mac")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        macServer = new JSONObject(bodyResponse).getString("macserver");
                                        macAddress = new JSONObject(bodyResponse).getString("virtmacaddress");
                                        epgLink1 = new JSONObject(bodyResponse).getString("epglink");
                                        serviceName = "MAC:" + listTag;
                                        serviceType = 1004;
                                    } else {
                                        macServer = "";
                                        macAddress = "";
                                    }

                                    // Any other type leaves serviceType at -1, so nothing is
                                    // stored.
                                    if (serviceType > -1 && !TextUtils.isEmpty(serviceName)) {

                                        try {
                                            // Reloads before checking for duplicates so services
                                            // saved by other steps are compared.
                                            setServices(getServiceStore().loadServices());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //duplicate names get a suffix, duplicate services are refused
                                        boolean duplicate = false;

                                        for (int i = 0; i < getServices().size(); i++) {

                                            // A name already in use, compared without case, gets
                                            // "_" plus the seconds appended; for example an
                                            // existing "PL:Home" makes the new one "PL:Home_"
                                            // followed by the timestamp.
                                            if (getServices().get(i) != null && ((IptvService) getServices().get(i)).getServiceName().equalsIgnoreCase(serviceName)) {
                                                serviceName = serviceName + "_" + addedon;
                                            }

                                            // A same-type service with the same playlist URL, the
                                            // same server and credentials, or the same portal and
                                            // MAC counts as a duplicate and is refused.
                                            if ((getServices().get(i) != null && serviceType == 1001 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getPlaylistUrl().equalsIgnoreCase(playlistLink))
                                                    || (getServices().get(i) != null && serviceType == 1002 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getXcServerUrl().equalsIgnoreCase(xcServer) && ((IptvService) getServices().get(i)).getXcUsername().equalsIgnoreCase(xcUsername) && ((IptvService) getServices().get(i)).getXcPassword().equalsIgnoreCase(xcPassword))
                                                    || (getServices().get(i) != null && serviceType == 1004 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getMacPortalUrl().equalsIgnoreCase(macServer) && ((IptvService) getServices().get(i)).getMacAddress().equalsIgnoreCase(macAddress))) {
                                                duplicate = true;
                                                break;
                                            }
                                        }

                                        if (duplicate) {

                                            try {
                                                requireActivity().getSupportFragmentManager().popBackStack();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            //cancel saving
                                            setMessageFragment(new ErrorFragment());
                                            getMessageFragment().setMessage(getString(R.string.cosmipanel_error_duplicate));

                                            FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                            ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                            ufragmentTransaction.addToBackStack(null);
                                            ufragmentTransaction.commit();

                                            return;
                                        }

                                        // Builds the new service in the shared pendingService
                                        // before adding it to the list.
                                        setPendingService(new IptvService(serviceType, serviceName));

                                        if (serviceType == 1001) {

                                            getPendingService().setPlaylistUrl(playlistLink);
                                            if (!TextUtils.isEmpty(epgLink1))
                                                getPendingService().setEPG1(epgLink1);
                                            if (!TextUtils.isEmpty(epgLink2))
                                                getPendingService().setEPG2(epgLink2);
                                            if (!TextUtils.isEmpty(epgLink3))
                                                getPendingService().setEPG3(epgLink3);
                                            if (!TextUtils.isEmpty(epgLink4))
                                                getPendingService().setEPG4(epgLink4);

                                            // Only the exact value "on", in any case, locks or
                                            // hides the service.
                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }
                                        if (serviceType == 1002) {

                                            getPendingService().setXcServerUrl(xcServer);
                                            getPendingService().setXcUsername(xcUsername);
                                            getPendingService().setXcPassword(xcPassword);

                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }
                                        if (serviceType == 1004) {

                                            getPendingService().setMacPortalUrl(macServer);
                                            getPendingService().setMacAddress(macAddress);
                                            // The MAC reply's EPG link goes into EPG2.
                                            if (!TextUtils.isEmpty(epgLink1))
                                                getPendingService().setEPG2(epgLink1);

                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }

                                        // Append, save, then clear and reload so positions match
                                        // storage before the search below.
                                        getServices().add(getPendingService());
                                        getServiceStore().saveServices(getServices());
                                        getServices().clear();
                                        try {
                                            setServices(getServiceStore().loadServices());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //open the editor of the newly stored service
                                        for (int i = 0; i < getServices().size(); i++) {

                                            GuidedStepSupportFragment targetFragment;

                                            // The first stored entry matching the new service's
                                            // type and identity is opened in its editor with the
                                            // same id offsets the main menu uses: 1021 for
                                            // playlists, 1022 for Xtream and 1024 for MAC. The
                                            // fetch step is popped first.
                                            if (getServices().get(i) != null && serviceType == 1001 && ((IptvService) getServices().get(i)).getServiceType() == 1001 && ((IptvService) getServices().get(i)).getPlaylistUrl().equalsIgnoreCase(playlistLink)) {

                                                requireActivity().getSupportFragmentManager().popBackStack();
                                                targetFragment = M3uEditFragment.newInstance(i + 1021);

                                            } else if (getServices().get(i) != null && serviceType == 1002 && ((IptvService) getServices().get(i)).getServiceType() == 1002 && ((IptvService) getServices().get(i)).getXcServerUrl().equalsIgnoreCase(xcServer) && ((IptvService) getServices().get(i)).getXcUsername().equalsIgnoreCase(xcUsername) && ((IptvService) getServices().get(i)).getXcPassword().equalsIgnoreCase(xcPassword)) {

                                                requireActivity().getSupportFragmentManager().popBackStack();
                                                targetFragment = PlaylistSetupFragment3.newInstance(i + 1022);

                                            } else if (getServices().get(i) != null && serviceType == 1004 && ((IptvService) getServices().get(i)).getServiceType() == 1004 && ((IptvService) getServices().get(i)).getMacPortalUrl().equalsIgnoreCase(macServer) && ((IptvService) getServices().get(i)).getMacAddress().equalsIgnoreCase(macAddress)) {

                                                requireActivity().getSupportFragmentManager().popBackStack();
                                                targetFragment = PlaylistSetupFragment.newInstance(i + 1024);

                                            } else {
                                                // Entries that do not match the new service are
                                                // skipped.
                                                continue;
                                            }

                                            add(requireActivity().getSupportFragmentManager(), targetFragment);
                                            break;
                                        }
                                    }

                                } else {

                                    // A non-200 status pops this step and shows the status code in
                                    // the error text.
                                    try {
                                        requireActivity().getSupportFragmentManager().popBackStack();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //cancel fetching
                                    setMessageFragment(new ErrorFragment());
                                    getMessageFragment().setMessage(getString(R.string.cosmipanel_error_errorcode, Integer.valueOf(hresponse.code())));

                                    FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                    ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                    ufragmentTransaction.addToBackStack(null);
                                    ufragmentTransaction.commit();

                                }

                            }

                        } catch (Exception e) {
                            // Any exception while requesting or parsing ends in the connect error
                            // step.
                            e.printStackTrace();

                            try {
                                requireActivity().getSupportFragmentManager().popBackStack();
                            } catch (Exception ep) {
                                ep.printStackTrace();
                            }

                            //cancel fetching
                            try {
                                setMessageFragment(new ErrorFragment());
                                getMessageFragment().setMessage(getString(R.string.cosmipanel_error_connect));

                                FragmentTransaction ufragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                ufragmentTransaction.replace(android.R.id.content, getMessageFragment());
                                ufragmentTransaction.addToBackStack(null);
                                ufragmentTransaction.commit();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links the page follows load inside the same WebView until the panel has
                        // answered; returning true keeps them out of other apps.
                        if (!panelReturned) {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    // Load errors only show a toast; the fetch keeps waiting for a page to finish.
                    @Override
                    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The API 23 overload forwards to the older callback so both paths show the
                    // same toast.
                    @Override
                    @TargetApi(23)
                    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        try {
                            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                // Only starts the page load; the rest of the flow runs in onPageFinished.
                webView.loadUrl(panelUrl);
                return;

            } catch (Exception e) {
                // Failing to create or set up the WebView pops this step and shows the connect
                // error.
                e.printStackTrace();

                try {
                    requireActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //cancel fetching
                messageFragment = new ErrorFragment();
                messageFragment.setMessage(getString(R.string.cosmipanel_error_connect));

                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction ufragmentTransaction = fragmentManager.beginTransaction();
                ufragmentTransaction.replace(android.R.id.content, messageFragment, null);
                ufragmentTransaction.addToBackStack(null);
                ufragmentTransaction.commit();
            }

        }

        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            // Renders the info-only "processing" row of this step.
            return new ProgressActionPresenter();
        }

    }

}
