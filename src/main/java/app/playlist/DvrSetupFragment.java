/*
 * Builds the recording setup step and writes the user's choices back to preferences.
 * onCreateActions reads SettingsPrefs, PrefsHelper, the storage devices and a MediaStorageMonitor
 * space check to build five top rows with their checked and enabled states. The DVR toggle and
 * notices rows are usable only when dvrAvailable is true and PrefsHelper.isLicensed holds.
 * onGuidedActionClicked saves the toggles or starts a DVR sync. onSubGuidedActionClicked handles
 * the tuner count and storage location sub-lists, then refreshes the affected row in place with
 * findActionPositionById and notifyActionChanged.
 */
package app.playlist;

import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.util.StorageManager;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;

import app.recording.MediaStorageMonitor;
import prefs.SettingsPrefs;

import java.util.ArrayList;
import java.util.Date;

/**
 * Setup screen for recording. Action ids tie onCreateActions to the click handlers: 216 is the DVR
 * toggle, 101 the tuner count with choices 301 to 310, 600 the storage location, 106 notices and
 * 107 sync.
 */
public class DvrSetupFragment extends GuidedStepSupportFragment {
    /**
     * Loaded from "tuner_count" in onCreateActions (2 if the read fails) and used only there to
     * check the matching tuner choice and fill the row description; sub-action clicks do not
     * update it.
     */
    public int tunerCount;
    /**
     * Static, so each call to onCreateActions replaces it and every instance shares it;
     * onGuidedActionClicked uses it for the 105 toast.
     */
    public static ToastHelper notifier;
    /**
     * Cleared when storage is short, and set again only from onSubGuidedActionClicked after a newly
     * chosen location passes the space check.
     */
    public boolean dvrAvailable = true;
    @Override
    public int onProvideTheme() {//set the styling
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {//guide root
        //set up the data to display in the Guide panel
        String title = getString(R.string.setup_root_title);
        String breadcrumb = "";
        String description = getString(R.string.setup_root_desc);
        Drawable icon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) { //guide actions
        notifier = new ToastHelper(getActivity());

        // The preset 2 survives only if the preference read throws; a missing key also yields 2
        // through the getInt default.
        tunerCount = 2;
        try {
            tunerCount = SettingsPrefs.get(getActivity()).getInt("tuner_count", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String description = getResources().getString(R.string.setup_dvr_enabled_desc);
        //storage check
        MediaStorageMonitor mCheckMediaStorage = new MediaStorageMonitor(getActivity());
        // When space is short, the DVR row gets the storage error text (formatted with 8) and
        // dvrAvailable is cleared, which disables both the DVR and notices rows built below.
        if (!mCheckMediaStorage.hasEnoughSpace()) {
            dvrAvailable = false;
            description = getResources().getString(R.string.dvr_error_small_sized_storage_description, 8L);
        }

        try {
            // The monitor is used for this one check only; failures while unregistering are
            // ignored.
            mCheckMediaStorage.unregister();
        } catch (Exception e) {

        }
        GuidedAction.Builder dvr = new GuidedAction.Builder(getActivity());
        dvr.id(216);
        dvr.title(getString(R.string.setup_root_dvr_enabled_title));
        dvr.description(description);
        dvr.multilineDescription(true);
        // Check set id -1 is leanback's checkbox id, so this row toggles on its own rather than
        // joining a radio group.
        dvr.checkSetId(-1);
        dvr.enabled(dvrAvailable && PrefsHelper.isLicensed(getActivity()));
        // With short storage the row shows unchecked whatever "dvr_enabled" holds; the stored
        // value itself is not changed here.
        boolean dvrEnabled = false;
        if (dvrAvailable) {
            dvrEnabled = true;
            try {
                dvrEnabled = SettingsPrefs.get(getActivity()).getBoolean("dvr_enabled", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dvr.checked(dvrEnabled);
        actions.add(dvr.build());

        //create the tuner count actions
        ArrayList<GuidedAction> options = new ArrayList<>();
        Integer current = 0;
        try {
            current = Integer.valueOf(tunerCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds choices 1 to 10 with ids 300 + i, e.g. i = 4 gives id 304 titled "4 Tuners". They
        // share check set 1, so they behave as one radio group, and a stored count outside 1 to 10
        // leaves none checked.
        for (int i = 1; i <= 10; i++) {
            GuidedAction.Builder tuner = new GuidedAction.Builder(getActivity());
            tuner.id(300 + i);
            tuner.title(i + " Tuners");
            tuner.enabled(PrefsHelper.isLicensed(getActivity()));
            tuner.checkSetId(1);
            tuner.checked(i == current);

            options.add(tuner.build());
        }
        GuidedAction.Builder count = new GuidedAction.Builder(getActivity());
        count.id(101);
        count.title(getString(R.string.setup_tunercount_title));
        count.description(getString(R.string.setup_tunercount_desc, tunerCount));
        count.multilineDescription(true);
        count.subActions(options);

        actions.add(count.build());

        //create the storage options
        ArrayList<GuidedAction> storageOptions = new ArrayList<>();
        try {
            // A second refresh runs only when StorageManager.devices is still null; the rows are
            // then built from StorageManager.storageDevices. Any exception ends the loop, keeps
            // the rows built so far and skips the setScanning call.
            StorageManager.refreshDevices(getActivity());
            if (StorageManager.devices == null) {
                StorageManager.refreshDevices(getActivity());
            }
            for (StorageManager.StorageDevice device : StorageManager.storageDevices) {
                GuidedAction.Builder devAction = new GuidedAction.Builder(getActivity());
                // Device rows use the device hash code as their id. onSubGuidedActionClicked
                // recognises them only by ids beyond ±100000, so they must stay clear of the small
                // fixed ids used here.
                devAction.id(device.hashCode());
                devAction.title(device.getDisplayName() + " (" + Formatter.formatFileSize(getActivity(), device.getFreeSpace()) + " )");
                devAction.description(device.getPath().toString());
                // A device is selectable only if usable, licensed and larger than 8 * 1024 * 1024
                // * 1024 bytes. The last factor is long, so the product is computed as
                // 8,589,934,592 without int overflow. A device of exactly that size is still
                // disabled because the test is strict.
                devAction.enabled(device.isUsable()
                        && device.getTotalSpace() > 8 * 1024 * 1024 * 1024L
                        && PrefsHelper.isLicensed(getActivity()));
                devAction.multilineDescription(true);
                // The row is checked when its path string equals the stored recording location,
                // and the same string is saved from the row description when picked.
                devAction.checked(PrefsHelper.getRecordingLocation(getActivity()).equals(device.getPath().toString()));
                devAction.checkSetId(1);
                storageOptions.add(devAction.build());
            }
            StorageManager.setScanning(getActivity(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String locationTitle = getString(R.string.dvr_recording_location);
        String locationDescription = getString(R.string.dvr_recording_location_desc);
        GuidedAction.Builder storageLocationBuilder = new GuidedAction.Builder(getActivity());
        // Row 600 only holds the device sub-list; picking a device is handled in
        // onSubGuidedActionClicked.
        storageLocationBuilder.id(600L);
        storageLocationBuilder.title(locationTitle);
        storageLocationBuilder.description(locationDescription);
        storageLocationBuilder.subActions(storageOptions);
        GuidedAction storageLocation = storageLocationBuilder.build();

        actions.add(storageLocation);


        //show dvr notices
        GuidedAction.Builder notices = new GuidedAction.Builder(getActivity());
        notices.id(106);
        notices.title(getString(R.string.dvr_setup_notifications_text));
        notices.description(getString(R.string.dvr_setup_notifications_desc));
        notices.multilineDescription(true);
        notices.checkSetId(-1);
        notices.enabled(dvrAvailable && PrefsHelper.isLicensed(getActivity()));
        // Defaults to false both when the key is missing and when the read throws.
        boolean showNotices = false;
        try {
            showNotices = SettingsPrefs.get(getActivity()).getBoolean("dvr_notices", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notices.checked(showNotices);
        actions.add(notices.build());

        //sync
        GuidedAction.Builder sync = new GuidedAction.Builder(getActivity());
        sync.id(107);
        sync.title(getString(R.string.dvr_sync_recordings));
        sync.description(getString(R.string.dvr_sync_recordings_desc));
        sync.multilineDescription(true);
        sync.enabled(PrefsHelper.isLicensed(getActivity()));
        actions.add(sync.build());
        if (PrefsHelper.getLastSyncTime(getActivity()) > -1) {
            long lastSyncTime = PrefsHelper.getLastSyncTime(getActivity());
            Date date = new Date(lastSyncTime);
            date.toString();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids here are the ones assigned in onCreateActions; 105 shows a toast and then triggers an
        // EPG sync.
        switch ((int) action.getId()) {
            case 105:
                notifier.showToast(getActivity().getResources().getString(R.string.sync_channels), getActivity().getResources().getString(R.string.notice));
                TvUtils.triggerEpgSync(getActivity());
                break;
            case 106: {
                // Saves the row's checked state under "dvr_notices"; no other row or service is
                // updated.
                boolean showNotices = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
                    editor.putBoolean("dvr_notices", showNotices);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 107:
                // Starts DvrSyncService with the account from PrefsHelper.getSyncAccount and a
                // component name pointing at that service.
                DvrSyncService.startSync(getActivity(), PrefsHelper.getSyncAccount(), new ComponentName(getActivity(), DvrSyncService.class));
                break;
            case 216: {
                // Stores the toggle under "dvr_enabled" only; the storage check is not repeated
                // here, as the row is simply disabled when storage was short.
                boolean enabled = action.isChecked();
                try {
                    SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
                    editor.putBoolean("dvr_enabled", enabled);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Storage device rows are told apart from tuner choices by id size. Tuner ids are 301 to 310
     * and device ids are hash codes, and only ids beyond ±100000 take the storage branch. A device
     * whose hash code is, say, 50000 falls through to the switch, hits default and is ignored.
     * Returning true closes the sub-list.
     */
    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        //if it exists update the description for action id 101
        if ((int) action.getId() > 100000 || (int) action.getId() < -100000) {

            // The description holds the device path set in onCreateActions, so that path is what
            // gets saved as "recordingLocation".
            String location = action.getDescription().toString();
            try {
                SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
                editor.putString("recordingLocation", location);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This local holds the DVR toggle row (216).
            GuidedAction tunerCount = (GuidedAction) getActions().get(findActionPositionById(216));
            MediaStorageMonitor mCheckMediaStorage = new MediaStorageMonitor(getActivity());
            // Space is checked again for the new location. On success the DVR row is re-enabled
            // with its normal text; otherwise nothing changes, so a short location neither clears
            // dvrAvailable nor disables the row. The notices row is not refreshed here.
            if (mCheckMediaStorage.hasEnoughSpace()) {
                dvrAvailable = true;
                tunerCount.setDescription(getResources().getString(R.string.setup_dvr_enabled_desc));
                tunerCount.setEnabled(
                    dvrAvailable &&
                    PrefsHelper.isLicensed(getActivity()));
                notifyActionChanged(findActionPositionById(216));
            }
            try {
                mCheckMediaStorage.unregister();
            } catch (Exception e) {

            }
            return true;
        }
        // Fetched before the switch, so row 101 must be present even for ids that end in the
        // default branch.
        GuidedAction tunerCount = (GuidedAction) getActions().get(findActionPositionById(101));
        // Each tuner choice saves its count through PrefsHelper.setTunerCount and rewrites the 101
        // row description, e.g. id 305 stores 5 and shows the text formatted with 5.
        switch ((int) action.getId()) {
            case 301:
                PrefsHelper.setTunerCount(1, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 1));
                break;
            case 302:
                PrefsHelper.setTunerCount(2, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 2));
                break;
            case 303:
                PrefsHelper.setTunerCount(3, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 3));
                break;
            case 304:
                PrefsHelper.setTunerCount(4, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 4));
                break;
            case 305:
                PrefsHelper.setTunerCount(5, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 5));
                break;
            case 306:
                PrefsHelper.setTunerCount(6, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 6));
                break;
            case 307:
                PrefsHelper.setTunerCount(7, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 7));
                break;
            case 308:
                PrefsHelper.setTunerCount(8, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 8));
                break;
            case 309:
                PrefsHelper.setTunerCount(9, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 9));
                break;
            case 310:
                PrefsHelper.setTunerCount(10, getActivity());
                tunerCount.setDescription(getString(R.string.setup_tunercount_desc, 10));
                break;
            default:
                // Unknown ids return without saving or redrawing anything.
                return true;
        }

        // Redraws row 101 so its new description is shown.
        notifyActionChanged(findActionPositionById(101));

        return true;
    }
}
