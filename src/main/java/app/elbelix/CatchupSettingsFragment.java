package app.elbelix;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;

import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;

import java.io.File;
import java.util.ArrayList;

import app.playlist.PrefsHelper;
import app.prefs.AppPreferences;

/**
 * Settings step for the catch-up EPG offset (action 104) and for clearing the app cache (action
 * 118).
 */
public class CatchupSettingsFragment extends e0_2 {
    public final PlaylistCache appSettings = PlaylistCache.getInstance();
    public final CacheManager cacheManager = CacheManager.getInstance();
    public int selectedOffset;

    @Override
    public final int G() {
        return R.style.ElbeLixTheme;
    }

    @Override
    public final void C(k0_2 action) {
        // Action 118 clears the settings cache and then both tempdata folders, mac and xc. H
        // repeats the same steps.
        if ((int) action.a == 118) {
            appSettings.clearCache(getActivity().getBaseContext());
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/mac/"));
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/xc/"));
        }
    }

    @Override
    public final boolean H(k0_2 action) {
        // Fetches the offset parent action so that its description can be rewritten after a
        // choice.
        k0_2 c1 = (k0_2) this.i.get(q(104));
        long id = action.a;
        if (id == 118) {
            appSettings.clearCache(getActivity().getBaseContext());
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/mac/"));
            cacheManager.deleteCacheFiles(new File(PlaylistCache.getCachePath(getActivity()) + "/tempdata/xc/"));
        } else if (id > 4000 && id < 6000) {
            // Sub-action ids hold the offset in minutes, shifted by 4800.
            int offsetValue = ((int) id) - 4800;
            FragmentActivity activity = getActivity();
            try {
                AppPreferences.PrefsEditor editor = (AppPreferences.PrefsEditor) PrefsHelper.getPreferences(activity).edit();
                editor.putInt("cuepgoffset", offsetValue);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Hours and minutes come from the absolute value, so the sign is added by hand. For
            // example, id 4470 gives -330 minutes, shown as "-5:30 Hours".
            int hours = Math.abs(offsetValue) / 60;
            int minutes = Math.abs(offsetValue) % 60;
            c1.d = getString(R.string.setup_cuepgoffset_desc, offsetValue < 0 ? String.format("-%d:%02d Hours", hours, minutes) : String.format("%d:%02d Hours", hours, minutes));
            w(q(104));
        }
        return true;
    }

    @Override
    public final void x(ArrayList list) {
        FragmentActivity activity = getActivity();
        this.selectedOffset = PrefsHelper.getCuEpgOffset(activity);
        String selectedFriendlyName = "";
        ArrayList<k0_2> subActionList = new ArrayList<>();
        // Offsets run from -13:00 to +13:00 hours in 30-minute steps, which makes 53 entries with
        // ids 4020 to 5580.
        for (int i = -780; i <= 780; i = i + 30) {
            int hours = Math.abs(i) / 60;
            int minutes = Math.abs(i) % 60;
            String friendlyName = String.format(i < 0 ? "-%d:%02d Hours" : "%d:%02d Hours", new Object[]{hours, minutes});
            // A stored offset that is not on the 30-minute grid matches nothing. That leaves the
            // description blank and no item checked.
            if (i == selectedOffset) {
                selectedFriendlyName = friendlyName;
            }

            k0_2.a_2 type = new k0_2.a_2(getActivity());
            type.b = 4800 + (long) i;
            type.c = friendlyName;
            type.b(1);
            boolean ret = false;

            if (i == selectedOffset) {
                ret = true;
            }
            type.c(ret);
            subActionList.add(type.p());
        }

        k0_2.a_2 descBuilder = new k0_2.a_2(getActivity());
        descBuilder.b = 104;
        descBuilder.c = getString(R.string.setup_cuepgoffset_title);
        descBuilder.e = getString(R.string.setup_cuepgoffset_desc, new Object[]{selectedFriendlyName});
        descBuilder.m(true);
        descBuilder.n = subActionList;
        list.add(descBuilder.p());
        k0_2.a_2 settingsBuilder = new k0_2.a_2(getActivity());
        settingsBuilder.b = 118;
        settingsBuilder.c = "Clear App Cache";
        settingsBuilder.g();
        list.add(settingsBuilder.p());
    }

    @Override
    public final j0_2.a_2 A() {
        return new j0_2.a_2(getString(R.string.vod_wiz_breadcrum), getString(R.string.settings_text), getString(R.string.app_name), null);
    }
}
