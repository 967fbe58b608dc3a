package app.elbelix;

import android.os.Bundle;

import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;

import com.solrorio.tv.R;

import java.util.ArrayList;

public class ElbeLixFragment extends ElbeLixBaseFragment {

    @Override
    public final void C(k0_2 action) {
        int id = (int) action.a;
        // Id 4 opens catch-up settings. Ids 1 to 3 (catch-up, series, movies) go to the provider
        // step, which reads the id as "vod".
        if (id == 4) {
            CatchupSettingsFragment fm = new CatchupSettingsFragment();
            e0_2.m(requireActivity().getSupportFragmentManager(), fm);
        } else {
            VodProviderStepFragment wf = new VodProviderStepFragment();
            // This writes "vod" into this fragment's own arguments and passes them on, so the
            // arguments must be set.
            Bundle temp = getArguments();
            temp.putInt("vod", id);
            wf.setArguments(temp);
            e0_2.m(requireActivity().getSupportFragmentManager(), wf);
        }
    }

    @Override
    public final void x(ArrayList list) {
        // These ids must match the branch in C: 1 to 3 pick the VOD kind, and 4 is settings.
        k0_2.a_2 actionBuilder = new k0_2.a_2(getActivity());
        actionBuilder.b = 1;
        actionBuilder.o(R.string.vod_wiz_catchup);
        actionBuilder.g();
        list.add(actionBuilder.p());

        k0_2.a_2 seriesBuilder = new k0_2.a_2(getActivity());
        seriesBuilder.b = 2;
        seriesBuilder.c = getString(R.string.vod_wiz_series);
        seriesBuilder.g();

        list.add(seriesBuilder.p());

        k0_2.a_2 movieBuilder = new k0_2.a_2(getActivity());
        movieBuilder.b = 3;
        movieBuilder.c = getString(R.string.vod_wiz_movies);
        movieBuilder.g();
        list.add(movieBuilder.p());
        k0_2.a_2 settingsBuilder = new k0_2.a_2(getActivity());
        settingsBuilder.b = 4;
        settingsBuilder.c = getString(R.string.settings_text);
        settingsBuilder.g();
        list.add(settingsBuilder.p());
    }

    @Override
    public final j0_2.a_2 A() {
        j0_2.a_2 wizardBuilder = new j0_2.a_2(getString(R.string.vod_wiz_breadcrum), getString(R.string.vod_wiz_choose_options), getString(R.string.app_name), null);
        return wizardBuilder;
    }
}
