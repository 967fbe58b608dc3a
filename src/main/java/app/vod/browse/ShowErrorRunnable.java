package app.vod.browse;

import androidx.fragment.app.FragmentManager;

import com.solrorio.tv.R;

import playlist.ErrorFragment;

/**
 * Shows an ErrorFragment over the activity content and keeps it in the static
 * MoviesFragment.errorFragment.
 */
public final class ShowErrorRunnable implements Runnable {
    public final MoviesFragment fragment;

    public ShowErrorRunnable(MoviesFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {
        // Exceptions are swallowed. If the fragment is detached, getString or getActivity fails
        // and no error is shown.
        try {
            MoviesFragment.errorFragment = new ErrorFragment();
            MoviesFragment.errorFragment.setMessage(fragment.getString(R.string.vod_provider_error2, "MACMOV02", fragment.getString(R.string.vod_wiz_movies)));
            MoviesFragment.errorFragment.useAbbrev = true;
            FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fragmentManager);
            ft.e(android.R.id.content, MoviesFragment.errorFragment, null);
            ft.h();
        } catch (Exception e) {}
    }
}
