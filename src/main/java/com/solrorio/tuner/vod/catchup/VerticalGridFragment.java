/*
 * Shows a single-column leanback grid for the Movie passed in the launching intent, with the load
 * deferred to an EpgLoadTask that receives this fragment. It keeps the username, MAC address and
 * token extras in public fields, while host and password stay local. Clicking a Movie item opens
 * CatchupPlaybackActivity with that movie and movieList. Without a Movie extra it starts
 * CatchUpActivity instead and builds no grid. timeoutMillis is static, so every instance shares
 * the last value read from preferences.
 */
package com.solrorio.tuner.vod.catchup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import app.catchup.EpgLoadTask;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.tv.cards.LivingRoomBackgroundPresenter;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class VerticalGridFragment extends VerticalGridSupportFragment {
    /**
     * Created in onCreate only when a Movie extra is present; otherwise it stays null.
     */
    public ArrayObjectAdapter adapter;
    /**
     * Starts at 0 and is replaced only when the stored timeout is nonzero, so a later setting of 0
     * leaves the previous value in place.
     */
    public static Long timeoutMillis = TimeUnit.MINUTES.toMillis(0);
    public static ErrorFragment settings;
    /**
     * These fields come from intent extras and are null when the matching extra is absent.
     */
    public String userName;
    public String macAddress;
    public String token;
    private HashMap<String, String> config =  new HashMap<>();
    public Movie movie;
    /**
     * Starts as an empty MoviePlaylist in onCreate and is attached to every playback intent.
     */
    public MoviePlaylist movieList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        movie  = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        movieList = new MoviePlaylist();
        String host = getActivity().getIntent().getStringExtra("host");
        userName = getActivity().getIntent().getStringExtra("username");
        String passWord = getActivity().getIntent().getStringExtra("password");
        macAddress =  getActivity().getIntent().getStringExtra("macaddress");
        token = getActivity().getIntent().getStringExtra("token");

        try {
            // Any exception while reading the preference is printed, and timeoutMillis keeps its
            // current value.
            if (PrefsHelper.getTimeoutMinutes(getActivity()) != 0) {

                // Timeout is set, update the variable:
                timeoutMillis
                        = TimeUnit.MINUTES.toMillis(PrefsHelper.getTimeoutMinutes(getActivity()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(movie != null) {
            setTitle(movie.getTitle());

            if (savedInstanceState == null) {
                // Leanback holds the entrance animation until startEntranceTransition is called.
                prepareEntranceTransition();
            }

            VerticalGridPresenter rowsFragment = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true);
            // A single column turns the grid into a vertical list.
            rowsFragment.setNumberOfColumns(1);

            setGridPresenter(rowsFragment);

            LivingRoomBackgroundPresenter presenter = new LivingRoomBackgroundPresenter(getActivity());
            adapter = new ArrayObjectAdapter(presenter);
            setAdapter(adapter);

            prepareEntranceTransition();
            // The Handler is bound to the calling thread's looper, so after 500 ms the task runs
            // on that thread with this fragment as its argument.
            new Handler().postDelayed(new EpgLoadTask(this), 500);


            setOnItemViewClickedListener(new ItemClickListener());

            setOnItemViewSelectedListener(new SelectionListener());
        } else {
            // This fragment's activity is not finished here; the catch-up screen opens on top of
            // it.
            startActivity(new Intent(getActivity(), CatchUpActivity.class));
        }

    }


    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Items that are not Movie objects are ignored.
            if (o instanceof Movie) {
                o.toString();
                final Movie child = (Movie) o;

                final Intent playback = new Intent(getActivity(),
                        CatchupPlaybackActivity.class);
                playback.putExtra("Movie", child);
                // The same movieList goes along with every clicked movie.
                playback.putExtra("MovieList", movieList);
                startActivity(playback);
            }
        }
    }

    public static final class SelectionListener implements OnItemViewSelectedListener {

        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row currentSelectedPlaylist =  (Row) row;
        }
    }
}
