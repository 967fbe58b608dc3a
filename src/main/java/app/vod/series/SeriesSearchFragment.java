/*
 * Leanback search screen over SeriesSearchActivity.searchResults that serves as its own result
 * provider through rowsAdapter. Each text change cancels any pending searchRunnable and schedules
 * it again after 1000 ms, while a submit schedules it with no delay. The runnable starts a
 * SearchTask on the thread pool, which replaces the adapter's content with one result row.
 * Clicking a result opens the details activity with the Movie and the portal extras taken from the
 * hosting activity's intent.
 */
package app.vod.series;

import android.app.Activity;
import androidx.leanback.widget.ArrayObjectAdapter;
import android.content.ActivityNotFoundException;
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

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tuner.vod.series.SeriesSearchActivity;
import app.wellafen.TvDeviceUtils;

import java.util.ArrayList;

public final class SeriesSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Points to the activity's static search list; SearchTask iterates it on a background thread.
     */
    public ArrayList<Movie> items = null;
    public ArrayObjectAdapter rowsAdapter;
    /**
     * Holds the last non-empty query other than "nil"; each SearchTask copies it when it is
     * created.
     */
    public String query;

    @Override
    public final boolean onQueryTextChange(String newQuery) {
        String.format("Search Query Text Change %s", newQuery);
        // Empty text and the literal "nil" only cancel the pending search, so the previous results
        // stay visible.
        searchHandler.removeCallbacks(searchRunnable);

        if (!TextUtils.isEmpty(newQuery) && !newQuery.equals("nil")) {
            query = newQuery;
            // This is a debounce: typing "a", "ab", "abc" within a second runs a single search,
            // for "abc".
            searchHandler.postDelayed(searchRunnable, 1000);
        }
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String newQuery) {
        String.format("Search Query Text Submit %s", newQuery);
        searchHandler.removeCallbacks(searchRunnable);

        if (!TextUtils.isEmpty(newQuery) && !newQuery.equals("nil")) {
            query = newQuery;
            // Even with a delay of 0 the search is posted, so it runs after this callback returns.
            searchHandler.postDelayed(searchRunnable, 0);
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = SeriesSearchActivity.searchResults;
        if (getArguments() != null) {
            items = SeriesSearchActivity.searchResults;
        }
        items.size();
        // ListRowPresenter matches the ListRow objects that SearchTask adds.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // register this fragment as the search result provider
        setSearchResultProvider(this);
        ResultClickListener clickListener = new ResultClickListener();
        setOnItemViewClickedListener(clickListener);
        // Voice input is wired only on devices that TvDeviceUtils does not report as TV. Request
        // code 16 must match the check in onActivityResult, and a missing recognizer is silently
        // ignored.
        if (!TvDeviceUtils.isTvDevice(getActivity())) {
            SpeechRecognitionCallback speechCallback = new SpeechRecognitionCallback() {
                @Override
                public final void recognizeSpeech() {
                    try {
                        SeriesSearchFragment.this.startActivityForResult(SeriesSearchFragment.this.getRecognizerIntent(), 16);
                    } catch (ActivityNotFoundException e) {
                        // no speech recognition activity available
                    }
                }
            };
            setSpeechRecognitionCallback(speechCallback);
        }
    }

    @Override
    public final ArrayObjectAdapter getResultsAdapter() {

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
        // On RESULT_OK the recognized speech is applied with setSearchQuery, and the true argument
        // also submits it, which leads to onQueryTextSubmit.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                setSearchQuery(data, true);
            } else if (resultCode == 2) {
                new StringBuilder().append(requestCode).toString();

            }
        }
    }

    /**
     * Movie clicks open SeriesDetailsActivity; any other item is cast to String and shown as a
     * toast.
     */
    public final class ResultClickListener implements OnItemViewClickedListener {
        ResultClickListener() {
        }

        @Override
        public final void onItemClicked(Presenter.ViewHolder viewHolder,
                Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                Intent intent = new Intent(getActivity(), SeriesDetailsActivity.class);
                intent.putExtra("Movie", movie);
                // The credentials are forwarded unchanged from the hosting activity's intent; any
                // missing key comes through as null.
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
                Toast.makeText(getActivity(), (String) item, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created when the fragment is constructed and bound to that thread's looper. Both text
     * callbacks post to it.
     */
    public final Handler searchHandler = new Handler();

    /**
     * Each run starts a new SearchTask on AsyncTask's thread pool rather than the serial executor.
     */
    public final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            new SearchTask(SeriesSearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[0]);
        }
    };
}
