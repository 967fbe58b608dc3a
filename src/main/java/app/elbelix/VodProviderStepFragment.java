/*
 * Lets the user pick a stored IptvService for the kind given by the "vod" argument (1, 2 or 3),
 * then starts VodControllerActivity. All state lives in static fields shared across instances.
 * onCreateGuidance loads services through a new IptvServiceLoader and preselects an index from
 * preferences. onCreateActions adds a disabled launch action 1 and a provider action 2 with an
 * empty sub-action list. onResume reloads the services, fills that list and enables action 1 only
 * when selectedIndex points into the list. Checking a provider sets selectedIndex, the two add
 * entries push playlist setup steps, and clicking action 1 saves the index under "activevodidx"
 * and starts the activity.
 */
package app.elbelix;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.vod.VodControllerActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import com.solrorio.tuner.util.IptvServiceLoader;
import app.playlist.PlaylistSetupFragment;
import app.playlist.PlaylistSetupFragment3;
import app.playlist.PrefsHelper;
import prefs.PrefsContract;

public class VodProviderStepFragment extends ElbeLixBaseFragment {
    /**
     * Replaced with a new loader each time onCreateGuidance runs.
     */
    public static IptvServiceLoader serviceStore;
    /**
     * An index into services, where -1 means none is chosen. Because it is static, it carries over
     * to later instances of this step.
     */
    public static int selectedIndex;
    public static ArrayList<IptvService> services;
    /**
     * Set only in onCreateGuidance when a saved index resolves. onCreateActions shows it under
     * action 2 and falls back to the select_provider prompt when it is empty.
     */
    public static String selectedProviderName;

