package app.playlist;

import app.playlist.GenreSetupFragment2.GenreDetailFragment;

/**
 * Runs the fragment's manager call on whatever thread executes it.
 */
public final class PopBackStackTask implements Runnable {
    public final GenreDetailFragment fragment;

    public PopBackStackTask(GenreDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // requireActivity throws here if the fragment is detached.
        fragment.requireActivity().getSupportFragmentManager().popBackStack();
    }
}
