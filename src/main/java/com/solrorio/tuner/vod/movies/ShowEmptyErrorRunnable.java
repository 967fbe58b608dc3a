/*
 * Posted to the UI thread by MovieListLoader when no movies were collected. It removes the loading
 * fragment through the platform fragment manager, then replaces the content view with an error
 * fragment. The message carries code MACMOV02 and the localized movies label. Any exception during
 * the swap is ignored.
 */
package com.solrorio.tuner.vod.movies;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class ShowEmptyErrorRunnable implements Runnable {
    public final MovieListLoader listLoader;

    @Override
    public final void run() {
        try {
            MovieActivity activity = this.listLoader.activity;
            activity.getFragmentManager().beginTransaction().remove(activity.loadingFragment).commit();
            ErrorFragment errorFragment = new ErrorFragment();
            // The format string receives two arguments: the error code and the movies label
            // resolved from resources.
            String message = activity.getString(R.string.vod_provider_error2, new Object[]{"MACMOV02", activity.getString(R.string.vod_wiz_movies)});
            errorFragment.setMessage(message);
            errorFragment.useAltPresenter = true;
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(16908290, errorFragment, (String)null);
            transaction.commit();
        } catch (Exception e) {
        }

    }

    public ShowEmptyErrorRunnable(MovieListLoader listLoader) {
        this.listLoader = listLoader;
    }
}
