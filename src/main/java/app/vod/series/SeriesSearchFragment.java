package app.vod.series;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.v0_2;
import androidx.leanback.app.x0_2;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.e2_2;
import androidx.leanback.widget.h2_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.u2_2;
import androidx.leanback.widget.z1_2;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tuner.vod.series.SeriesSearchActivity;
import app.wellafen.TvDeviceUtils;

import java.util.ArrayList;

/**
 * Searches only the series already held in SeriesSearchActivity.searchResults. Filtering runs
 * locally in SearchTask and sends no query anywhere.
 */
public final class SeriesSearchFragment extends x0_2 implements x0_2.j_2 {
    public static final int DEFAULT_INDEX = 0;
    public ArrayList<Movie> items = null;
    public androidx.leanback.widget.e rowsAdapter;
    public String query;

    @Override
    public final void a(String newQuery) {
        String.format("Search Query Text Change %s", newQuery);
        // Each keystroke cancels the pending search, so only the text left after 1000 ms without
        // changes is searched.
        searchHandler.removeCallbacks(searchRunnable);

        // Empty text and the literal "nil" never start a search, but they still cancel a pending
        // one.
        if (!TextUtils.isEmpty(newQuery) && !newQuery.equals("nil")) {
            query = newQuery;
            searchHandler.postDelayed(searchRunnable, 1000);
        }
    }

    @Override
    public final void b(String newQuery) {
        String.format("Search Query Text Submit %s", newQuery);
        // Submit replaces any pending typed search and runs at once with a 0 ms delay.
        searchHandler.removeCallbacks(searchRunnable);

        if (!TextUtils.isEmpty(newQuery) && !newQuery.equals("nil")) {
            query = newQuery;
            searchHandler.postDelayed(searchRunnable, 0);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = SeriesSearchActivity.searchResults;
        if (getArguments() != null) {
            items = SeriesSearchActivity.searchResults;
        }
        // items comes from a static list that must be filled before this fragment is created. A
        // null list throws NullPointerException here.
        items.size();
        rowsAdapter = new androidx.leanback.widget.e(new d1_2());
        // register this fragment as the search result provider
        if (h != this) {
            h = this;
            Handler providerHandler = b;
            Runnable providerRunnable = d;
            providerHandler.removeCallbacks(providerRunnable);
            providerHandler.post(providerRunnable);
        }
        ResultClickListener clickListener = new ResultClickListener();
        if (clickListener != j) {
            j = clickListener;
            v0_2 rowsFragment = f;
            if (rowsFragment != null) {
                rowsFragment.q(clickListener);
            }
        }
        // On non-TV devices, speech input is started as an activity for result with request code
        // 16, which onActivityResult handles.
        if (!TvDeviceUtils.isTvDevice(getActivity())) {
            u2_2 speechCallback = l = new u2_2() {
                @Override
                public final void a() {
                    try {
                        // If no activity handles the speech intent, the exception is swallowed and
                        // the tap does nothing.
                        SeriesSearchFragment.this.startActivityForResult(SeriesSearchFragment.this.f(), 16);
                    } catch (ActivityNotFoundException e) {
                        // no speech recognition activity available
                    }
                }
            };
            SearchBar searchBar = g;
            if (searchBar != null) {
                searchBar.setSpeechRecognitionCallback(speechCallback);
            }
            if (p != null) {
                g.setSpeechRecognizer(null);
                p.destroy();
                p = null;
            }
        }
    }

    @Override
    public final androidx.leanback.widget.e c() {

        return rowsAdapter;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult requestCode=").append(requestCode)
                .append(" resultCode=")
                .append(resultCode)
                .append(" data=")
                .append(data)
                .toString();
        // Only request code 16 with RESULT_OK passes its data on. Other result codes are ignored.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                g(data);
            } else if (resultCode == 2) {
                new StringBuilder().append(requestCode).toString();

            }
        }
    }

    /**
     * Opens details for a Movie. The details activity receives the same host, login and MAC extras
     * that this search activity was started with.
     */
    public final class ResultClickListener implements l1_2 {
        ResultClickListener() {
        }

        @Override
        public final void a(z1_2.a_2 viewHolder,
                Object item, h2_2.b_2 rowViewHolder, e2_2 row) {
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                Intent intent = new Intent(getActivity(), SeriesDetailsActivity.class);
                intent.putExtra("Movie", movie);
                // A missing extra comes back as null and is forwarded as null.
                String host = getActivity().getIntent().getStringExtra("host");
                String username = getActivity().getIntent().getStringExtra("username");
                String password = getActivity().getIntent().getStringExtra("password");
                String macaddress = getActivity().getIntent().getStringExtra("macaddress");
                String macdeviceid = getActivity().getIntent().getStringExtra("macdeviceid");
                String macserialno = getActivity().getIntent().getStringExtra("macserialno");
                String token = getActivity().getIntent().getStringExtra("token");
                intent.putExtra("host", host);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("macaddress", macaddress);
                intent.putExtra("macdeviceid", macdeviceid);
                intent.putExtra("macserialno", macserialno);
                intent.putExtra("token", token);
                getActivity().startActivity(intent);
            } else {
                // Any item that is not a Movie is cast to String for a toast. Any other type
                // throws ClassCastException.
                Toast.makeText(getActivity(), (String) item, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final Handler searchHandler = new Handler();

    /**
     * Each run starts a new SearchTask on the thread pool. The task copies query when it is
     * constructed.
     */
    public final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            new SearchTask(SeriesSearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[0]);
        }
    };
}
