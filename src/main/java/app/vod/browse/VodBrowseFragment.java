/*
 * Leanback TV screen that shows video-on-demand movies in a five-column grid, with a row of menu
 * buttons and a preview of title, description and background image. onCreate shares the movie list
 * and copies the portal session values. When the portal client looks idle, onCreate also tries to
 * reconnect and shows an error fragment if that fails. onCreateView builds the grid presenter and
 * adapter, hands them to a SetupGridFragment helper and places the helper in the content
 * container. onActivityCreated then clears the adapter and starts a MovieLoader. Selecting a movie
 * updates the preview views, and clicking one opens its details activity.
 */
package app.vod.browse;

import android.content.Intent;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import network.HttpClientFactory;
import app.json.PortalClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.tv.cards.PaddedVerticalGridPresenter;
import app.tv.cards.VodPresenter;
import app.elbelix.SetupGridFragment;
import app.elbelix.WatchedPositionStore;
import com.solrorio.tuner.vod.movies.MovieActivity;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class VodBrowseFragment extends Fragment {
    /**
     * Created in onCreateView with a VodPresenter and shared with the helper fragment.
     * onActivityCreated clears it, which relies on onCreateView having run first in the fragment
     * lifecycle.
     */
    public ArrayObjectAdapter rowsAdapter;
    /**
     * Looked up in onViewCreated; selection loads images into it, and onPause and onStop drop its
     * background drawable.
     */
    public ImageView videoBackground = null;
    public String placeholderText = "";

    /**
     * Helper fragment that hosts the grid; onCreateView gives it the presenter, adapter and
     * listeners.
     */
    public final SetupGridFragment mainFragmentHelper = new SetupGridFragment();
    public final PaddedVerticalGridPresenter gridPresenter = new PaddedVerticalGridPresenter();

    /**
     * Shared by every instance; onCreate sets it to the same list object as
     * MovieActivity.movieList.
     */
    public static ArrayList<com.solrorio.tuner.model.TunerModels.Vod> movies;

    /**
     * Created in onActivityCreated, so it is null before that callback runs.
     */
    public Handler handler;


    /**
     * Static; cleared in onViewCreated and appended to in createMenuButton, so it holds the
     * buttons of the current view.
     */
    public static final ArrayList<ImageButton> menuButtons = new ArrayList<>();
    public static ArrayList pendingItems = new ArrayList();

    /**
     * These five values are copied from the portal client at the end of onCreate.
     */
    public String sessionId;
    public String sessionToken;
    public String sessionUser;
    public String sessionExpiry;
    public String sessionRegion;
    /**
     * Built in onCreate from the HttpClientFactory singleton with the hosting activity.
     */
    public WatchedPositionStore authHelper;

    /**
     * Holds the most recent error fragment created after a failed reconnect; being static, it
     * outlives any one instance.
     */
    public static ErrorFragment errorFragment;

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an attached activity, nothing is loaded and the handler stays null.
        if(this.getActivity() == null) return;
        handler = new Handler();
        // The adapter is emptied before the MovieLoader receives this fragment and starts.
        rowsAdapter.clear();
        new MovieLoader(this).start();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VodBrowseFragment.movies = MovieActivity.movieList;
        new com.solrorio.tuner.vod.model.MoviePlaylist();
        authHelper = HttpClientFactory.getInstance().createWatchedPositionStore(getActivity());

        final PortalClient client = PortalClient.getInstance();
        // A reconnect is tried only when three things hold: a client exists,
        // getTimeSinceLastRequest is greater than 1, and its watchdog events string is null or
        // empty, both of which TextUtils.isEmpty treats as empty.
        if (client != null && client.getTimeSinceLastRequest() > 1L && TextUtils.isEmpty(client.getWatchdogEvents())) {
            // The service type read from preferences is passed to connectService together with the
            // client.
            final int serviceType = PrefsHelper.getServiceType(getActivity());
            if (!PortalClient.connectService(getActivity(), client, serviceType, null)) {
                // On a false result, the error screen is posted to run on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            VodBrowseFragment.errorFragment = new ErrorFragment();
                            // The message is filled from the vod_error string resource with a code
                            // and a reason text.
                            VodBrowseFragment.errorFragment.setMessage(VodBrowseFragment.this.getString(R.string.vod_error, "MACSER14", "Authorization failed"));
                            VodBrowseFragment.errorFragment.useAltPresenter = true;
                            final FragmentManager fragmentManager = VodBrowseFragment.this.getActivity().getSupportFragmentManager();
                            final FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // Replaces what is in the activity's root content view, not just this
                            // fragment's container.
                            transaction.replace(android.R.id.content, VodBrowseFragment.errorFragment, null);
                            transaction.commit();
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }
        // Runs whether or not a reconnect was tried. It copies portalUrl, login, password,
        // macAddress and token into sessionId, sessionToken, sessionUser, sessionExpiry and
        // sessionRegion, in that order.
        sessionId = client.portalUrl;
        sessionToken = client.login;
        sessionUser = client.password;
        sessionExpiry = client.macAddress;
        sessionRegion = client.token;
    }

    /**
     * Both are set in onViewCreated: menuItems receives the button wrappers, and menuHolder
     * receives the caption that names the focused button.
     */
    public LinearLayout menuItems, menuHolder;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_mac_grid, container, false);
        this.gridPresenter.setNumberOfColumns(5);
        this.gridPresenter.topPadding = 10;
        final SetupGridFragment fragmentHelper = this.mainFragmentHelper;
        fragmentHelper.gridPresenter = this.gridPresenter;
        // Selection events go to the helper's own selectionListener. The ItemSelectedListener made
        // below is only stored on the helper as itemSelectedListener, not set on the presenter.
        this.gridPresenter.setOnItemViewSelectedListener(fragmentHelper.selectionListener);
        final OnItemViewClickedListener mClickedListener = fragmentHelper.itemClickedListener;
        // Any click listener the helper already had is set first and then overwritten by the next
        // statement.
        if (mClickedListener != null) {
            this.gridPresenter.setOnItemViewClickedListener(mClickedListener);
        }
        // One new ItemClickListener becomes both the presenter's click listener and the helper's
        // itemClickedListener.
        this.gridPresenter.setOnItemViewClickedListener(fragmentHelper.itemClickedListener = new ItemClickListener());
        fragmentHelper.itemSelectedListener = new ItemSelectedListener();

        // Each grid item is drawn by a VodPresenter, and the same adapter object is handed to the
        // helper.
        rowsAdapter = new ArrayObjectAdapter(new VodPresenter());
        fragmentHelper.adapter = this.rowsAdapter;
        // When the helper already holds a grid view holder, the new adapter is bound into it
        // directly and the stored selection is restored. A value of -1 means there is no selection
        // to restore.
        VerticalGridPresenter.ViewHolder vh = fragmentHelper.gridViewHolder;
        if (vh != null) {
            fragmentHelper.gridPresenter.onBindViewHolder(vh, this.rowsAdapter);
            final int selected = fragmentHelper.selectedPosition;
            if (selected != -1) {
                fragmentHelper.gridViewHolder.getGridView().setSelectedPosition(selected);
            }
        }

        // The helper is placed through the activity's fragment manager, replacing whatever is in
        // contentContainer. commit schedules the change rather than running it at once.
        final FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentContainer, fragmentHelper, null);
        transaction.commit();
        return view;
    }

    /**
     * Builds one menu button from a drawable name and returns its 100-pixel-wide wrapper, or
     * returns null when no drawable matches the name.
     */
    public final FrameLayout createMenuButton(String label) {
        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.MATCH_PARENT));
        wrapper.setPadding(5, 10, 5, 5);

        ImageButton btn = new ImageButton(getContext());
        // Looks up a drawable named ic_ plus the label with hyphens removed; for example,
        // "watched_24" gives ic_watched_24 and "a-b" gives ic_ab. getIdentifier returns 0 when no
        // such drawable exists.
        int resId = getContext().getResources().getIdentifier("ic_" + label.replaceAll("-", ""), "drawable", getContext().getPackageName());
        // Returning here leaves menuButtons unchanged, because the button is added to that list
        // only after this check.
        if (resId <= 0) return null;
        // The id comes from the raw label's hashCode, taken before the label is renamed below.
        btn.setId(label.hashCode());
        btn.setBackground(getResources().getDrawable(R.drawable.button_border_bottom, null));
        btn.setScaleType(ImageView.ScaleType.CENTER);

        btn.setAdjustViewBounds(true);
        btn.setImageResource(resId);

        // Recorded in the static list before its listeners are set.
        menuButtons.add(btn);
        // The four known drawable names get a readable name for the content description and
        // caption; any other label is kept as it is.
        switch (label) {
            case "baseline_search":
                label = "Search";
                break;
            case "watchlisted_menu_24":
                label = "Watchlist";
                break;
            case "continue_watching_24":
                label = "Continue Watching";
                break;
            case "watched_24":
                label = "Watched";
        }

        btn.setContentDescription(label);
        btn.setOnClickListener(new MenuClickListener(this, btn));
        // The focus listener reads the content description instead of label, because label is
        // reassigned above and so cannot be captured by the anonymous class.
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                String label = btn.getContentDescription().toString();
                // Finds the caption TextView by the id onViewCreated gives it; if it is missing,
                // nothing changes.
                TextView menuText = menuHolder.findViewById(163388767);
                // Gaining focus shows the button's readable name, and losing focus clears the
                // caption.
                if (hasFocus) {
                    if (menuText != null) menuText.setText(label);
                } else {
                    if (menuText != null) menuText.setText(null);
                }
            }
        });
        // Only the wrapper is returned; the button itself stays reachable through menuButtons.
        wrapper.addView(btn);
        return wrapper;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Drops the preview's background drawable when the screen pauses; onStop repeats the same
        // check.
        if (videoBackground != null) {
            if (videoBackground.getBackground() != null) {
                videoBackground.setBackground(null);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (videoBackground != null) {
            if (videoBackground.getBackground() != null) {
                videoBackground.setBackground(null);
            }
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        videoBackground = view.findViewById(R.id.videoBackgroundImageView);
        menuItems = view.findViewById(R.id.menuItems);
        menuHolder = view.findViewById(R.id.menuHolder);

        // Caption showing the focused menu button's name. It is added before the buttons exist, so
        // their focus listeners can find it by its id.
        TextView menuText = new TextView(getActivity());
        menuText.setId(163388767);
        menuText.setText("");
        menuText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        menuText.setGravity(Gravity.CENTER_HORIZONTAL);

        menuHolder.addView(menuText);

        if (menuItems != null) {
            // Emptying the static list first means it holds only the buttons created for this
            // view.
            menuButtons.clear();
            // Add search button
            FrameLayout searchBtn = createMenuButton("baseline_search");
            menuItems.addView(searchBtn);

            // Add watchlist button
            FrameLayout watchlistBtn = createMenuButton("watchlisted_menu_24");
            menuItems.addView(watchlistBtn);

            // Add continue watching button
            FrameLayout cwBtn = createMenuButton("continue_watching_24");
            menuItems.addView(cwBtn);

            // Add watched button
            FrameLayout watchedBtn = createMenuButton("watched_24");
            menuItems.addView(watchedBtn);
        }
    }

    /**
     * Updates the preview area for the focused movie: title, shortened description and background
     * image. Items that are not Movie objects are ignored.
     */
    public final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public final void onItemSelected(
            final Presenter.ViewHolder itemViewHolder,
            final Object item,
            final RowPresenter.ViewHolder rowViewHolder,
            final Row row) {
            if (item instanceof com.solrorio.tuner.vod.model.Movie) {
                final com.solrorio.tuner.vod.model.Movie m = (com.solrorio.tuner.vod.model.Movie) item;
                String title = m.getTitle();
                // The views are looked up on each selection, and a missing title or description
                // view is skipped.
                final TextView titleView = (TextView) VodBrowseFragment.this.getView().findViewById(R.id.videoTitle);
                if (titleView != null) {
                    // The title is parsed as HTML, so markup in it is rendered instead of shown as
                    // text.
                    titleView.setText((CharSequence) Html.fromHtml(title, 63));
                }
                String description = m.getDescription();
                final TextView descriptionView = (TextView)VodBrowseFragment.this.getView().findViewById(R.id.videoDescription);
                if (descriptionView != null) {
                    // Beginning to truncate at 350 length so this will limit words
                    String limitedText = description;
                    // Descriptions over 350 characters are cut to 350 and get "..." appended, so a
                    // 500-character text shows as 353 characters. Shorter descriptions pass
                    // through unchanged.
                    if (limitedText.length() > 350) {
                        limitedText = limitedText.substring(0, 350);
                        limitedText = limitedText + "...";
                    }
                    descriptionView.setText((CharSequence) Html.fromHtml(limitedText, 63));
                }
                String bgImageUrl = m.getBgImageUrl();
                // Glide loads the background image with this fragment as its lifecycle owner,
                // scales it with centerInside, and puts it into the preview view.
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> backgroundRequest = com.bumptech.glide.Glide.with(VodBrowseFragment.this).load(bgImageUrl);
                backgroundRequest.centerInside().into(VodBrowseFragment.this.videoBackground);
            }
        }
    }

    /**
     * Opens the details screen for a clicked movie; clicks on other item types do nothing.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(
            final Presenter.ViewHolder itemViewHolder,
            final Object item,
            final RowPresenter.ViewHolder rowViewHolder,
            final Row row) {
            if (item instanceof com.solrorio.tuner.vod.model.Movie) {
                final com.solrorio.tuner.vod.model.Movie m = (com.solrorio.tuner.vod.model.Movie) item;
                final Intent intent = new Intent(VodBrowseFragment.this.getActivity(), MovieDetailsActivity.class);
                // The movie goes to MovieDetailsActivity under the extra key "Movie".
                intent.putExtra("Movie", m);
                VodBrowseFragment.this.getActivity().startActivity(intent);
            }
        }
    }
}
