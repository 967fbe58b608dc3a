/*
 * Leanback guided-step flow that adds or edits a local M3U playlist service. The outer fragment
 * turns its arguments into a service index (minus 1023). It lets the user pick a file, toggle a
 * channel prefix, clear caches or delete the service, and Continue opens PlaylistLoadFragment.
 * That fragment reads and parses the playlist on a background thread, collects group names and
 * hands them to EpgLinkLauncher. GroupSelectFragment then saves the chosen groups and EPG link and
 * opens the EPG editor. All steps share the static services list, playlistStore and
 * pendingService, so the outer fragment's onCreateActions must load them first, and each save is
 * followed by a reload.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import java.util.List;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistSettingsFragment extends GuidedStepSupportFragment {

    /**
     * Shared cache singleton. The clear-cache action removes entries keyed by the playlist URL and
     * by each EPG source, and PlaylistLoadFragment asks it for the cache path.
     */
    public static final PlaylistCache fileCache = PlaylistCache.getInstance();
    /**
     * Static so that onGuidedActionClicked can read the chosen path from its description. It is
     * rebuilt on every onCreateActions and holds id 4 when editing and id 3 for a new service.
     */
    public static GuidedAction sourceAction;
    public boolean useChannelPrefix = false;

    /**
     * Service list shared by the fragments in this file. Each playlistStore.load() replaces it, so
     * nested steps see the list from the most recent save.
     */
    public static ArrayList<IptvService> services = new ArrayList<IptvService>();
    public static IptvServiceLoader playlistStore;

    public static ToastHelper alertDialogs;

    /**
     * New service built by Continue in add mode. It stays here until GroupSelectFragment sets its
     * groups and appends it to services.
     */
    public static IptvService pendingService;
    /**
     * Refreshed in onCreateActions, which runs before onCreateButtonActions reads it to enable
     * Continue.
     */
    public static boolean isLicensed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // The helpers and the service list are reloaded each time actions are built, so an edit
        // screen reflects what playlistStore last saved.
        alertDialogs = new ToastHelper(getActivity());
        playlistStore = new IptvServiceLoader(getActivity());
        services = playlistStore.load();
        ErrorFragment messageFragment = new ErrorFragment();
        isLicensed = PrefsHelper.isLicensed(getActivity());

        // A raw argument above -1 selects edit mode for an existing service, and add mode passes
        // -1. For example, an argument of 1025 gives service index 2.
        if (getArguments().getLong("arg.db.index") > -1) {

            // Stored service indices are offset by 1023
            long serviceIndex = getArguments().getLong("arg.db.index") - 1023;

            // Add the local playlist action
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            // Keep 4 equal to the value C tests before opening the picker and to the request code
            // onActivityResult looks up with findActionPositionById(4).
            action.id(4);
            action.title(getString(R.string.select_local_playlist));
            action.descriptionEditable(false);
            // The stored URL is prefilled because Continue reads the path back from sourceAction's
            // description, so Continue works without picking a new file.
            action.description(services.get((int) serviceIndex).getPlaylistUrl());
            sourceAction = action.build();
            actions.add(sourceAction);

            // Channel prefix
            this.useChannelPrefix = services.get((int) serviceIndex).useChannelPrefix();
            String prefixTitle = getString(R.string.setup_channel_prefix_title);
            String prefixRelated = getString(R.string.setup_channel_prefix_desc);

            GuidedAction.Builder toAdd = new GuidedAction.Builder(null);
            toAdd.id(93);
            toAdd.title(prefixTitle);
            toAdd.description(prefixRelated);
            toAdd.multilineDescription(true);
            // Check set id -1 makes this row a checkbox, and onGuidedActionClicked treats a click
            // on such a row as the prefix toggle.
            toAdd.checkSetId(-1);
            // Starts from the stored flag, so leaving the box untouched saves the same prefix
            // value.
            toAdd.checked(this.useChannelPrefix);

            actions.add(toAdd.build());

        } else {

            // Add the local playlist action
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            // Keep 3 equal to the value C tests for a new service and to the request code used
            // with findActionPositionById(3).
            action.id(3);
            action.title(getString(R.string.select_local_playlist));
            action.descriptionEditable(false);
            // There is no description yet, so Continue returns early until a file is picked and
            // onActivityResult fills it in.
            sourceAction = action.build();
            actions.add(sourceAction);

            // Channel prefix
            String prefixTitle = getString(R.string.setup_channel_prefix_title);
            String prefixRelated = getString(R.string.setup_channel_prefix_desc);

            GuidedAction.Builder toAdd = new GuidedAction.Builder(null);
            toAdd.id(93);
            toAdd.title(prefixTitle);
            toAdd.description(prefixRelated);
            toAdd.multilineDescription(true);
            // Unchecked by default, which matches the initial false of useChannelPrefix.
            toAdd.checkSetId(-1);

            actions.add(toAdd.build());
        }

    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // In add mode the argument is -1, so serviceIndex is -1024 and never matches the active
        // index; only the size and licence checks can enable Continue there.
        long serviceIndex = getArguments().getLong("arg.db.index") - 1023;
        int serviceActiveIndex = PrefsHelper.getActiveServiceIndex(getActivity());
        // Add the Finish
        GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
        action.id(0);
        // Continue is enabled when at most one service exists, the app is licensed, or this is the
        // active service. For example, three services, unlicensed, active index 1 and editing
        // index 2 leave it disabled.
        action.enabled(services.size() <=1 || isLicensed || serviceActiveIndex == (int) serviceIndex);
        action.title(getString(R.string.continue_txt));
        action.clickAction(0);

        actions.add(action.build());

        // Delete is offered only for an existing service and is enabled only when licensed.
        if (getArguments().getLong("arg.db.index") > -1) {

            // Add the delete
            action = new GuidedAction.Builder(getActivity());
            action.id(2);
            action.enabled(PrefsHelper.isLicensed(getActivity()));
            action.title(getString(R.string.delete));

            android.support.v4.media.session.ScreenHelpers.addAction(action, 2, actions);
        }

        // add clear cache
        action = new GuidedAction.Builder(getActivity());
        // Clear cache is always added, but its click branch acts only in edit mode, so in add mode
        // the button does nothing.
        action.id(92);
        action.enabled(true);
        action.title(getString(R.string.clear_cache));

        android.support.v4.media.session.ScreenHelpers.addAction(action, 92, actions);
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        String title = getString(R.string.setup_guidedstep_playlistloc_title);
        String breadcrumb = getString(R.string.setup_guidedstep_playlistloc_breadcrumb);
        String description = getString(R.string.setup_guidedstep_playlistloc_description);
        Drawable icon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);

        return new GuidanceStylist.Guidance(
                title,
                description,
                breadcrumb,
                icon);
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {

        // A click on any checkbox row updates the prefix flag, and the prefix row is the only
        // checkbox on this screen.
        if (action.getCheckSetId() == -1) {
            this.useChannelPrefix = action.isChecked();
        }

        // The chosen path lives in sourceAction's description; a null description becomes an empty
        // string, which the Continue branches reject.
        String filepath = "";
        CharSequence filpathSeq = sourceAction.getDescription();
        if (filpathSeq != null) {
            filepath = filpathSeq.toString();
        }
        // This index is only meaningful in edit mode. In add mode it is -1024, and every branch
        // that indexes services also checks the argument.
        long serviceIndex = getArguments().getLong("arg.db.index") - 1023;

        // Each branch pairs an action id with a mode, so the same id does nothing in the other
        // mode.
        if (action.getId() == 4 && getArguments().getLong("arg.db.index") > -1) {

            Intent intent = null;
            FragmentActivity activity = getActivity();
            // If reading the preference throws, useSaf stays true and the system document picker
            // is used. Otherwise the stored use_saf flag, false by default, chooses between
            // FilePickerActivity and ACTION_OPEN_DOCUMENT.
            boolean useSaf = true;
            try {
                SharedPreferences prefs = PrefsHelper.getPrefs(activity);
                useSaf = prefs.getBoolean("use_saf", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!useSaf) {
                intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("*", "*");
            } else {
                intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("vnd.android.cursor.dir/playlist"); // Limit to playlist
            }

            // Request code 4 routes the result back to the row with id 4 in onActivityResult.
            startActivityForResult(intent, 4);
        } else if (action.getId() == 3 && getArguments().getLong("arg.db.index") == -1) {

            Intent intent = null;
            FragmentActivity activity = getActivity();
            boolean useSaf = true;
            try {
                SharedPreferences prefs = PrefsHelper.getPrefs(activity);
                useSaf = prefs.getBoolean("use_saf", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!useSaf) {
                intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("*", "*");
            } else {
                intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("vnd.android.cursor.dir/playlist"); // Limit to playlist
            }

            // Request code 3 routes the result back to the row with id 3 in onActivityResult.
            startActivityForResult(intent, 3);
        } else if (action.getId() == 92 && getArguments().getLong("arg.db.index") > -1) {

            // Cache entries are keyed by the stored playlist URL, not by a newly picked path that
            // has not been saved yet.
            String urlkey = services.get((int) serviceIndex).getPlaylistUrl();
            fileCache.clearEntries(getActivity(), urlkey);

            // Each EPG source is cleared only when it is non-null and starts with http or file;
            // other values are left untouched.
            if (services.get((int) serviceIndex).getEPG1() != null && (services.get((int) serviceIndex).getEPG1().startsWith("http") || services.get((int) serviceIndex).getEPG1().startsWith("file"))) {
                fileCache.clearEntries(getActivity(), services.get((int) serviceIndex).getEPG1());
            }

            if (services.get((int) serviceIndex).getEPG2() != null && (services.get((int) serviceIndex).getEPG2().startsWith("http") || services.get((int) serviceIndex).getEPG2().startsWith("file"))) {
                fileCache.clearEntries(getActivity(), services.get((int) serviceIndex).getEPG2());
            }

            if (services.get((int) serviceIndex).getEPG3() != null && (services.get((int) serviceIndex).getEPG3().startsWith("http") || services.get((int) serviceIndex).getEPG3().startsWith("file"))) {
                fileCache.clearEntries(getActivity(), services.get((int) serviceIndex).getEPG3());
            }

            if (services.get((int) serviceIndex).getEPG4() != null && (services.get((int) serviceIndex).getEPG4().startsWith("http") || services.get((int) serviceIndex).getEPG4().startsWith("file"))) {
                fileCache.clearEntries(getActivity(), services.get((int) serviceIndex).getEPG4());
            }

            alertDialogs = new ToastHelper(getActivity());
            String message = getActivity().getResources().getString(R.string.cache_cleared);
            String title = getActivity().getResources().getString(R.string.notice);
            alertDialogs.showToast(message, title);

        } else if (action.getId() == 0 && getArguments().getLong("arg.db.index") == -1) {

            // Continue does nothing, with no message, unless the path ends in .m3u; a content Uri
            // string from the document picker passes only if it ends that way.
            if (TextUtils.isEmpty(filepath)) {
                return;
            }

            if (!filepath.endsWith(".m3u")) {
                return;
            }

            // The name is LL: plus the current time in whole seconds; for example, 5,000,999 ms
            // gives LL:5000.
            String svcName = "LL:" + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            // Built but not stored here. GroupSelectFragment appends it to services once groups
            // are chosen, so leaving the flow earlier adds nothing.
            pendingService = new IptvService(1003, svcName);
            pendingService.setPlaylistUrl(filepath);
            if (this.useChannelPrefix) {
                pendingService.setChannelPrefix(1);
            } else {
                pendingService.setChannelPrefix(0);
            }

            // Index -1 tells the load and group steps that this is a new service held in
            // pendingService.
            PlaylistLoadFragment playlistLoad = PlaylistLoadFragment.newInstance(-1, filepath);
            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), playlistLoad);

        } else if (action.getId() == 0 && getArguments().getLong("arg.db.index") > -1) {

            if (TextUtils.isEmpty(filepath)) {
                return;
            }

            if (!filepath.endsWith(".m3u")) {
                return;
            }


            // Path and prefix are saved before loading, so they persist even if the playlist later
            // fails to parse.
            if (!services.get((int) serviceIndex).getPlaylistUrl().equals(filepath)) {
                services.get((int) serviceIndex).setPlaylistUrl(filepath);
            }
            if (this.useChannelPrefix) {
                services.get((int) serviceIndex).setChannelPrefix(1);
            } else {
                services.get((int) serviceIndex).setChannelPrefix(0);
            }
            // Reloading after the save replaces services, so later steps work on the stored copy.
            playlistStore.save(services);
            services = playlistStore.load();

            PlaylistLoadFragment playlistLoad = PlaylistLoadFragment.newInstance((int) serviceIndex, filepath);
            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), playlistLoad);

        } else if (action.getId() == 2 && getArguments().getLong("arg.db.index") > -1) {

            int activeIndex = PrefsHelper.getActiveServiceIndex(getActivity());

            // The active service cannot be deleted, and this check runs before anything is
            // changed.
            if (activeIndex == (int) serviceIndex) {
                String message = "You can not delete the active service.";
                String title = "Delete Failed";
                alertDialogs.showToast(message, title);
                return;
            }

            String inputId = PrefsHelper.getInputId();
            long svcHashCode = services.get((int) serviceIndex).getHashCode();

            // Delete channels on service delete
            ChannelUtil.DeleteChannelProgramsTask deleteTask =
                    new ChannelUtil.DeleteChannelProgramsTask(getActivity(), inputId, svcHashCode);
            // The channel and program removal is started as a task, and the service is marked
            // below without waiting for it.
            deleteTask.execute();

            // The entry is renamed and given type 0 instead of being removed, so the positions of
            // the other services, which the offset index refers to, do not shift.
            services.get((int) serviceIndex).setServiceName("Deleted");
            services.get((int) serviceIndex).setServiceType(0);
            playlistStore.save(services);
            services = playlistStore.load();

            requireActivity().getSupportFragmentManager().popBackStack();

        } else if (action.getId() == 1) {
            // Id 1 pops back in either mode.
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Turns the picked Uri path into a file: URI string, or keeps the document picker's content
     * Uri as it is, and stores it on the matching source action, where C reads it. A null Uri
     * ends in the catch and leaves the selection unchanged.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            try {
                File selectedFile = new File(data.getData().getPath());
                // Id 4 exists only in edit mode and id 3 only in add mode, matching the request
                // code each mode sends.
                GuidedAction selectedAction = getActions().get(findActionPositionById(4));
                selectedAction.setDescription(ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme()) ? data.getData().toString() : selectedFile.toURI().toString());
                // Redraws the row so the new path shows in its description.
                notifyActionChanged(findActionPositionById(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            try {
                File selectedFile = new File(data.getData().getPath());
                GuidedAction selectedAction = getActions().get(findActionPositionById(3));
                selectedAction.setDescription(ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme()) ? data.getData().toString() : selectedFile.toURI().toString());
                notifyActionChanged(findActionPositionById(3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loading step that shows a progress row while a worker thread reads and parses the playlist,
     * then shows either an error screen or the group step.
     */
    public static class PlaylistLoadFragment extends GuidedStepSupportFragment {

        /**
         * Static so that the static parseStreams and showGroups helpers and the worker thread can
         * reach it; onCreate and onStart recreate it.
         */
        public static ErrorFragment messageFragment;

        /**
         * Unlike in the outer fragment, arg.db.index here carries the playlist URL as a String.
         * arg.service.index is fixed at 1003, which onStart requires before loading, and
         * arg.idx.index is the service index or -1.
         */
        public static PlaylistLoadFragment newInstance(int idxValue, String url) {
            PlaylistLoadFragment fragment = new PlaylistLoadFragment();
            Bundle args = new Bundle();
            args.putString("arg.db.index", url);
            args.putInt("arg.service.index", 1003);
            args.putInt("arg.idx.index", idxValue);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity();
            messageFragment = new ErrorFragment();
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            String url = getArguments().getString("arg.db.index");
            int service_index = getArguments().getInt("arg.service.index");
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(1);
            action.title(R.string.processing);
            // Info-only row that just shows the processing text with the progress layout.
            action.infoOnly(true);
            actions.add(action.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
            String description = getString(R.string.just_a_second);

            return new GuidanceStylist.Guidance(
                    title,
                    description,
                    breadcrumb,
                    null);
        }

        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            return new ProgressActionPresenter();
        }

        @Override
        public final void onStart() {
            super.onStart();

            getActivity();
            messageFragment = new ErrorFragment();

            // Loading starts only for service index 1003, the value newInstance stores.
            if (getArguments().getInt("arg.service.index") == 1003) {

                // Replaces the guidance text with the download message; the view exists by the
                // time onStart runs.
                TextView text = getView().findViewById(R.id.guidance_description);
                String description = getString(R.string.download_and_analyse);
                text.setText(description);

                String url = getArguments().getString("arg.db.index");
                String urlkey = String.format("%02x", url.hashCode());

                String cachePath = fileCache.getCachePath(getActivity()) + "/tempdata/m3u/";
                File cacheDir = new File(cachePath, urlkey);

                PrefsHelper.prepareTempDir(getActivity());

                // Reading and parsing run off the UI thread, and showGroups later posts the next
                // step with runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistLoader pLoader = PlaylistLoader.getInstance();
                        String[] streams = null;

                        try {
                            InputStream in = null;
                            in = pLoader.openStream(getActivity(), Uri.parse(url));
                            // A null stream means the Uri could not be opened. The loader step is
                            // popped, and an error screen with code LCL0001 replaces the content
                            // and is added to the back stack.
                            if (in != null) {
                                streams = parseStreams(PlaylistLoadFragment.this, in);
                                showGroups(PlaylistLoadFragment.this, streams);
                            } else {
                                requireActivity().getSupportFragmentManager().popBackStack();
                                messageFragment.setMessage(getString(R.string.m3ulist_error, "LCL0001", "Error reading Local Playlist!"));

                                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.replace(android.R.id.content, messageFragment, null);
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e.getMessage() != null) {
                                String msg = e.getMessage();
                            }
                            // An exception from opening, parsing or showGroups ends in the same
                            // kind of error screen, with code LCL0002.
                            requireActivity().getSupportFragmentManager().popBackStack();
                            messageFragment.setMessage(getString(R.string.m3ulist_error, "LCL0002", "Error reading Local Playlist. Please Try again"));

                            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(android.R.id.content, messageFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();

                        }
                    }
                });

                thread.start();
            }
        }

        /**
         * Returns an array one longer than the parsed list. Slot 0 holds M3uParser.lastEpgUrl, which
         * showGroups uses as the EPG link, and each item i goes to slot i + 1.
         */
        public static String[] parseStreams(PlaylistLoadFragment playlistLoadFragment, InputStream inputStream) {

            ArrayList<AvContent> streamList = androidx.datastore.preferences.protobuf.M3uParser.parse(inputStream);
            // For example, 3 parsed items give a 4-slot array.
            String[] streams = new String[streamList.size() + 1];

            streams[0] = androidx.datastore.preferences.protobuf.M3uParser.lastEpgUrl;
            for (int i = 0; i < streamList.size(); i++) {
                // Titles starting with #### or ---- are separators; their slots stay null, but
                // they still count toward the array length.
                if (!streamList.get(i).getTitle().startsWith("####") && !streamList.get(i).getTitle().startsWith("----")) {
                    streams[i + 1] = streamList.get(i).toString();
                }
            }

            return streams;
        }


        public static void showGroups(PlaylistLoadFragment playlistLoadFragment, String[] streams) {

            String m3uEpgLink = streams[0];
            ArrayList<String> groupList = new ArrayList<String>();
            // Counts every parsed item, separators included; for example, a streams array of
            // length 4 gives 3.
            int channelCount = streams.length - 1;

            // A playlist is rejected only when it has no EPG link and fewer than two entries, so
            // an EPG link alone is enough to continue. For example, no link and one item give
            // error LCL0004.
            if (TextUtils.isEmpty(m3uEpgLink) && channelCount < 2) {
                playlistLoadFragment.requireActivity().getSupportFragmentManager().popBackStack();
                messageFragment.setMessage(playlistLoadFragment.getString(R.string.m3ulist_error, "LCL0004", "Invalid Playlist, No Streams found"));

                FragmentManager fragmentManager = playlistLoadFragment.requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(android.R.id.content, messageFragment, null);
                ft.addToBackStack(null);
                ft.commit();
                return;
            }

            for (int i = 1; i < streams.length; i++) {
                // Separator entries were left empty by parseStreams
                if (streams[i] == null) {
                    continue;
                }

                try {

                    JSONObject json = new JSONObject(streams[i]);
                    // optString returns an empty string when group is missing, so an empty group
                    // may be listed; GroupSelectFragment skips blank names. The contains check
                    // keeps each group once.
                    if (!groupList.contains(json.optString("group"))) {
                        groupList.add(json.optString("group"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(groupList, new CaseInsensitiveComparator());
            int service_index = playlistLoadFragment.getArguments().getInt("arg.service.index");
            int idx_index = playlistLoadFragment.getArguments().getInt("arg.idx.index");
            final String lkAnal = m3uEpgLink;

            // The loading step is popped before the next screen is posted, so Back does not return
            // to it.
            playlistLoadFragment.requireActivity().getSupportFragmentManager().popBackStack();

            // EpgLinkLauncher receives the channel count, groups, both indices and the EPG link,
            // and runs on the UI thread because this method is called from the worker thread.
            Runnable groupSelectRunnable = new EpgLinkLauncher(playlistLoadFragment, channelCount, groupList, service_index, idx_index, lkAnal);
            playlistLoadFragment.getActivity().runOnUiThread(groupSelectRunnable);
        }

    }

    /**
     * Lists playlist groups as checkboxes. On Save it stores the chosen groups and the EPG link on
     * the edited or pending service, then opens EpgEditFragment.
     */
    public static class GroupSelectFragment extends GuidedStepSupportFragment {

        public ArrayList<String> groups;
        public int groupCount = 0;
        public int channelCount = 0;
        public String epgLink = "";

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            GuidedAction.Builder action;
            // Group names, EPG link and index come from the arguments, and an index of -1 means a
            // new service.
            groups = getArguments().getStringArrayList("arg.group.index");
            epgLink = getArguments().getString("arg.epg.link");
            int idx_index = getArguments().getInt("arg.idx.index");

            for (int i = 0; i < groups.size(); i++) {

                // Blank group names get no row, so groupCount in the guidance can exceed the
                // number of rows.
                if (groups.get(i).trim().equals("")) {
                    continue;
                }

                // When editing, a group is prechecked if the stored service's active groups
                // contain its trimmed name; for a new service every row starts unchecked.
                if (idx_index != -1 && services.get(idx_index) != null && services.get(idx_index).getActiveGroups() != null && services.get(idx_index).getActiveGroups().size() > 0 && services.get(idx_index).getActiveGroups().contains(groups.get(i).trim())) {
                    action = new GuidedAction.Builder(getActivity());
                    action.title(groups.get(i));
                    action.checkSetId(-1);
                    action.checked(true);
                } else {
                    action = new GuidedAction.Builder(getActivity());
                    action.title(groups.get(i));
                    action.checkSetId(-1);
                    action.checked(false);
                }
                // Group rows get no id, so onGuidedActionClicked matches only the Save button with
                // id 9.
                actions.add(action.build());
            }
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            // Add the save action
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(9);
            action.enabled(true);
            action.title(getString(R.string.save));

            android.support.v4.media.session.ScreenHelpers.addAction(action, 9, actions);

        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            groupCount = getArguments().getStringArrayList("arg.group.index").size();
            // The guidance shows the channel count from the load step, separators included, and
            // the number of groups before blank ones are dropped.
            channelCount = getArguments().getInt("arg.chan.index");

            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_results_breadcrumb);
            String description = getString(R.string.setup_guidedstep_results_description, channelCount, groupCount);

            return new GuidanceStylist.Guidance(
                    title,
                    description,
                    breadcrumb,
                    null);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {

            ArrayList<String> activeGroups = new ArrayList<String>();
            activeGroups.clear();
            String svcName = "";


            if (action.getId() == 9) {

                int size = getActions().size();
                int idx_index = getArguments().getInt("arg.idx.index");

                // getActions holds only the group rows, not the Save button, so each checked row's
                // toString text is collected once.
                for (int i = 0; i < size; i++) {

                    if (getActions().get(i).isChecked()) {
                        if (!activeGroups.contains(getActions().get(i).toString())) {
                            activeGroups.add(getActions().get(i).toString());
                        }
                    }
                }

                // Saving with nothing checked selects every group; for example, 5 rows with none
                // checked give 5 active groups.
                if (size > 0 && activeGroups.size() <= 0) { // Default to all
                    for (int i = 0; i < size; i++) {

                        try {
                            if (!activeGroups.contains(getActions().get(i).toString())) {
                                activeGroups.add(getActions().get(i).toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Editing replaces the stored service's active groups and overwrites EPG1 only
                // when the playlist supplied a non-blank EPG link.
                if (idx_index > -1) {
                    if (services.get(idx_index) != null && services.get(idx_index).getActiveGroups() != null) {
                        services.get(idx_index).getActiveGroups().clear();
                    }
                    services.get(idx_index).setActiveGroups(activeGroups);
                    if (epgLink.trim().length() > 0) {
                        services.get(idx_index).setEPG1(epgLink);
                    }
                    svcName = services.get(idx_index).getServiceName();
                } else {
                    // A new service takes the groups and link and is then appended to services;
                    // only here does a new service enter the saved list.
                    pendingService.setActiveGroups(activeGroups);
                    svcName = pendingService.getServiceName();
                    if (epgLink.trim().length() > 0) {
                        pendingService.setEPG1(epgLink);
                    }
                    services.add(pendingService);
                    int svcCount = services.size();
                }

                // Saving and then reloading keeps services in step with the store before the EPG
                // step reads it.
                playlistStore.save(services);
                services = playlistStore.load();

                // The EPG step gets the index, which is -1 for a new service, and the service
                // name.
                EpgSourceFragment.EpgEditFragment epgEdit = EpgSourceFragment.EpgEditFragment.newInstance(idx_index, svcName);
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), epgEdit);
            }
        }
    }
}
