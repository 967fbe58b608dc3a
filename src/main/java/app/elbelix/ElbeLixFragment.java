/*
 * The first wizard step. It lists catchup, series and movies entries with ids 1 to 3 and a
 * settings entry with id 4. Picking 4 pushes CatchupSettingsFragment. Any other id pushes
 * VodProviderStepFragment and passes the clicked id as the "vod" argument, which that step reads
 * in onCreateActions and onCreateGuidance.
 */
package app.elbelix;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tv.R;

import java.util.List;

public class ElbeLixFragment extends ElbeLixBaseFragment {

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        // The long id is narrowed to int; only 1 to 4 are created here.
        int id = (int) action.getId();
        if (id == 4) {
            CatchupSettingsFragment fm = new CatchupSettingsFragment();
            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), fm);
        } else {
            VodProviderStepFragment wf = new VodProviderStepFragment();
            // The arguments Bundle this fragment was created with is written to and then set on
            // the next step. This fragment must therefore have arguments, or putInt is called on
            // null.
            Bundle temp = getArguments();
            temp.putInt("vod", id);
            wf.setArguments(temp);
            GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), wf);
        }
    }

    @Override
    public final void onCreateActions(List<GuidedAction> list, Bundle savedInstanceState) {
        // These ids must match the branch in onGuidedActionClicked: 1 to 3 pick the VOD kind, and 4 is settings.
        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity());
        actionBuilder.id(1);
        actionBuilder.title(R.string.vod_wiz_catchup);
        actionBuilder.hasNext(true);
        list.add(actionBuilder.build());

        GuidedAction.Builder seriesBuilder = new GuidedAction.Builder(getActivity());
        seriesBuilder.id(2);
        seriesBuilder.title(getString(R.string.vod_wiz_series));
        seriesBuilder.hasNext(true);

        list.add(seriesBuilder.build());

        GuidedAction.Builder movieBuilder = new GuidedAction.Builder(getActivity());
        movieBuilder.id(3);
        movieBuilder.title(getString(R.string.vod_wiz_movies));
        movieBuilder.hasNext(true);
        list.add(movieBuilder.build());
        GuidedAction.Builder settingsBuilder = new GuidedAction.Builder(getActivity());
        settingsBuilder.id(4);
        settingsBuilder.title(getString(R.string.settings_text));
        settingsBuilder.hasNext(true);
        list.add(settingsBuilder.build());
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The breadcrumb string is the title, the choose-options text is the description, and the
        // app name fills the breadcrumb slot.
        GuidanceStylist.Guidance wizardBuilder = new GuidanceStylist.Guidance(getString(R.string.vod_wiz_breadcrum), getString(R.string.vod_wiz_choose_options), getString(R.string.app_name), null);
        return wizardBuilder;
    }
}
