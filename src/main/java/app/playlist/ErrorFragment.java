package app.playlist;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.ErrorSupportFragment;

import com.solrorio.tv.R;

public class ErrorFragment extends ErrorSupportFragment {
    /**
     * Read in onStart to pick the dismiss handler: true uses FinishClickListener, false uses
     * FragmentShowListener. Set it before the fragment starts.
     */
    public boolean useAltPresenter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p(getResources().getString(R.string.app_name));
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean bg = useAltPresenter;
        m = getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null);
        if (j != null) {
            j.setImageDrawable(m);
            // Hidden with GONE when no drawable resolves, so it takes no space.
            j.setVisibility(m == null ? View.GONE : View.VISIBLE);
        }
        q = true;
        u();

        w();
        o = getResources().getString(R.string.dismiss_error);
        v();
        p = useAltPresenter
            ? new FinishClickListener(this)
            : new FragmentShowListener(this);
        v();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
