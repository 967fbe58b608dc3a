/*
 * A leanback search screen for movies that debounces typed queries and runs a MovieSearchTask on
 * the thread pool. Each text change cancels any pending search and schedules a new one one second
 * later, while a submit schedules it at once. The fragment is its own result provider, exposing
 * resultsAdapter. Clicking a Movie opens its details screen with the connection extras copied from
 * this activity's intent. On non-TV devices, voice input launches the recognizer with request code
 * 16.
 */
package app.vod.browse;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import androidx.leanback.widget.ArrayObjectAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.leanback.widget.Presenter;

import app.wellafen.TvDeviceUtils;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tuner.vod.movies.MovieSearchActivity;

import java.util.ArrayList;

public final class MovieSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {
    public static final int TAG = 0;
    /**
     * The row adapter handed to the search UI through getResultsAdapter. It is built in onCreate
     * with a ListRowPresenter, so it is null before then.
     */
    public ArrayObjectAdapter resultsAdapter;

    /**
     * The latest accepted query text. It is set only for non-empty input other than the literal
     * "nil".
     */
    public String query;
    public ArrayList<Movie> results = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * searchRunnable runs on that thread.
     */
    public final Handler handler =
            new Handler();
    /**
     * One shared runnable, so that removeCallbacks can cancel a pending search. Each run builds a
     * fresh MovieSearchTask because an AsyncTask can execute only once.
     */
    public final Runnable searchRunnable =
            new Runnable() {
                @Override
                public void run() {
                    new MovieSearchTask(MovieSearchFragment.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };

    @Override
    public boolean onQueryTextChange(String newQuery) {
        String.format("Search Query Text Change %s", newQuery);
        // Removing first keeps only the last query when typing is fast. Typing a, ab and abc
        // within a second searches only abc, one second after the last keystroke.
        handler.removeCallbacks(searchRunnable);
        // Empty text or "nil" still cancels the pending search and leaves query unchanged.
        if (!TextUtils.isEmpty(newQuery) && !newQuery.equals("nil")) {
            this.query = newQuery;
            handler.postDelayed(searchRunnable, 1000);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        String.format("Search Query Text Submit %s", query);
        handler.removeCallbacks(searchRunnable);
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            this.query = query;
            // A delay of 0 still posts, so the search starts after this callback returns rather
            // than inside it.
            handler.postDelayed(searchRunnable, 0);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        results = MovieSearchActivity.results;
        if (getArguments() != null) {
            results = MovieSearchActivity.results;
        }

        results.size();
        resultsAdapter = new ArrayObjectAdapter(
                new ListRowPresenter());
        // register this fragment as the search result provider
        setSearchResultProvider(this);
        SearchItemClickListener searchItemClickListener =
                new SearchItemClickListener();
        // A new listener instance is created on every onCreate; the results rows get it once they
        // exist.
        setOnItemViewClickedListener(searchItemClickListener);

        // Only non-TV devices install this callback, which starts the recognizer as a separate
        // activity for a result.
        if (!TvDeviceUtils.isTvDevice(getActivity())) {
            SpeechRecognitionCallback speechRecognitionCallback =
                    new SpeechRecognitionCallback() {
                        @Override
                        public void recognizeSpeech() {
                            try {
                                // If no activity can handle the recognizer intent, the exception
                                // is swallowed and the voice request does nothing.
                                startActivityForResult(getRecognizerIntent(), 16);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    };
            setSpeechRecognitionCallback(speechRecognitionCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 16 is handled. RESULT_OK passes the returned data on to setSearchQuery.
        if (requestCode == 16) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                    setSearchQuery(data, true);
                break;
            case 2:;
                Integer.toString(requestCode);
                break;
            default:;
                break;
        }
        }
    }

    @Override
    public ArrayObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    /**
     * A Movie item opens MovieDetailsActivity. Any other item is cast to String and shown as a
     * toast, so an item of another type would throw ClassCastException.
     */
    public final class SearchItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object obj, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (obj instanceof Movie) {
                Movie movie = (Movie)obj;
                Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
                intent.putExtra("Movie", movie);
                // The host, username, password, MAC address, token, device id and serial extras
                // are copied unchanged from the launching intent; a missing one is passed on as
                // null.
                String host = getActivity().getIntent().getStringExtra("host");
                String username = getActivity().getIntent().getStringExtra("username");
                String password = getActivity().getIntent().getStringExtra("password");
                String macaddress = getActivity().getIntent().getStringExtra("macaddress");
                String token = getActivity().getIntent().getStringExtra("token");
                String macdeviceid = getActivity().getIntent().getStringExtra("macdeviceid");
                String macserialno = getActivity().getIntent().getStringExtra("macserialno");

                intent.putExtra("host", host);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("macaddress", macaddress);
                intent.putExtra("macdeviceid", macdeviceid);
                intent.putExtra("macserialno", macserialno);
                intent.putExtra("token", token);
                getActivity().startActivity(intent);

            } else {
                Toast.makeText(getActivity(), (String) obj, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
