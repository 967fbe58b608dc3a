/*
 * Shows an authorization-failure screen: SeriesBrowseFragment posts this to the UI thread when the
 * portal reconnect fails, and run() swaps the activity's whole content for an ErrorFragment.
 */
package app.vod.series;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class AuthFailureRunnable implements Runnable {
    public final SeriesBrowseFragment fragment;

    public AuthFailureRunnable(SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        SeriesBrowseFragment frag = this.fragment;
        try {
            ErrorFragment fragment = new ErrorFragment();
            String errorMsg = frag.getString(R.string.vod_error, "MACSER19", "Authorization failed");
            fragment.setMessage(errorMsg);
            fragment.useAltPresenter = true;

            FragmentManager fm = frag.getActivity().getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            // Replacing android.R.id.content hides the browse screen. Any exception is swallowed
            // and nothing is shown, for example when the fragment has no activity.
            tr.replace(android.R.id.content, fragment, null);
            tr.commit();
        } catch (Exception e) {
            // ignore
        }
    }
}
