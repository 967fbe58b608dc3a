/*
 * Leanback error screen titled with the app name, showing a sad-cloud image and a dismiss button
 * whose click listener is picked from useAltPresenter each time the fragment starts.
 */
package app.playlist;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.ErrorSupportFragment;

import com.solrorio.tv.R;

public class ErrorFragment extends ErrorSupportFragment {
    /**
     * Read only in onStart, so it must be set before the fragment starts to pick
     * FinishClickListener over FragmentShowListener.
     */
    public boolean useAltPresenter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean bg = useAltPresenter;
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setDefaultBackground(true);

        setButtonText(getResources().getString(R.string.dismiss_error));
        setButtonClickListener(useAltPresenter
            ? new FinishClickListener(this)
            : new FragmentShowListener(this));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
