package app.elbelix;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.vod.VodControllerActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import app.iptv.IptvServiceLoader;
import app.playlist.PlaylistSetupFragment;
import app.playlist.PlaylistSetupFragment3;
import app.playlist.PrefsHelper;
import app.prefs.AppPreferences;
import app.text.Strings;

/**
 * Picks a provider for the chosen VOD kind and launches VodControllerActivity.
 */
public class VodProviderStepFragment extends ElbeLixBaseFragment {
    /**
     * These fields are static, so the provider list and the choice are shared across instances.
     */
    public static IptvServiceLoader serviceStore;
    public static int selectedIndex;
    public static ArrayList<IptvService> services;
    public static String selectedProviderName;

    static {
        VodProviderStepFragment.services = new ArrayList<>();
        // -1 means no provider has been chosen.
        VodProviderStepFragment.selectedIndex = -1;
        VodProviderStepFragment.selectedProviderName = "";
    }

    @Override
    public final void C(k0_2 action) {
        // Action 1 is the launch entry. onResume and H enable it only after a valid provider
        // choice.
        if (1L == action.a) {
            int inId = getArguments().getInt("vod");

            FragmentActivity activity = getActivity();
            int selectedIndex = VodProviderStepFragment.selectedIndex;

            try {
                AppPreferences.PrefsEditor editor = (AppPreferences.PrefsEditor) PrefsHelper.getPreferences(activity).edit();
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
    public final boolean H(k0_2 action) {
        e0_2 submenuFragment;
        if (action.d()) {
            // Provider sub-actions use ids starting at 1022.
            int selIdx = (int) action.a - 1022;
            // For example, id 1024 selects services index 2.
            selectedIndex = selIdx;

            // A valid pick shows the service name on action 2 and enables launch.
            if (selIdx != -1) {
                k0_2 a3 = p(2L);
                a3.d = services.get(selIdx).getServiceName();
                w(q(2L));
                p(1L).h(true);
                w(q(1L));
            }
            return true;
        }

        int sc = (int) action.a;
        // 1012 opens XC setup and 1014 opens MAC portal setup, both with -2L. Any other id returns
        // false.
        if (sc == 1012) {
            PlaylistSetupFragment3 subMenuFragment1 = PlaylistSetupFragment3.newInstance(-2L);
            submenuFragment = subMenuFragment1;
        } else {
            if (sc != 1014) {
                return false;
            }
            submenuFragment = PlaylistSetupFragment.newInstance(-2L);
        }

        e0_2.m(this.requireActivity().getSupportFragmentManager(), submenuFragment);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The provider sub-list is rebuilt from serviceStore on every resume. serviceStore must
        // already be set by A().
        k0_2 pa = this.p(2);
        List<k0_2> list = pa.o;
        list.clear();
        services = serviceStore.loadServices();
        if (services.size() > 0) {

            for (int idx = 0; idx < services.size(); ++idx) {
                services.get(idx).getServiceType();
                // Only types 1002 (XC: server URL and username) and 1004 (MAC portal: URL and MAC
                // address) get a row. Skipped services still take up an index.
                if (services.get(idx).getServiceType() == 1002) {
                    String serverUrl = services.get(idx).getXcServerUrl();
                    if (!services.get(idx).isHidden()) {
                    } else {
                        // A hidden service shows a masked URL, but the second line is still shown.
                        serverUrl = "***************";
                    }
                    k0_2.a_2 xcServiceBuilder = new k0_2.a_2(getActivity());
                    // The id is the services index plus 1022, and H subtracts 1022 to recover the
                    // index.
                    xcServiceBuilder.b = idx + 1022;
                    xcServiceBuilder.c = services.get(idx).getServiceName();
                    String userOrPassword = services.get(idx).getXcUsername();
                    xcServiceBuilder.e = Strings.newBuilder(serverUrl, "\n").append(userOrPassword).toString();
                    xcServiceBuilder.b(1);
                    list.add(xcServiceBuilder.p());
                } else if (services.get(idx).getServiceType() == 1004) {
                    String partalUrl;
                    k0_2.a_2 macDeviceBuilder;
                    String nickName;
                    partalUrl = services.get(idx).getMacPortalUrl();
                    if (!services.get(idx).isHidden()) {
                    } else {
                        partalUrl = "***************";
                    }
                    macDeviceBuilder = new k0_2.a_2(getActivity());
                    macDeviceBuilder.b = (long) (idx + 1022);
                    macDeviceBuilder.c = services.get(idx).getServiceName();
                    nickName = services.get(idx).getMacAddress();
                    macDeviceBuilder.e = Strings.newBuilder(partalUrl, "\n").append(nickName).toString();
                    macDeviceBuilder.b(1);
                    list.add(macDeviceBuilder.p());
                }
            }
        }
        // The add entries follow the providers. Their ids, 1012 and 1014, stay below 1022 so they
        // never clash with a provider id.
        k0_2.a_2 addXcBuilder = new k0_2.a_2(getActivity());
        addXcBuilder.b = 1012;
        addXcBuilder.o(R.string.add_new_xc);
        addXcBuilder.e = "";
        addXcBuilder.g();
        list.add(addXcBuilder.p());
        k0_2.a_2 macPortalBuilder = new k0_2.a_2(getActivity());
        macPortalBuilder.b = 1014;
        macPortalBuilder.o(R.string.add_new_macportal);
        macPortalBuilder.e = "";
        macPortalBuilder.g();
        list.add(macPortalBuilder.p());

        int idx2 = selectedIndex;
        // A stale or out-of-range index leaves launch disabled.
        if (idx2 >= 0 && idx2 < services.size()) {
            pa.d = services.get(selectedIndex).getServiceName();
            p(1).h(true);
        } else {
            p(1).h(false);
        }
        w(q(1));
    }

    @Override
    public final void x(ArrayList list) {
        String appHeader = "";
        int vod = getArguments().getInt("vod");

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

        k0_2.a_2 appHeaderBuilder = new k0_2.a_2(getActivity());
        appHeaderBuilder.b = 1L;
        appHeaderBuilder.c = appHeader;
        appHeaderBuilder.g();
        k0_2 appHeaderAction = appHeaderBuilder.p();
        // Launch starts disabled until a provider is chosen.
        appHeaderAction.h(false);
        list.add(appHeaderAction);
        // The provider sub-list starts empty, and onResume fills action 2's list.
        ArrayList<k0_2> broadcasters = new ArrayList<>();
        k0_2.a_2 broadcasterBuilder = new k0_2.a_2(getActivity());
        broadcasterBuilder.b = 2;
        broadcasterBuilder.o(R.string.provider);
        broadcasterBuilder.d = "";
        String selProvName = "";
        // A stored provider name takes the place of the select prompt.
        if (!TextUtils.isEmpty(selectedProviderName)) {
            selProvName = selectedProviderName;
        } else {
            selProvName = getActivity().getString(R.string.select_provider);
        }
        broadcasterBuilder.e = selProvName;
        broadcasterBuilder.n = broadcasters;
        list.add(broadcasterBuilder.p());
    }

    @Override
    public final j0_2.a_2 A() {
        String selectedProvider;
        String wizTitle;
        String wizSubTitle = "";
        VodProviderStepFragment.serviceStore = new IptvServiceLoader(getActivity());
        VodProviderStepFragment.services = VodProviderStepFragment.serviceStore.loadServices();
        // With no saved VOD index, this falls back to the general selected service index, but only
        // for type 1002 or 1004.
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

        // Each lookup is guarded on its own. A failed type lookup leaves serviceType at -1, the
        // prompt unchanged and selectedIndex untouched.
        if (lastIdx2 > -1) {
            try {
                serviceType = VodProviderStepFragment.services.get(lastIdx2).getServiceType();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String vodServerName = "";
            try {
                vodServerName = VodProviderStepFragment.services.get(lastIdx2).getServiceName();
                // selectedProviderName is set even when the type turns out unsupported.
                VodProviderStepFragment.selectedProviderName = vodServerName;
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            if (serviceType == 1002) {
                VodProviderStepFragment.services.get(lastIdx2).getXcServerUrl();
                VodProviderStepFragment.services.get(lastIdx2).getXcUsername();
                try {
                    selectedProvider = getString(R.string.selected_provider, new Object[]{vodServerName, ""});
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                // selectedIndex is restored only for types 1002 and 1004.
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
                selectedProvider = getString(R.string.select_provider);
            }
        }

        // Any "vod" value other than 1 to 3 leaves the subtitle blank.
        int vod = getArguments().getInt("vod");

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

        return new j0_2.a_2(wizTitle, selectedProvider, wizSubTitle, null);
    }
}
