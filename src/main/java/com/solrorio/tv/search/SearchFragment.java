/*
 * Leanback search screen that looks up channels as the user types and shows the matches as a
 * single row of image cards. Each query change or submit cancels any task in searchTask and starts
 * a SearchTask. That task calls the data source chosen in onCreate off the main thread, then
 * replaces the contents of rowsAdapter with one row on the main thread. resultPresenter draws each
 * result as a card, and itemClickListener tunes the activity to the clicked result's channel.
 * onCreate must run before the view and query callbacks, since they read activity and dataSource.
 */
package com.solrorio.tv.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.z;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;

import app.tv.ChannelImageCallback;
import app.tv.MainImageView;
import app.wellafen.TvDeviceUtils;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import app.image.ImageLoader;

import java.lang.reflect.Field;
import java.util.List;

public final class SearchFragment extends androidx.leanback.app.SearchFragment {
    public MainActivity activity;
    public int cardHeight;
    public int cardWidth;
    public SearchDataSource dataSource;
    public SearchTask searchTask;

    /**
     * Runs one search for a fixed query; the fragment keeps the newest task in searchTask so that
     * the next query can cancel it.
     */
    public final class SearchTask extends AsyncTask<Void, Void, List> {
        public final String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        public List doInBackground(Void[] params) {
            // Runs on a background thread; the arguments fill the max and type parameters of
            // search, asking for at most 35 results with type 1.
            return SearchFragment.this.dataSource.search(35, 1, this.query);
        }

        /**
         * AsyncTask calls this on the main thread only when the task was not cancelled, so a
         * cancelled task never touches the rows.
         */
        @Override
        public void onPostExecute(List result) {
            super.onPostExecute(result);
            // Old rows are removed first, so the screen ends with exactly one row: either the
            // results or a no-result header.
            SearchFragment.this.rowsAdapter.clear();
            ArrayObjectAdapter resultsAdapter = SearchFragment.this.rowsAdapter;
            Presenter resultPresenter = SearchFragment.this.resultPresenter;
            // A null list is treated like an empty one; the no-result row pairs its header with an
            // adapter that holds no items.
            if (result == null || result.size() == 0) {
                HeaderItem header = new HeaderItem(0, SearchFragment.this.activity.getString(R.string.search_result_no_result));
                ArrayObjectAdapter adapter = new ArrayObjectAdapter(resultPresenter);
                resultsAdapter.add(new ListRow(header, adapter));
            } else {
                HeaderItem header2 = new HeaderItem(0, SearchFragment.this.activity.getString(R.string.search_result_title));
                ArrayObjectAdapter adapter2 = new ArrayObjectAdapter(resultPresenter);
                // Every element must be a LocalSearchProvider.SearchResultItem, because both the
                // presenter and the click listener cast items to that type.
                adapter2.addAll(0, result);
                resultsAdapter.add(new ListRow(header2, adapter2));
            }
            // Cleared once the results are shown, so the next query finds no task to cancel.
            SearchFragment.this.searchTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; any other activity makes this cast throw.
        this.activity = (MainActivity) getActivity();
        if (!TvDeviceUtils.isTvDevice(this.activity)) {
            // A callback that does nothing takes the place of the speech recognizer: the search bar
            // gets it when it exists, and any recognizer already made is destroyed.
            SearchSpeechCallback speechCallback = new SearchSpeechCallback();
            setSpeechRecognitionCallback(speechCallback);
        }
        // The result of the EPG permission check is cached.
        Context context = this.activity;
        if (z.o == null) {
            // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, only when the
            // permission is held, so the stored value is true only in that case.
            z.o = context.checkSelfPermission("com.android.providers.tv.permission.ACCESS_ALL_EPG_DATA") == 0;
        }
        // With the permission the searches go to a PlaybackController, otherwise to a
        // ChannelSearcher; both are stored in the SearchDataSource field, so each must implement
        // that interface.
        if (z.o.booleanValue()) {
            this.dataSource = new PlaybackController(this.activity);
        } else {
            this.dataSource = new ChannelSearcher(this.activity);
        }
        Resources resources = getResources();
        // Pixel sizes used to size image loads in onBindViewHolder; they match the card views,
        // which the presenter sizes from the same dimensions.
        this.cardWidth = resources.getDimensionPixelSize(R.dimen.card_image_layout_width);
        this.cardHeight = resources.getDimensionPixelSize(R.dimen.card_image_layout_height);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = super.onCreateView(layoutInflater, viewGroup, bundle);
        v.setBackgroundResource(R.color.program_guide_scrim);
        // onCreate has already run at this point, so activity is set for the badge lookup.
        Drawable badgeDrawable = this.activity.getDrawable(R.drawable.ic_live_channels_96x96);
        setBadgeDrawable(badgeDrawable);
        // Search bar queries go to queryCallbacks, which starts SearchTasks and hands back
        // rowsAdapter for display.
        setSearchResultProvider(this.queryCallbacks);
        // The rows fragment may not exist yet; the listener is kept and applied when it does.
        setOnItemViewClickedListener(this.itemClickListener);
        return v;
    }

