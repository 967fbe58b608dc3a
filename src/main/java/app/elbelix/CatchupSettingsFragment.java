/*
 * A Leanback guided step that lets the user pick an offset, saved under "cuepgoffset", and clear
 * cached data. onCreateActions builds action 104, whose single-choice sub-actions cover -13:00 to
 * +13:00 hours in 30-minute steps. Each sub-action id is 4800 plus its offset in minutes. It also
 * builds action 118 for clearing. Picking a sub-action decodes its id, writes the preference and
 * rewrites action 104's description. Action 118 runs the same clearing steps whether it arrives as
 * a main click or a sub-action click.
 */
package app.elbelix;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.playlist.PrefsHelper;
import prefs.PrefsContract;

public class CatchupSettingsFragment extends GuidedStepSupportFragment {
    public final PlaylistCache appSettings = PlaylistCache.getInstance();
    public final CacheManager cacheManager = CacheManager.getInstance();
    public int selectedOffset;

    @Override
    public final int onProvideTheme() {
        return R.style.ElbeLixTheme;
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        // Action 118 clears the settings cache and then both tempdata folders, mac and xc.
        // onSubGuidedActionClicked repeats the same steps.
        if ((int) action.getId() == 118) {
            appSettings.clearCache(getActivity().getBaseContext());
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/mac/"));
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/xc/"));
        }
    }

    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction action) {
        // Action 104 is looked up on every sub-action click, including 118, so it must exist in
        // the list built by onCreateActions.
        GuidedAction c1 = getActions().get(findActionPositionById(104));
        long id = action.getId();
        if (id == 118) {
            appSettings.clearCache(getActivity().getBaseContext());
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/mac/"));
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/xc/"));
        } else if (id > 4000 && id < 6000) {
            // Sub-action ids hold the offset in minutes, shifted by 4800.
            int offsetValue = ((int) id) - 4800;
            FragmentActivity activity = getActivity();
            try {
                PrefsContract.Editor editor = (PrefsContract.Editor) PrefsHelper.getPreferences(activity).edit();
                editor.putInt("cuepgoffset", offsetValue);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For id 4710 the offset is -90. Taking the absolute value gives 1 hour and 30
            // minutes, and the text becomes "-1:30 Hours", the same form used for the sub-action
            // titles.
            int hours = Math.abs(offsetValue) / 60;
            int minutes = Math.abs(offsetValue) % 60;
            c1.setDescription(getString(R.string.setup_cuepgoffset_desc, offsetValue < 0 ? String.format("-%d:%02d Hours", hours, minutes) : String.format("%d:%02d Hours", hours, minutes)));
            notifyActionChanged(findActionPositionById(104));
        }
        // Returning true tells Leanback to collapse the sub-action list, whatever sub-action id
        // was clicked.
        return true;
    }

    @Override
    public final void onCreateActions(List<GuidedAction> list, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        this.selectedOffset = PrefsHelper.getCuEpgOffset(activity);
        String selectedFriendlyName = "";
        ArrayList<GuidedAction> subActionList = new ArrayList<>();
        // Builds 53 entries: i runs from -780 to 780 in steps of 30, so ids span 4020 to 5580, all
        // inside the 4000 to 6000 range checked on click.
        for (int i = -780; i <= 780; i = i + 30) {
            int hours = Math.abs(i) / 60;
            int minutes = Math.abs(i) % 60;
            String friendlyName = String.format(i < 0 ? "-%d:%02d Hours" : "%d:%02d Hours", new Object[]{hours, minutes});
            // A saved offset that is not one of these values matches no entry. No sub-action is
            // then checked, and action 104's description gets an empty string.
            if (i == selectedOffset) {
                selectedFriendlyName = friendlyName;
            }

            GuidedAction.Builder type = new GuidedAction.Builder(getActivity());
            type.id(4800 + (long) i);
            type.title(friendlyName);
            // A shared check set id makes the sub-actions act as one single-choice group.
            type.checkSetId(1);
            boolean ret = false;

            if (i == selectedOffset) {
                ret = true;
            }
            type.checked(ret);
            subActionList.add(type.build());
        }

        GuidedAction.Builder descBuilder = new GuidedAction.Builder(getActivity());
        descBuilder.id(104);
        descBuilder.title(getString(R.string.setup_cuepgoffset_title));
        descBuilder.description(getString(R.string.setup_cuepgoffset_desc, new Object[]{selectedFriendlyName}));
        descBuilder.focusable(true);
        descBuilder.subActions(subActionList);
        list.add(descBuilder.build());
        GuidedAction.Builder settingsBuilder = new GuidedAction.Builder(getActivity());
        settingsBuilder.id(118);
        settingsBuilder.title("Clear App Cache");
        settingsBuilder.hasNext(true);
        list.add(settingsBuilder.build());
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Guidance takes title, description, breadcrumb and icon in that order.
        return new GuidanceStylist.Guidance(getString(R.string.vod_wiz_breadcrum), getString(R.string.settings_text), getString(R.string.app_name), null);
    }
}
