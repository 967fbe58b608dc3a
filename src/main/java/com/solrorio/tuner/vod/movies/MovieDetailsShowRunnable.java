/*
 * Shows a details fragment once the movie info and related list are ready. The activity's movie is
 * stored back in its intent, and the info, resolved video URL and related movies go into a Bundle
 * set as the fragment's arguments. The fragment then replaces the content root, and only after
 * that is the progress fragment removed. The two transactions are guarded separately, so a failure
 * in one does not stop the other.
 */
package com.solrorio.tuner.vod.movies;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.DetailsSupportFragment;

import app.vod.browse.MovieDetailsFragment;

import com.solrorio.tuner.model.VodInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MovieDetailsShowRunnable implements Runnable {

    public final MovieDetailsActivity activity;
    public final VodInfo info;
    public final List relatedMovies;
    public final DetailsSupportFragment fragment;

    public MovieDetailsShowRunnable(MovieDetailsActivity activity, VodInfo info, ArrayList relatedMovies, MovieDetailsFragment fragment) {
        this.activity = activity;
        this.info = info;
        this.relatedMovies = relatedMovies;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        activity.getIntent().putExtra("Movie", activity.movie);
        Bundle bundle = new Bundle();
        bundle.putSerializable("movieinfo", info.getInfo());
        bundle.putString("videourl", activity.resolvedVodId);
        // The cast needs the stored list to be Serializable, which holds for the ArrayList the
        // constructor takes.
        bundle.putSerializable("relatedmovies", (Serializable) this.relatedMovies);
        fragment.setArguments(bundle);

        try {
            FragmentManager _fm = activity.getSupportFragmentManager();
            FragmentTransaction p_ = _fm.beginTransaction();
            p_.replace(android.R.id.content, fragment, null);
            p_.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activity.getFragmentManager().beginTransaction().remove(activity.progressFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