    static {
        VodProviderStepFragment.services = new ArrayList<>();
        VodProviderStepFragment.selectedIndex = -1;
        VodProviderStepFragment.selectedProviderName = "";
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        // Action 1 is the launch entry. onResume and onSubGuidedActionClicked enable it only after a valid provider
        // choice.
        if (1L == action.getId()) {
            // The kind chosen in ElbeLixFragment, forwarded to the activity as "vodservice".
            int inId = getArguments().getInt("vod");

            FragmentActivity activity = getActivity();
            // This local copies the static index at click time, and that value is what gets saved.
            int selectedIndex = VodProviderStepFragment.selectedIndex;

            try {
                PrefsContract.Editor editor = (PrefsContract.Editor) PrefsHelper.getPreferences(activity).edit();
                editor.putInt("activevodidx", selectedIndex);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent vodActivityIntent = new Intent(getActivity(), VodControllerActivity.class);
            vodActivityIntent.putExtra("vodservice", inId);
            startActivity(vodActivityIntent);
        }
    }

    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction action) {
        GuidedStepSupportFragment submenuFragment;
        // Provider entries share check set 1, so clicking one delivers it checked. The add entries
        // have no check set and fall through to the id switch below.
        if (action.isChecked()) {
            // Provider sub-actions use ids starting at 1022.
            int selIdx = (int) action.getId() - 1022;
            selectedIndex = selIdx;

            // Example: sub-action 1025 gives index 3, so services.get(3) names the provider under
            // action 2 and action 1 becomes enabled.
            if (selIdx != -1) {
                GuidedAction a3 = findActionById(2L);
                a3.setDescription(services.get(selIdx).getServiceName());
                notifyActionChanged(findActionPositionById(2L));
                findActionById(1L).setEnabled(true);
                notifyActionChanged(findActionPositionById(1L));
            }
            // Returning true collapses the provider list after a choice.
            return true;
        }

        int sc = (int) action.getId();
        // 1012 opens PlaylistSetupFragment3 and 1014 opens PlaylistSetupFragment, both through
        // newInstance(-2L). Any other unchecked id returns false without pushing a step.
        if (sc == 1012) {
            PlaylistSetupFragment3 subMenuFragment1 = PlaylistSetupFragment3.newInstance(-2L);
            submenuFragment = subMenuFragment1;
        } else {
            if (sc != 1014) {
                return false;
            }
            submenuFragment = PlaylistSetupFragment.newInstance(-2L);
        }

        GuidedStepSupportFragment.add(this.requireActivity().getSupportFragmentManager(), submenuFragment);
        // Returning false leaves the sub-action list expanded.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The provider sub-list is rebuilt from serviceStore on every resume. serviceStore must
        // already be set by onCreateGuidance().
        GuidedAction pa = this.findActionById(2);
        List<GuidedAction> list = pa.getSubActions();
        list.clear();
        // services is replaced here but selectedIndex is kept, so the bounds check below guards
        // against a list that has shrunk.
        services = serviceStore.loadServices();
        if (services.size() > 0) {

            for (int idx = 0; idx < services.size(); ++idx) {
                services.get(idx).getServiceType();
                // Only types 1002 and 1004 get entries, but ids still follow the index in
                // services, so a skipped service leaves a gap. For example, types 1002, another
                // type and 1004 give ids 1022 and 1024.
                if (services.get(idx).getServiceType() == 1002) {
                    String serverUrl = services.get(idx).getXcServerUrl();
                    if (!services.get(idx).isHidden()) {
                    } else {
                        // When isHidden is true the URL line is replaced by a fixed mask; the
                        // username line is shown either way.
                        serverUrl = "***************";
                    }
                    GuidedAction.Builder xcServiceBuilder = new GuidedAction.Builder(getActivity());
                    // The id is the services index plus 1022, and onSubGuidedActionClicked subtracts 1022 to recover the
                    // index.
                    xcServiceBuilder.id(idx + 1022);
                    xcServiceBuilder.title(services.get(idx).getServiceName());
                    String userOrPassword = services.get(idx).getXcUsername();
                    // The description has two lines: the server URL (or the mask), then the
                    // username.
                    xcServiceBuilder.description(new StringBuilder(serverUrl).append("\n").append(userOrPassword).toString());
                    xcServiceBuilder.checkSetId(1);
                    list.add(xcServiceBuilder.build());
                } else if (services.get(idx).getServiceType() == 1004) {
                    String partalUrl;
                    GuidedAction.Builder macDeviceBuilder;
                    String nickName;
                    partalUrl = services.get(idx).getMacPortalUrl();
                    if (!services.get(idx).isHidden()) {
                    } else {
                        // The portal URL is masked the same way; the second line here is the value
                        // from getMacAddress.
                        partalUrl = "***************";
                    }
                    macDeviceBuilder = new GuidedAction.Builder(getActivity());
                    macDeviceBuilder.id((long) (idx + 1022));
                    macDeviceBuilder.title(services.get(idx).getServiceName());
                    nickName = services.get(idx).getMacAddress();
                    macDeviceBuilder.description(new StringBuilder(partalUrl).append("\n").append(nickName).toString());
                    macDeviceBuilder.checkSetId(1);
                    list.add(macDeviceBuilder.build());
                }
            }
        }
        // The two add entries are appended after the providers and are present even when no
        // service is stored.
        GuidedAction.Builder addXcBuilder = new GuidedAction.Builder(getActivity());
        addXcBuilder.id(1012);
        addXcBuilder.title(R.string.add_new_xc);
        addXcBuilder.description("");
        addXcBuilder.hasNext(true);
        list.add(addXcBuilder.build());
        GuidedAction.Builder macPortalBuilder = new GuidedAction.Builder(getActivity());
        macPortalBuilder.id(1014);
        macPortalBuilder.title(R.string.add_new_macportal);
        macPortalBuilder.description("");
        macPortalBuilder.hasNext(true);
        list.add(macPortalBuilder.build());

        int idx2 = selectedIndex;
        // With a valid index, action 2 shows that provider's name. Otherwise action 2 keeps its
        // earlier description and only action 1 is disabled.
        if (idx2 >= 0 && idx2 < services.size()) {
            pa.setDescription(services.get(selectedIndex).getServiceName());
            findActionById(1).setEnabled(true);
        } else {
            findActionById(1).setEnabled(false);
        }
        notifyActionChanged(findActionPositionById(1));
    }

