/*
 * A leanback guided-step screen for adding or editing a server login (URL, username, password), a
 * stream format and a channel-prefix flag. From it the user can save, open account info, or
 * continue to a category load. The long argument arg.db.index picks the mode: values above -1 edit
 * the stored entry at that value minus 1022, and lower values build a new entry. Static fields
 * carry state between this screen, ProgressFragment, GroupSelectionFragment and LoadPlaylistTask,
 * and services is reloaded from serviceStore after each save. Continue leads to ProgressFragment,
 * whose background load opens GroupSelectionFragment, which in turn opens the EPG editing step.
 */
package app.playlist;

import java.util.List;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.androidnetworking.AndroidNetworking;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PlaylistSetupFragment3 extends GuidedStepSupportFragment {

    /**
     * These statics are shared by every fragment in this file and by LoadPlaylistTask's background
     * thread. serviceStore is assigned only in onCreateActions, yet onResume() and the load task both
     * dereference it.
     */
    public static IptvServiceLoader serviceStore;
    /**
     * Holds the entries as last read from serviceStore. Both arg.idx.index and arg.db.index minus
     * 1022 are positions in this list.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Read from preferences when the actions are built, and used only to decide whether the
     * continue button is enabled.
     */
    public static boolean keepDefault = false;
    /**
     * Holds a new entry while it is being built. It is created on a click here, given categories
     * by LoadPlaylistTask, and appended to services by GroupSelectionFragment or by the save
     * button.
     */
    public static IptvService pendingService;

    /**
     * Used only by the clear-cache button, to drop cached data for the playlist URL and the EPG
     * URLs.
     */
    public static final PlaylistCache downloader = PlaylistCache.getInstance();

    /**
     * A position in this array is both the action id of a format option and the stored stream-type
     * value: 0 is MPEG-TS and 1 is HLS. formatDescriptions must stay in the same order.
     */
    public static final String[] formatNames = {
            "MPEG-TS", "HLS"
    };

    public static final String[] formatDescriptions = {
            "Select this for MPEG-TS Stream Format", "Select this for HLS Stream Format"
    };
    /**
     * Mirrors the prefix checkbox. It is set from the stored entry or toggled by clicks, and is
     * written back as 1 or 0 on save.
     */
    public boolean channelPrefix = false;
    /**
     * Starts at 0, the MPEG-TS position. It is loaded from a stored entry when editing and changes
     * when a format option is picked.
     */
    public long streamType = 0L;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_playlistxc_title),
                getString(R.string.setup_guidedstep_playlistxc_description),
                getString(R.string.setup_guidedstep_playlistxc_breadcrumb),
                null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        long newIndexService = getArguments().getLong("arg.db.index");
        keepDefault = PrefsHelper.isKeepDefault(getActivity());
        // A new loader is created each time the actions are built, replacing the instance the
        // other fragments read through this static.
        serviceStore = new IptvServiceLoader(getActivity());
        services = serviceStore.getServices();
        Handler m_handler = new Handler();
        ErrorFragment errorFragment = new ErrorFragment();

        if (getArguments().getLong("arg.db.index") > -1) {
            // Stored services are addressed by the argument minus an offset of 1022
            long serviceIndex = getArguments().getLong("arg.db.index") - 1022L;

            // For example, arg.db.index 1025 reads services.get(3), and that same position is used
            // for every field below.
            String sName = services.get((int) serviceIndex).getXcServerUrl();

            if (services.get((int) serviceIndex).isHidden()) {
                // Fifteen asterisks go into the field in place of a hidden URL. onGuidedActionClicked recognises the
                // mask by its first ten asterisks and keeps the stored URL.
                sName = "***************";
            }

            GuidedAction.Builder serviceNameBuilder = new GuidedAction.Builder(getActivity());
            // The numbers 15, 16 and 17 are looked up again in onGuidedActionClicked through findActionById(15L), findActionById(16L) and
            // findActionById(17L). Keep both places in step.
            serviceNameBuilder.id(15L);
            serviceNameBuilder.title(R.string.enter_service_url);
            serviceNameBuilder.description("http://");
            serviceNameBuilder.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            serviceNameBuilder.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            serviceNameBuilder.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // A locked entry shows its URL but the field cannot be edited. Username and password
            // stay editable either way.
            serviceNameBuilder.descriptionEditable(!services.get((int) serviceIndex).isLocked());
            serviceNameBuilder.description(sName);
            GuidedAction serviceName = serviceNameBuilder.build();

            GuidedAction.Builder xcUsernameBuilder = new GuidedAction.Builder(getActivity());
            xcUsernameBuilder.id(16L);
            xcUsernameBuilder.title(getString(R.string.username));
            xcUsernameBuilder.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.descriptionEditable(true);
            xcUsernameBuilder.description(services.get((int) serviceIndex).getXcUsername());
            GuidedAction xcUsername = xcUsernameBuilder.build();

            GuidedAction.Builder xcPasswordBuilder = new GuidedAction.Builder(getActivity());
            xcPasswordBuilder.id(17L);
            xcPasswordBuilder.title(getString(R.string.password));
            xcPasswordBuilder.descriptionEditable(true);
            // The password variation hides typed characters while the field is being edited.
            xcPasswordBuilder.descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xcPasswordBuilder.editInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xcPasswordBuilder.description(services.get((int) serviceIndex).getXcPassword());
            GuidedAction xcPassword = xcPasswordBuilder.build();

            actions.add(serviceName);
            actions.add(xcUsername);
            actions.add(xcPassword);

            // Seeded from the entry, so saving without touching the format keeps the stored value.
            streamType = services.get((int) serviceIndex).getXcStreamType();
            // Format options get numbers 0 and 1. Only the option whose position equals the stored
            // stream type is set checked; a stored type outside 0..1 matches neither.
            for (int keyNameId = 0, len = formatNames.length; keyNameId < len; ++keyNameId) {
                // Check set 1 makes the two format options exclusive. onGuidedActionClicked copies
                // the id of the clicked option into streamType.
                addFormatOption(actions, 0 + keyNameId,
                        formatNames[keyNameId], formatDescriptions[keyNameId], 1);
                if ((0 + keyNameId) == services.get((int) serviceIndex).getXcStreamType()) {
                    ((GuidedAction) actions.get(actions.size() - 1)).setChecked(true);
                }
            }

            // Seeded from the entry so the save path writes the same flag back unless the box is
            // toggled.
            channelPrefix = services.get((int) serviceIndex).useChannelPrefix();
            GuidedAction.Builder prefixOption = new GuidedAction.Builder(null);
            prefixOption.id(93L);
            prefixOption.title(getString(R.string.setup_channel_prefix_title));
            prefixOption.description(getString(R.string.setup_channel_prefix_desc));
            prefixOption.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            prefixOption.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            prefixOption.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            prefixOption.multilineDescription(true);
            // Check set -1 is leanback's checkbox set, so this option toggles on its own. Clicks
            // on it are read back through isChecked().
            prefixOption.checkSetId(-1);
            prefixOption.checked(channelPrefix);
            actions.add(prefixOption.build());
        } else {
            GuidedAction.Builder xcManualBuilder = new GuidedAction.Builder(getActivity());
            // The numbers 5, 6 and 7 are read back in onGuidedActionClicked for a new entry and must stay distinct
            // from 15, 16 and 17.
            xcManualBuilder.id(5L);
            xcManualBuilder.title(R.string.enter_service_url);
            xcManualBuilder.description("http://");
            xcManualBuilder.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcManualBuilder.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcManualBuilder.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcManualBuilder.descriptionEditable(true);
            GuidedAction xcManual = xcManualBuilder.build();

            GuidedAction.Builder xcUsernameBuilder = new GuidedAction.Builder(getActivity());
            xcUsernameBuilder.id(6L);
            xcUsernameBuilder.title(getString(R.string.username));
            xcUsernameBuilder.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            xcUsernameBuilder.descriptionEditable(true);
            GuidedAction xcUsername = xcUsernameBuilder.build();

            GuidedAction.Builder xcPasswordBuilder = new GuidedAction.Builder(getActivity());
            xcPasswordBuilder.id(7L);
            xcPasswordBuilder.title(getString(R.string.password));
            xcPasswordBuilder.descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xcPasswordBuilder.editInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xcPasswordBuilder.descriptionEditable(true);
            GuidedAction xcPassword = xcPasswordBuilder.build();

            actions.add(xcManual);
            actions.add(xcUsername);
            actions.add(xcPassword);

            for (int keyNameId = 0, len = formatNames.length; keyNameId < len; ++keyNameId) {
                addFormatOption(actions, 0 + keyNameId,
                        formatNames[keyNameId], formatDescriptions[keyNameId], 1);
                // For a new entry, MPEG-TS at position 0 starts checked, matching the streamType
                // default of 0.
                if ((0 + keyNameId) == 0) {
                    ((GuidedAction) actions.get(actions.size() - 1)).setChecked(true);
                }
            }
            // The new-entry prefix option never has checked set, so it starts unchecked, matching
            // channelPrefix starting false. Id 93 and check set -1 are the same as in the edit
            // branch.
            addFormatOption(actions, 93,
                    getString(R.string.setup_channel_prefix_title),
                    getString(R.string.setup_channel_prefix_desc), -1);
        }
    }

    /**
     * Appends one option built from the given number, title and description. checkSetId is passed
     * to checkSetId() unchanged.
     */
    public static void addFormatOption(List actions, long keyName, String key,
                                       String keyDescription, int checkSetId) {
        GuidedAction.Builder editOptionFormat = new GuidedAction.Builder(null);
        // keyName becomes the action id. For the format options, that id is also the value copied
        // into streamType when the option is clicked.
        editOptionFormat.id(keyName);
        editOptionFormat.title(key);
        editOptionFormat.description(keyDescription);
        editOptionFormat.descriptionInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editOptionFormat.editInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editOptionFormat.descriptionEditInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editOptionFormat.multilineDescription(true);
        editOptionFormat.checkSetId(checkSetId);
        actions.add(editOptionFormat.build());
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        GuidedAction.Builder buttonOnGuide;

        long newIndexService = getArguments().getLong("arg.db.index") - 1022L;
        // The default position from preferences is compared with this entry's position when
        // enabling continue.
        int defaultStringIndex = PrefsHelper.getDefaultServiceIndex(getActivity());

        // Only -2 hides the continue button. Every other value, including -1 for a new entry,
        // shows it.
        if (getArguments().getLong("arg.db.index") != -2) {

            buttonOnGuide = new GuidedAction.Builder(getActivity());
            buttonOnGuide.id(90L);
            // Continue is disabled only when all three hold: more than one entry exists,
            // keepDefault is off, and this position is not the default one. For example, with 3
            // entries, keepDefault false, default 0 and editing position 2, it is disabled. For a
            // new entry with arg -1, the compared position is -1023.
            buttonOnGuide.enabled(services.size() > 1 && !keepDefault && defaultStringIndex != (int) newIndexService ? false : true);
            buttonOnGuide.title(getString(R.string.continue_txt));
            android.support.v4.media.session.ScreenHelpers.addAction(buttonOnGuide, 90L, actions);

        }

        buttonOnGuide = new GuidedAction.Builder(getActivity());
        buttonOnGuide.id(9L);
        // Save depends on the size of services when the buttons are built. With an empty list it
        // is disabled.
        buttonOnGuide.enabled(services.size() >= 1);
        buttonOnGuide.title(getString(R.string.save));
        buttonOnGuide.clickAction(9L);
        actions.add(buttonOnGuide.build());

        buttonOnGuide = new GuidedAction.Builder(getActivity());
        buttonOnGuide.id(95L);
        buttonOnGuide.enabled(true);
        buttonOnGuide.title("Account Info");
        buttonOnGuide.clickAction(95L);
        actions.add(buttonOnGuide.build());

        // Delete is offered only when editing a stored entry.
        if (getArguments().getLong("arg.db.index") > -1) {
            buttonOnGuide = new GuidedAction.Builder(getActivity());
            buttonOnGuide.id(2L);
            buttonOnGuide.enabled(true);
            buttonOnGuide.title(getString(R.string.delete));
            android.support.v4.media.session.ScreenHelpers.addAction(buttonOnGuide, 2L, actions);
        }

        buttonOnGuide = new GuidedAction.Builder(getActivity());
        buttonOnGuide.id(92L);
        buttonOnGuide.enabled(true);
        buttonOnGuide.title(getString(R.string.clear_cache));
        // Clear cache is always added, but onGuidedActionClicked acts on it only for stored entries.
        android.support.v4.media.session.ScreenHelpers.addAction(buttonOnGuide, 92L, actions);
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the static list when this screen comes back into view, so changes saved by
        // later steps are seen before the next click.
        services = serviceStore.getServices();
    }

    /**
     * The id is stored as arg.db.index. 1022 plus a position edits that entry, values at or below
     * -1 start a new entry, and -2 also leaves out the continue button.
     */
    public static PlaylistSetupFragment3 newInstance(long id) {
        PlaylistSetupFragment3 fragmentFirst = new PlaylistSetupFragment3();
        Bundle args = new Bundle();
        args.putLong("arg.db.index", id);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long newIndexService = getArguments().getLong("arg.db.index") - 1022L;

        long selectedOption = action.getId();

        // Clicks are routed by check set first. Set -1 is the prefix checkbox, and set 1 is the
        // format group, where the action id is the stream type. Everything else, including plain
        // buttons in leanback's default set 0, is routed by action id.
        switch ((action.getCheckSetId())) {
            case -1:
                channelPrefix = action.isChecked();
                break;
            case 1:
                streamType = selectedOption;
                break;
            default:

                // Ids 90, 9 and 95 are continue, save and account info. For a stored entry, all
                // three first validate the fields and save them, then differ only in the next
                // screen.
                if ((selectedOption == 90 || selectedOption == 9 || selectedOption == 95) && getArguments().getLong("arg.db.index") > -1) {
                    // Reloads before editing so the changes are made to the current stored copy
                    // and not to an older list.
                    services = serviceStore.getServices();

                    final GuidedAction serviceName = findActionById(15L);
                    CharSequence newXcUrl = serviceName.getDescription();

                    // A masked URL keeps the stored server address
                    if (newXcUrl.toString().startsWith("**********")) {
                        newXcUrl = services.get((int) newIndexService).getXcServerUrl();
                    }

                    CharSequence newXcUsername = findActionById(16L).getDescription();
                    CharSequence newXcPassword = findActionById(17L).getDescription();

                    // Patterns.WEB_URL decides whether the URL is valid. A bad URL shows a toast
                    // and saves nothing.
                    if (newXcUrl == null || TextUtils.isEmpty(newXcUrl) || !Patterns.WEB_URL.matcher(newXcUrl).matches()) {
                        Toast.makeText(getActivity(), R.string.playlist_url_invalid, Toast.LENGTH_SHORT).show();
                        serviceName.setDescription(newXcUrl);
                        return;
                    }

                    // An empty username or password stops here with its own toast, before any
                    // stored field changes.
                    if (newXcUsername == null || TextUtils.isEmpty(newXcUsername)) {
                        Toast.makeText(getActivity(), R.string.username_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (newXcPassword == null || TextUtils.isEmpty(newXcPassword)) {
                        Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Each field is written only when the stored value is non-null and differs
                    // from the trimmed input. A stored null is left as it is.
                    if (services.get((int) newIndexService).getXcServerUrl() != null && !services.get((int) newIndexService).getXcServerUrl().equals(newXcUrl.toString().trim())) {
                        services.get((int) newIndexService).setXcServerUrl(newXcUrl.toString().trim());
                    }
                    if (services.get((int) newIndexService).getXcUsername() != null && !services.get((int) newIndexService).getXcUsername().equals(newXcUsername.toString().trim())) {
                        services.get((int) newIndexService).setXcUsername(newXcUsername.toString().trim());
                    }
                    if (services.get((int) newIndexService).getXcPassword() != null && !services.get((int) newIndexService).getXcPassword().equals(newXcPassword.toString().trim())) {
                        services.get((int) newIndexService).setXcPassword(newXcPassword.toString().trim());
                    }

                    // The checkbox state is stored as 1 for on and 0 for off.
                    if (channelPrefix) {
                        services.get((int) newIndexService).setChannelPrefix(1);
                    } else {
                        services.get((int) newIndexService).setChannelPrefix(0);
                    }

                    // The stream type is always written, whichever format was last clicked or
                    // seeded.
                    services.get((int) newIndexService).setXcStreamType(streamType);

                    // Both URLs come from string resources filled with the trimmed server,
                    // username and password, in that order.
                    String finalIptvUrl = this.getActivity().getString(R.string.xcodes_api_url, newXcUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                    String finalXCEpgUrl = this.getActivity().getString(R.string.xcodes_epg_url, newXcUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                    // EPG1 is filled only when empty, so an EPG source already set on the entry
                    // survives a re-save.
                    if (TextUtils.isEmpty(services.get((int) newIndexService).getEPG1())) {
                        services.get((int) newIndexService).setEPG1(finalXCEpgUrl);
                    }

                    // Unlike EPG1, the playlist URL is always rebuilt from the current login
                    // fields.
                    services.get((int) newIndexService).setPlaylistUrl(finalIptvUrl);
                    serviceStore.saveServices(services);
                    services = serviceStore.getServices();

                    // Save just returns to the previous screen. Account info and continue open
                    // their step on top of this one.
                    if (selectedOption == 9) {
                        requireActivity().getSupportFragmentManager().popBackStack();
                        return;
                    } else if (selectedOption == 95) {
                        AccountInfoFragment newFragment = AccountInfoFragment.newInstance(
                                (int) newIndexService, finalIptvUrl, newXcUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), newFragment);
                    } else {
                        // Continue passes the stored position, so LoadPlaylistTask writes the
                        // categories into this entry.
                        ProgressFragment newFragment = ProgressFragment.newInstance(
                                (int) newIndexService, finalIptvUrl, newXcUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), newFragment);
                    }
                } else if ((selectedOption == 90 || selectedOption == 9 || selectedOption == 95) && getArguments().getLong("arg.db.index") <= -1) {

                    // A new entry reads ids 5, 6 and 7 instead of 15, 16 and 17.
                    final GuidedAction serviceName = findActionById(5L);
                    final CharSequence newIptvUrl = serviceName.getDescription();
                    final CharSequence newXcUsername = findActionById(6L).getDescription();
                    final CharSequence newXcPassword = findActionById(7L).getDescription();

                    // A new entry's URL must also start with "http" after trimming. For example, a
                    // bare host name without a scheme fails even when WEB_URL matches it.
                    if (newIptvUrl == null || TextUtils.isEmpty(newIptvUrl) || !Patterns.WEB_URL.matcher(newIptvUrl).matches() || !newIptvUrl.toString().trim().startsWith("http")) {
                        Toast.makeText(getActivity(), R.string.playlist_url_invalid, Toast.LENGTH_SHORT).show();
                        serviceName.setDescription(newIptvUrl);
                        return;
                    }

                    if (newXcUsername == null || TextUtils.isEmpty(newXcUsername)) {
                        Toast.makeText(getActivity(), R.string.username_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (newXcPassword == null || TextUtils.isEmpty(newXcPassword)) {
                        Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The name is built by f() from the prefix "XC:" and the current time in whole
                    // seconds since the epoch.
                    String finalIptvName2 = androidx.activity.a0_2.f("XC:", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));

                    // 1002 matches the value ProgressFragment stores as arg.service.index for the
                    // load.
                    pendingService = new IptvService(1002, finalIptvName2);
                    pendingService.setXcServerUrl(newIptvUrl.toString().trim());
                    pendingService.setXcUsername(newXcUsername.toString().trim());
                    pendingService.setXcPassword(newXcPassword.toString().trim());

                    if (channelPrefix) {
                        pendingService.setChannelPrefix(1);
                    } else {
                        pendingService.setChannelPrefix(0);
                    }

                    if (streamType == 0) {
                        pendingService.setXcStreamType(streamType);
                        this.getActivity().getString(R.string.xcodes_api_url, newIptvUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                    } else {
                        pendingService.setXcStreamType(streamType);
                    }
                    String finalIptvUrl = this.getActivity().getString(R.string.xcodes_api_url, newIptvUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                    String finalXCEpgUrlm = this.getActivity().getString(R.string.xcodes_epg_url, newIptvUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                    pendingService.setEPG1(finalXCEpgUrlm);

                    pendingService.setPlaylistUrl(finalIptvUrl);
                    // Save appends the entry at once without loading categories, so it gets no
                    // active groups through this path.
                    if (selectedOption == 9) {
                        services.add(pendingService);

                        serviceStore.saveServices(services);
                        services = serviceStore.getServices();

                        requireActivity().getSupportFragmentManager().popBackStack();
                        return;
                    } else if (selectedOption == 95) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();

                                AccountInfoFragment newFragment = AccountInfoFragment.newInstance(
                                        -1, newIptvUrl.toString().trim(), newIptvUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                                GuidedStepSupportFragment.add(PlaylistSetupFragment3.this.requireActivity().getSupportFragmentManager(), newFragment);

                            }
                        }).start();
                        return;
                    } else {
                        // Position -1 tells LoadPlaylistTask and GroupSelectionFragment to use
                        // pendingService instead of a stored entry.
                        ProgressFragment newFragment = ProgressFragment.newInstance(-1, finalIptvUrl, newIptvUrl.toString().trim(), newXcUsername.toString().trim(), newXcPassword.toString().trim());
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), newFragment);
                        return;
                    }
                } else if (selectedOption == 2 && getArguments().getLong("arg.db.index") > -1) {

                    // Deleting keys off the same position the edit fields were loaded from.
                    int lastIndex = (int) newIndexService;
                    PrefsHelper.getDefaultServiceIndex(getActivity());
                    String newServiceHash = PrefsHelper.getServiceHash();

                    new ChannelUtil.DeleteChannelProgramsTask(getActivity(), newServiceHash, (long) services.get(lastIndex).getHashCode()).execute();
                    // The entry stays in the list, renamed "Deleted" with type 0, so the positions
                    // of all other entries, and the 1022 offset that maps to them, stay the same.
                    services.get(lastIndex).setServiceName("Deleted");
                    services.get(lastIndex).setServiceType(0);

                    serviceStore.saveServices(services);
                    services = serviceStore.getServices();

                    // After this screen is popped, the stack is popped back to its first entry
                    // (flags 0 keeps that entry) and a fresh PlaylistSetupFragment2 is added.
                    requireActivity().getSupportFragmentManager().popBackStack();

                    int requestCode = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
                    requireActivity().getSupportFragmentManager().popBackStack(requestCode, 0);

                    PlaylistSetupFragment2 tnewFragment = new PlaylistSetupFragment2();
                    GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), tnewFragment);
                } else if (selectedOption == 92 && getArguments().getLong("arg.db.index") > -1) {

                    long nISD = getArguments().getLong("arg.db.index") - 1022L;
                    long newIndexServiceDB = nISD;

                    // Clears the cache for the playlist URL first. Then each EPG source that
                    // starts with "http" or "file" is cleared, and other EPG values are left
                    // alone.
                    String activeUrl = services.get((int) newIndexServiceDB).getPlaylistUrl();
                    downloader.clearEntries(getActivity(), activeUrl);

                    if (services.get((int) newIndexServiceDB).getEPG1() != null && ( services.get((int) newIndexServiceDB).getEPG1().startsWith("http") || services.get((int) newIndexServiceDB).getEPG1().startsWith("file") ))

                        downloader.clearEntries(getActivity(), services.get((int) newIndexServiceDB).getEPG1());

                    if (services.get((int) newIndexServiceDB).getEPG2() != null && ( services.get((int) newIndexServiceDB).getEPG2().startsWith("http") || services.get((int) newIndexServiceDB).getEPG2().startsWith("file") ))

                        downloader.clearEntries(getActivity(), services.get((int) newIndexServiceDB).getEPG2());

                    if (services.get((int) newIndexServiceDB).getEPG3() != null && ( services.get((int) newIndexServiceDB).getEPG3().startsWith("http") || services.get((int) newIndexServiceDB).getEPG3().startsWith("file") ))

                        downloader.clearEntries(getActivity(), services.get((int) newIndexServiceDB).getEPG3());

                    if (services.get((int) newIndexServiceDB).getEPG4() != null && ( services.get((int) newIndexServiceDB).getEPG4().startsWith("http") || services.get((int) newIndexServiceDB).getEPG4().startsWith("file") ))
                        downloader.clearEntries(getActivity(), services.get((int) newIndexServiceDB).getEPG4());

                    // Confirms to the user that the cache for this entry was cleared.
                    final ToastHelper toaster = new ToastHelper(getActivity());
                    toaster.showToast(getActivity().getResources().getString(R.string.cache_cleared), getActivity().getResources().getString(R.string.notice));
                } else if (selectedOption == 91) {
                    requireActivity().getSupportFragmentManager().popBackStack();
                    return;
                }
        }
    }


    /**
     * Progress screen showing one info-only item while a LoadPlaylistTask runs on a new thread.
     * The task reads this fragment's arguments and writes errorMessage back.
     */
    public static class ProgressFragment extends GuidedStepSupportFragment {
        /**
         * Static, so only the most recent error screen can be reached through it; both error
         * runnables replace it each time.
         */
        public static ErrorFragment errorFragment;
        /**
         * Shown as the error text if validation throws before a result is assigned.
         */
        public String errorMessage = "Error try again";
        /**
         * Filled in by SetGuidanceRunnable on the UI thread.
         */
        public TextView guidanceView;


        /**
         * Here arg.db.index holds the playlist URL as a string, unlike the long of the same key in
         * the outer fragment. The index is the services position, or -1 for a new entry.
         */
        public static ProgressFragment newInstance(int index, String iptvUrl, String xcServer, String xcUser, String xcPass) {
            ProgressFragment fragment = new ProgressFragment();
            Bundle args = new Bundle();
            args.putString("arg.db.index", iptvUrl);
            args.putString("arg.server.index", xcServer);
            args.putString("arg.user.index", xcUser);
            args.putString("arg.pass.index", xcPass);
            args.putInt("arg.service.index", 1002);
            args.putInt("arg.idx.index", index);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            return new ProgressActionPresenter();
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_playlistmain_title),
                    getString(R.string.just_a_second),
                    getString(R.string.setup_guidedstep_plvalidation_breadcrumb),
                    null);

        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Activity activity = getActivity();
            Window window = activity.getWindow();
            // Keeps the screen on while the load runs.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            errorFragment = new ErrorFragment();
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            getArguments().getString("arg.db.index");
            getArguments().getInt("arg.service.index");

            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(1L);
            action.title(R.string.processing);
            // Info-only, so the item cannot be clicked while waiting.
            action.infoOnly(true);
            actions.add(action.build());
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on each onStart, so returning to this screen after it was stopped starts
            // another load.
            new Thread(new LoadPlaylistTask(this)).start();
        }

    }

    /**
     * Lists the loaded category names as checkboxes, pre-checking those already active on a stored
     * entry. On save, it writes the checked names as the entry's active groups and opens EPG
     * editing.
     */
    public static class GroupSelectionFragment extends GuidedStepSupportFragment {
        public ArrayList<String> groupNames;

        /**
         * xc is the raw category count, stored as arg.chan.index, and type is the service type.
         * arg.expire.index is always the empty string here.
         */
        public static GroupSelectionFragment newInstance(int xc, int type, int currentServiceIdx, ArrayList groupsList) {
            GroupSelectionFragment fragment = new GroupSelectionFragment();
            Bundle args = new Bundle();
            args.putStringArrayList("arg.group.index", groupsList);
            args.putInt("arg.service.index", type);
            args.putInt("arg.chan.index", xc);
            args.putString("arg.expire.index", "");
            args.putInt("arg.idx.index", currentServiceIdx);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            int numberOfLiveChannels = getArguments().getStringArrayList("arg.group.index").size();
            int serviceIndex = getArguments().getInt("arg.chan.index");

            String dateStr = getArguments().getString("arg.expire.index");
            String formattedDate = "";

            // An expiry string longer than five characters is parsed as a long and formatted. The
            // empty string set by newInstance leaves the date blank.
            if (dateStr != null && dateStr.length() > 5) {
                formattedDate = AppUtils.formatDate(Long.valueOf(dateStr));
            }

            return new GuidanceStylist.Guidance(getString(R.string.setup_guidedstep_playlistmain_title),
                    androidx.activity.a0_2.f("Exp. Date: ", formattedDate),
                    getString(R.string.setup_guidedstep_results_breadcrumb),
                    null);
        }

        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
            action.id(9L);
            action.enabled(true);
            action.title(getString(R.string.save));
            android.support.v4.media.session.ScreenHelpers.addAction(action, 9L, actions);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            // Names that are blank after trimming are skipped, so the rows can be fewer than the
            // names.
            groupNames = getArguments().getStringArrayList("arg.group.index");
            int activeServiceIndex = getArguments().getInt("arg.idx.index");

            for (int keyNameId = 0, len = groupNames.size(); keyNameId < len; ++keyNameId) {
                if (groupNames.get(keyNameId).trim().equals("")) continue;

                // A box starts checked only for a stored entry whose active groups are non-empty
                // and contain the trimmed name. For a new entry at -1, every box starts unchecked.
                if (activeServiceIndex == -1 || services.get(activeServiceIndex) == null || services.get(activeServiceIndex).getActiveGroups() == null || services.get(activeServiceIndex).getActiveGroups().size() <= 0 || !services.get(activeServiceIndex).getActiveGroups().contains(groupNames.get(keyNameId).trim())) {
                    GuidedAction.Builder editOptionUrl = new GuidedAction.Builder(getActivity());
                    editOptionUrl.title(groupNames.get(keyNameId));
                    editOptionUrl.checkSetId(-1);
                    editOptionUrl.checked(false);
                    actions.add(editOptionUrl.build());
                } else {
                    GuidedAction.Builder editOptionUrl = new GuidedAction.Builder(getActivity());
                    editOptionUrl.title(groupNames.get(keyNameId));
                    editOptionUrl.checkSetId(-1);
                    editOptionUrl.checked(true);
                    actions.add(editOptionUrl.build());
                }
            }
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ErrorFragment errorFragment = new ErrorFragment();
            Context c = getContext();
            AndroidNetworking.initialize(c);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final ArrayList<String> selectedGroups = new ArrayList<String>();

            try {
                selectedGroups.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (action.getId() == 9L) {
                // getActions() holds only the group rows, not the save button, so this is the row
                // count.
                int numberOfLiveChannels = getActions().size();
                int activeServiceIndex = getArguments().getInt("arg.idx.index");

                for (int keyNameId = 0; keyNameId < numberOfLiveChannels; keyNameId++) {
                    if (getActions().get(keyNameId).isChecked()) {
                        try {
                            // Names are read through each action's toString(), and repeats are
                            // skipped.
                            if (!selectedGroups.contains(getActions().get(keyNameId).toString())) {
                                selectedGroups.add(getActions().get(keyNameId).toString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Nothing checked: keep every group
                if (numberOfLiveChannels > 0 && selectedGroups.size() <= 0) {
                    for (int keyNameId = 0; keyNameId < numberOfLiveChannels; keyNameId++) {
                        try {
                            if (!selectedGroups.contains(getActions().get(keyNameId).toString())) {
                                selectedGroups.add(getActions().get(keyNameId).toString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                String IptvName;
                // A stored entry has its group list replaced. A new entry gets its groups on
                // pendingService, which is only now appended to services.
                if (activeServiceIndex > -1) {
                    if (services.get(activeServiceIndex) != null && services.get(activeServiceIndex).getActiveGroups() != null && services.get(activeServiceIndex).getActiveGroups() != null)
                        services.get(activeServiceIndex).getActiveGroups().clear();

                    services.get(activeServiceIndex).setActiveGroups(selectedGroups);
                    IptvName = services.get(activeServiceIndex).getServiceName();
                } else {
                    int x = selectedGroups.size();
                    pendingService.setActiveGroups(selectedGroups);
                    services.add(pendingService);
                    IptvName = pendingService.getServiceName();
                    int y = services.size();
                }

                // For a new entry that came through continue, this save is what first stores it.
                serviceStore.saveServices(services);
                services = serviceStore.getServices();

                // The position, -1 for a new entry, and the name are passed on to the EPG step.
                EpgSourceFragment.EpgEditFragment tnewFragment = EpgSourceFragment.EpgEditFragment.newInstance(activeServiceIndex, IptvName);
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), tnewFragment);
            }


        }

    }

}
