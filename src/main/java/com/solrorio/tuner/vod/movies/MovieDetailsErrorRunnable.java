/*
 * Runs on the UI thread to swap the movie details screen for an error view. It first drops the
 * activity's progress fragment, then replaces the content root with an ErrorFragment carrying a
 * fixed code and text. Each step has its own try block, so a failed removal still lets the error
 * view appear.
 */
package com.solrorio.tuner.vod.movies;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class MovieDetailsErrorRunnable implements Runnable {

    public final MovieDetailsActivity activity;

    public MovieDetailsErrorRunnable(MovieDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            activity.getFragmentManager().beginTransaction().remove(activity.progressFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            new ErrorFragment();
            ErrorFragment errorFragment = new ErrorFragment();
            errorFragment.setMessage(activity.getString(R.string.vod_error, "MACSER15", "Authorization failed"));
            errorFragment.useAltPresenter = true;
            FragmentManager _fm = activity.getSupportFragmentManager();
            FragmentTransaction p_ = _fm.beginTransaction();
            // Replacing android.R.id.content swaps out whatever that container held in the same
            // commit.
            p_.replace(android.R.id.content, errorFragment, null);
            p_.commit();
        } catch (Exception ex) {
        }
    }
}