    @Override
    public final void onCreateActions(List<GuidedAction> list, Bundle savedInstanceState) {
        String appHeader = "";
        int vod = getArguments().getInt("vod");

        // Kinds 1, 2 and 3 map to the catchup, series and movies titles; any other value leaves
        // the launch title empty.
        if (vod == 1) {
            appHeader = getString(R.string.vod_wiz_catchup);
        } else {
            if (vod != 2) {
                if (vod == 3) {
                    appHeader = getString(R.string.vod_wiz_movies);
                }
            } else {
                appHeader = getString(R.string.vod_wiz_series);
            }
        }

        GuidedAction.Builder appHeaderBuilder = new GuidedAction.Builder(getActivity());
        appHeaderBuilder.id(1L);
        appHeaderBuilder.title(appHeader);
        appHeaderBuilder.hasNext(true);
        GuidedAction appHeaderAction = appHeaderBuilder.build();
        // Starts disabled; onResume enables it once selectedIndex is valid.
        appHeaderAction.setEnabled(false);
        list.add(appHeaderAction);
        ArrayList<GuidedAction> broadcasters = new ArrayList<>();
        GuidedAction.Builder broadcasterBuilder = new GuidedAction.Builder(getActivity());
        broadcasterBuilder.id(2);
        broadcasterBuilder.title(R.string.provider);
        broadcasterBuilder.editTitle("");
        String selProvName = "";
        if (!TextUtils.isEmpty(selectedProviderName)) {
            selProvName = selectedProviderName;
        } else {
            selProvName = getActivity().getString(R.string.select_provider);
        }
        broadcasterBuilder.description(selProvName);
        // Left empty here; onResume fills it each time the step resumes.
        broadcasterBuilder.subActions(broadcasters);
        list.add(broadcasterBuilder.build());
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String selectedProvider;
        String wizTitle;
        String wizSubTitle = "";
        // Both onResume and the preselection below read services loaded through this loader.
        VodProviderStepFragment.serviceStore = new IptvServiceLoader(getActivity());
        VodProviderStepFragment.services = VodProviderStepFragment.serviceStore.loadServices();
        // The saved VOD index wins. If it is -1, the general selected-service index is tried and
        // adopted when the service there has type 1002 or 1004; otherwise nothing is preselected.
        int lastIdx2 = PrefsHelper.getSelectedVodIndex(getActivity());
        if (lastIdx2 == -1) {
            int lastIdx3 = PrefsHelper.getSelectedServiceIndex(getActivity());
            if (lastIdx3 != -1) {
                if (lastIdx3 > -1 && VodProviderStepFragment.services.get(lastIdx3) != null && VodProviderStepFragment.services.get(lastIdx3).getServiceType() == 1002
                        || VodProviderStepFragment.services.get(lastIdx3).getServiceType() == 1004) {
                    lastIdx2 = lastIdx3;
                } else {
                    lastIdx2 = -1;
                }
            }
        }

        int serviceType = -1;
        selectedProvider = getString(R.string.select_provider);

        // Any exception reading the service is logged; serviceType then stays -1 and the prompt
        // text is kept.
        if (lastIdx2 > -1) {
            try {
                serviceType = VodProviderStepFragment.services.get(lastIdx2).getServiceType();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String vodServerName = "";
            try {
                vodServerName = VodProviderStepFragment.services.get(lastIdx2).getServiceName();
                VodProviderStepFragment.selectedProviderName = vodServerName;
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            if (serviceType == 1002) {
                VodProviderStepFragment.services.get(lastIdx2).getXcServerUrl();
                VodProviderStepFragment.services.get(lastIdx2).getXcUsername();
                try {
                    // The name fills the first placeholder of selected_provider, and the second
                    // gets an empty string.
                    selectedProvider = getString(R.string.selected_provider, new Object[]{vodServerName, ""});
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                // This is the index onResume checks before enabling action 1.
                VodProviderStepFragment.selectedIndex = lastIdx2;
            } else if (serviceType == 1004) {
                VodProviderStepFragment.services.get(lastIdx2).getMacPortalUrl();
                VodProviderStepFragment.services.get(lastIdx2).getMacAddress();
                try {
                    selectedProvider = getString(R.string.selected_provider, new Object[]{vodServerName, ""});
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                VodProviderStepFragment.selectedIndex = lastIdx2;
            } else {
                // Other types keep the prompt and leave selectedIndex as it was, although
                // selectedProviderName has already been set above.
                selectedProvider = getString(R.string.select_provider);
            }
        }

        int vod = getArguments().getInt("vod");

        // The same kind mapping as in onCreateActions, used here for the breadcrumb.
        if (vod == 1) {
            wizSubTitle = getString(R.string.vod_wiz_catchup);
        } else {
            if (vod != 2) {
                if (vod == 3) {
                    wizSubTitle = getString(R.string.vod_wiz_movies);
                }
            } else {
                wizSubTitle = getString(R.string.vod_wiz_series);
            }
        }
        wizTitle = getString(R.string.vod_wiz_breadcrum);

        // Guidance takes title, description, breadcrumb and icon, so the provider text becomes the
        // description and the kind name the breadcrumb.
        return new GuidanceStylist.Guidance(wizTitle, selectedProvider, wizSubTitle, null);
    }
}
