/*
 * Posted to the UI thread by MovieListLoader after MovieActivity.movieList has been filled. It
 * removes the loading fragment and replaces the content view with a new VodBrowseFragment,
 * ignoring any exception.
 */
package com.solrorio.tuner.vod.movies;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.vod.browse.VodBrowseFragment;

public final class ShowMovieListRunnable implements Runnable {
    public final MovieListLoader listLoader;

    @Override
    public final void run() {
        try {
            MovieActivity activity = this.listLoader.activity;
            // The spinner was added through the platform manager, so it is removed there. The
            // browse fragment goes through the support manager.
            activity.getFragmentManager().beginTransaction().remove(activity.loadingFragment).commit();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            VodBrowseFragment vodBrowseFragment = new VodBrowseFragment();
            transaction.replace(16908290, vodBrowseFragment, (String)null);
            transaction.commit();
        } catch (Exception e) {
        }

    }

    public ShowMovieListRunnable(MovieListLoader listLoader) {
        this.listLoader = listLoader;
    }
}
