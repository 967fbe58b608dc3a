package com.solrorio.tuner.vod.catchup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.z0_2;
import androidx.leanback.widget.d3_2;
import androidx.leanback.widget.e;
import androidx.leanback.widget.e2_2;
import androidx.leanback.widget.h2_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.m1_2;
import androidx.leanback.widget.z1_2;

import app.catchup.EpgLoadTask;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.tv.cards.LivingRoomBackgroundPresenter;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Grid for one catch-up Movie. The movie and the connection details come from the launching
 * activity's intent.
 */
public class VerticalGridFragment extends z0_2 {
    public e adapter;
    /**
     * Stays 0 unless a non-zero timeout preference replaces it. Because it is static, every
     * instance sees the last value read.
     */
    public static Long timeoutMillis = TimeUnit.MINUTES.toMillis(0);
    public static ErrorFragment settings;
    public String userName;
    public String macAddress;
    public String token;
    private HashMap<String, String> config =  new HashMap<>();
    public Movie movie;
    public MoviePlaylist movieList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any missing extra leaves its field null.
        movie  = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        movieList = new MoviePlaylist();
        String host = getActivity().getIntent().getStringExtra("host");
        userName = getActivity().getIntent().getStringExtra("username");
        String passWord = getActivity().getIntent().getStringExtra("password");
        macAddress =  getActivity().getIntent().getStringExtra("macaddress");
        token = getActivity().getIntent().getStringExtra("token");

        // If reading the preference fails, the error is logged and the previous timeout is kept.
        try {
            if (PrefsHelper.getTimeoutMinutes(getActivity()) != 0) {

                // Timeout is set, update the variable:
                timeoutMillis
                        = TimeUnit.MINUTES.toMillis(PrefsHelper.getTimeoutMinutes(getActivity()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(movie != null) {
            p(movie.getTitle());

            if (savedInstanceState == null) {
                z();
            }

            d3_2 rowsFragment = new d3_2(true);
            rowsFragment.l(1);

            B(rowsFragment);

            LivingRoomBackgroundPresenter presenter = new LivingRoomBackgroundPresenter(getActivity());
            adapter = new e(presenter);
            y = adapter;
            if (A != null) {
                z.c(A, adapter);

                if (E != -1) {
                    A.c.setSelectedPosition(E);
                }

            }

            z();
            // EpgLoadTask is posted 500 ms later on this thread's looper, after the adapter has
            // been set up above.
            new Handler().postDelayed(new EpgLoadTask(this), 500);


            C = new ItemClickListener();
            if (z != null) {
                z.h = (l1_2) C;
            }

            B = new SelectionListener();
        } else {
            // Without a "Movie" extra there is nothing to list, so CatchUpActivity is opened
            // instead.
            startActivity(new Intent(getActivity(), CatchUpActivity.class));
        }

    }


    /**
     * Opens CatchupPlaybackActivity for a clicked Movie and passes movieList along with it. Clicks
     * on any other item type are ignored.
     */
    public final class ItemClickListener implements l1_2 {
        @Override
        public final void a(z1_2.a_2 itemViewHolder, Object o, h2_2.b_2 rowViewHolder, e2_2 row) {

            if (o instanceof Movie) {
                o.toString();
                final Movie child = (Movie) o;

                final Intent playback = new Intent(getActivity(),
                        CatchupPlaybackActivity.class);
                playback.putExtra("Movie", child);
                playback.putExtra("MovieList", movieList);
                startActivity(playback);
            }
        }
    }

    public static final class SelectionListener implements m1_2 {

        @Override
        public final void a(z1_2.a_2 itemViewHolder, Object o, h2_2.b_2 rowViewHolder, Object row) {
            e2_2 currentSelectedPlaylist =  (e2_2) row;
        }
    }
}
