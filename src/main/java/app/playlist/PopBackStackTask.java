package app.playlist;

import app.playlist.GenreDetails.GenreDetailFragment;

/**
 * Runs the owner fragment's manager call on whatever thread executes it.
 */
public final class PopBackStackTask implements Runnable {
    public final GenreDetailFragment.Owner owner;

    public PopBackStackTask(GenreDetailFragment.Owner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // requireActivity throws here if the fragment is detached.
        owner.fragment.requireActivity().getSupportFragmentManager().P();
    }
}
