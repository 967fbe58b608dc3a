package app.elbelix;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.solrorio.tv.R;

/**
 * onProvideTheme returns ElbeLixTheme for every wizard step, and subclasses cannot override it.
 */
public abstract class ElbeLixBaseFragment extends GuidedStepSupportFragment {
    @Override
    public final int onProvideTheme() {
        return R.style.ElbeLixTheme;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