    @Override
    public void onPause() {
        // Clears the base fragment's speech recognizer field through reflection.
        try {
            Field f = androidx.leanback.app.SearchFragment.class.getDeclaredField("mSpeechRecognizer");
            f.setAccessible(true);
            f.set(new androidx.leanback.app.SearchFragment(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears the field "g" of the parent class through reflection before resuming.
        try {
            Field f = android.app.Fragment.class.getDeclaredField("g");
            f.set(this, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
        // getView is non-null here because the view is created before the fragment resumes.
        SearchBar searchBar = (SearchBar) getView().findViewById(R.id.lb_search_bar);
        // Each resume starts from an empty query and no rows, so earlier results are not shown
        // again.
        searchBar.setSearchQuery("");
        this.rowsAdapter.clear();
    }

    public final OnItemViewClickedListener itemClickListener = new OnItemViewClickedListener() {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object itemObject, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Items come from rowsAdapter, which SearchTask fills only with search results, so
            // this cast holds for every clicked card.
            LocalSearchProvider.SearchResultItem item = (LocalSearchProvider.SearchResultItem) itemObject;
            SearchFragment.this.activity.getFragmentManager().popBackStack();
            // The back stack is popped whether or not the billing check passes; tuning happens
            // only when ensureBilling returns true, using the channel looked up by the item's
            // channel id.
            if (TvUtils.ensureBilling(SearchFragment.this.activity)) {
                SearchFragment.this.activity.tuneToChannel(SearchFragment.this.activity.channelDataManager.getChannel(item.getChannelId()));
            }
        }
    };

    public final Presenter resultPresenter = new Presenter() {
        @Override
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
            MainImageView mainImage = new MainImageView(viewGroup.getContext());
            // Cards are focusable, including in touch mode, so remote navigation can move between
            // them.
            mainImage.setFocusable(true);
            mainImage.setFocusableInTouchMode(true);
            mainImage.setMainImageAdjustViewBounds(false);
            Resources res = viewGroup.getResources();
            int width = res.getDimensionPixelSize(R.dimen.card_image_layout_width);
            int height = res.getDimensionPixelSize(R.dimen.card_image_layout_height);
            // The inner image view is fixed to the card size instead of following the picture,
            // since adjustViewBounds was turned off above.
            ViewGroup.LayoutParams lp = mainImage.imageView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            mainImage.imageView.setLayoutParams(lp);
            return new Presenter.ViewHolder(mainImage);
        }

        @Override
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            MainImageView mainImage = (MainImageView) viewHolder.view;
            LocalSearchProvider.SearchResultItem result = (LocalSearchProvider.SearchResultItem) item;
            mainImage.setTitleText(result.getTitle());
            // With no description the text falls back to the channel number and the title; for
            // example, number 7 and title News give "7 News".
            mainImage.setContentText(TextUtils.isEmpty(result.getDescription()) ? result.getChannelNumber() + " " + result.getTitle() : result.getDescription());
            if (!TextUtils.isEmpty(result.getImageUri())) {
                // The image is requested at the card's pixel size, and ChannelImageCallback
                // receives the loaded picture for this card.
                ImageLoader.loadImage(SearchFragment.this.activity, result.getImageUri(), SearchFragment.this.cardWidth, SearchFragment.this.cardHeight,
                        new ChannelImageCallback(mainImage));
            } else {
                // Results without an image URI show the same live-channels drawable that serves as
                // the search badge.
                mainImage.setMainImage(SearchFragment.this.activity.getDrawable(R.drawable.ic_live_channels_96x96));
            }
        }

        // Unbinding does nothing; a card keeps its text and image until it is bound again.
        @Override
        public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    };

    public final SearchResultProvider queryCallbacks = new SearchResultProvider() {

        @Override
        public final boolean onQueryTextChange(String query) {
            // Both callbacks behave the same: cancel the running task, then start one for the newest
            // query, so older results never appear.
            if (SearchFragment.this.searchTask != null) {
                // cancel(true) may interrupt the running search and stops its onPostExecute, so a
                // stale result cannot replace the newer query's rows.
                SearchFragment.this.searchTask.cancel(true);
            }
            SearchFragment.this.searchTask = new SearchTask(query);
            // execute runs tasks one after another on AsyncTask's serial executor, so a new search
            // starts only after an earlier doInBackground returns.
            SearchFragment.this.searchTask.execute();
            return true;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            if (SearchFragment.this.searchTask != null) {
                SearchFragment.this.searchTask.cancel(true);
            }
            SearchFragment.this.searchTask = new SearchTask(query);
            SearchFragment.this.searchTask.execute();
            return true;
        }

        @Override
        public final ObjectAdapter getResultsAdapter() {
            // Leanback displays the rows of this same adapter, which SearchTask clears and
            // refills.
            return SearchFragment.this.rowsAdapter;
        }
    };

    /**
     * Declared after the anonymous classes that use it, which works because they read it only when
     * their methods run, after construction.
     */
    public final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

}
