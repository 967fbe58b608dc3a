/*
 * Shows the authorization error for the movie info path, reaching the activity through the
 * MovieInfoResponseListener it was given. Removing the progress fragment and showing the
 * ErrorFragment share one try block. If the removal throws, the error view is not shown and the
 * exception is swallowed.
 */
package com.solrorio.tuner.vod.movies;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class MovieErrorRunnable implements Runnable
{
    public final MovieInfoResponseListener listener;

    public MovieErrorRunnable(MovieInfoResponseListener vodInfoResponseListener)
    {
        this.listener = vodInfoResponseListener;
    }

    @Override
    public final void run()
    {
        try
        {
            this.listener.activity
                    .getFragmentManager()
                    .beginTransaction()
                    .remove(this.listener.activity.progressFragment)
                    .commit();
            new ErrorFragment();
            ErrorFragment _ef = new ErrorFragment();
            // This code differs from the one in MovieDetailsErrorRunnable, so the message shows
            // which of the two paths raised it.
            _ef.setMessage(listener.activity.getString(R.string.vod_error, "MACMOV08",
                    "Authorization failed"));
            _ef.useAltPresenter = true;
            FragmentManager _fm = listener.activity.getSupportFragmentManager();
            FragmentTransaction p_ = _fm.beginTransaction();
            p_.replace(android.R.id.content, _ef, null);
            p_.commit();
        }
        catch (Exception ex)
        {
        }
    }
}
