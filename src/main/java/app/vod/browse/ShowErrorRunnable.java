/*
 * Replaces the activity's content with an ErrorFragment that shows a provider-error message.
 * CategoryLoader runs it on the UI thread when no categories come back.
 */
package app.vod.browse;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

import app.playlist.ErrorFragment;

public final class ShowErrorRunnable implements Runnable {
    public final MoviesFragment fragment;

    public ShowErrorRunnable(MoviesFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {
        try {
            // The new fragment is stored in the static MoviesFragment field, so it stays reachable
            // after the replace.
            MoviesFragment.errorFragment = new ErrorFragment();
            // The message is formatted from vod_provider_error2 with the code "MACMOV02" and the
            // vod_wiz_movies string.
            MoviesFragment.errorFragment.setMessage(fragment.getString(R.string.vod_provider_error2, "MACMOV02", fragment.getString(R.string.vod_wiz_movies)));
            MoviesFragment.errorFragment.useAltPresenter = true;
            FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(android.R.id.content, MoviesFragment.errorFragment, null);
            // Any exception is swallowed, for example a NullPointerException when getActivity
            // returns null.
            ft.commit();
        } catch (Exception e) {}
    }
}
