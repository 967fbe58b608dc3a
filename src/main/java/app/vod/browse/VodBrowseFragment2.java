/*
 * Builds the Leanback browse screen for VOD movies. onActivityCreated picks the saved service from
 * the loaded list, copies its credentials into static fields, fetches categories and streams from
 * XtreamApiClient (mode XCODES) or PortalClient (mode MACPORTAL), publishes category names and
 * grouped items to VodMovieFactory's static fields, and calls loadRows to add one row per
 * non-empty category. onResume later runs populateRows, which sorts movies into Watchlist,
 * Continue Watching and Watched rows by their stored start position and inserts or removes those
 * rows above the category rows. Load failures replace the activity content with an ErrorFragment,
 * and clicks on movies open MovieDetailsActivity with the shared credentials.
 */
package app.vod.browse;

import android.content.Intent;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import com.google.gson.GsonBuilder;
import androidx.fragment.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;

import network.HttpClientFactory;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.tv.cards.VodPresenter;
import app.elbelix.WatchedPositionStore;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.model.pojo.PanelMoviePojo;
import com.solrorio.tuner.model.pojo.VodStreamsPojo;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.movies.MovieDetailsActivity;
import com.solrorio.tv.R;
import app.json.PortalClient;
import app.json.XtreamApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * VOD browse: builds the category rows and opens details with {@link MovieDetailsActivity}.
 */
public class VodBrowseFragment2 extends BrowseSupportFragment {
    /**
     * Header titles of the three personal rows; the rows are built in onActivityCreated but only
     * added by populateRows when they have items.
     */
    public final String watchlistLabel = "Watchlist";
    public final String CAT_CONTINUE_WATCHING = "Continue Watching";
    public final String CAT_WATCHED = "Watched";
    /**
     * Holds every row shown: loadRows appends category rows, populateRows inserts the personal
     * rows before them, and onDestroy clears it.
     */
    public ArrayObjectAdapter rowsAdapter;
    /**
     * Static, and replaced by SearchClickListener before the search screen opens.
     */
    public static List<Movie> movieList = new ArrayList<Movie>();
    /**
     * Reloaded in each onActivityCreated and indexed by the selection saved in PrefsHelper.
     */
    public static ArrayList<IptvService> services = new ArrayList<IptvService>();
    public String token;
    public String portalUrl;
    /**
     * Built once per onActivityCreated and reused: populateRows clears and refills the adapters
     * and adds or removes these rows.
     */
    public ListRow watchlistRow;
    public ListRow watchedRow;
    public ListRow continueRow;
    public ArrayObjectAdapter watchlistAdapter;
    public ArrayObjectAdapter watchedAdapter;
    public ArrayObjectAdapter continueAdapter;


    public WatchedPositionStore progressStore;
    /**
     * Written in onActivityCreated and read by SearchClickListener, ItemClickListener, loadRows
     * and populateRows; being static, they hold the service of the last fragment that ran
     * onActivityCreated.
     */
    public static String serverUrl;
    public static String username;
    public static String password;
    public static String macAddress;
    public static ErrorFragment errorFragment;
    /**
     * Set to XCODES or MACPORTAL in onActivityCreated and left null for any other service type, in
     * which case onResume does nothing.
     */
    public String serviceMode;

    public VodBrowseFragment2() {
        new Handler();
        PlaylistCache.getInstance();
    }

    /**
     * Does all loading directly inside this call, then sets the title, headers and listeners at
     * the end, which every path reaches.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // A fresh ErrorFragment replaces the static one each time, so both MOV0001 error paths
        // below use the instance made here.
        errorFragment = new ErrorFragment();

        progressStore = HttpClientFactory.getInstance().createPositionStore(getActivity());
        services = new IptvServiceLoader(getActivity()).load();

        // One VodPresenter instance draws the cards of all three personal rows.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        VodPresenter vodPresenter = new VodPresenter();
        watchlistAdapter = new ArrayObjectAdapter(vodPresenter);
        continueAdapter = new ArrayObjectAdapter(vodPresenter);
        watchedAdapter = new ArrayObjectAdapter(vodPresenter);
        getResources();

        watchlistRow = new ListRow(new HeaderItem(0, watchlistLabel), watchlistAdapter);
        continueRow = new ListRow(new HeaderItem(0, CAT_CONTINUE_WATCHING), continueAdapter);
        watchedRow = new ListRow(new HeaderItem(0, CAT_WATCHED), watchedAdapter);


        // A stored index of -1 means no service is selected: serviceType becomes -1, no branch
        // loads content, loadRows is never called and the screen shows no rows.
        int selectedPos = PrefsHelper.getSelectedIndex(getActivity());
        int serviceType = selectedPos > -1 ? services.get(selectedPos).getServiceType() : -1;

        if (selectedPos > -1) {
            services.get(selectedPos).getServiceName();
            // Type 1002 is the XCODES mode; it clears macAddress and token so no portal values
            // remain in the shared fields.
            if (serviceType == 1002) {
                serverUrl = services.get(selectedPos).getXcServerUrl();
                username = services.get(selectedPos).getXcUsername();
                password = services.get(selectedPos).getXcPassword();
                macAddress = null;
                token = null;
                serviceMode = "XCODES";
            } else if (serviceType == 1004) {
                // Type 1004 reads the same URL and login plus the MAC address and the auth token
                // from the service's user info; portalUrl equals the server URL and is what
                // SearchClickListener passes for MACPORTAL.
                serverUrl = services.get(selectedPos).getXcServerUrl();
                username = services.get(selectedPos).getXcUsername();
                password = services.get(selectedPos).getXcPassword();
                macAddress = services.get(selectedPos).getMacAddress();
                token = services.get(selectedPos).getUserInfo().auth;
                serviceMode = "MACPORTAL";
                portalUrl = serverUrl;
                services.get(selectedPos).getPlaylistUrl();
            }
        }

        // The label lets the portal authorization failure break out of all loading while still
        // reaching the screen setup after this block; the XCODES branch also needs a non-null
        // username, which it trims.
        loadContent:
        if (serviceType == 1002 && username != null) {

            ArrayList<String> categoryNames = new ArrayList<>();
            ArrayList<VodStreamsPojo> vodStreams = new ArrayList<>();
            HashMap<String, List<VodStreamsPojo>> vodStreamsByCategory = new HashMap<>();
            List<VodStreamsPojo> thisTunergenreVods = new ArrayList<>();
            List<PanelMoviePojo> movies = new ArrayList<>();
            HashMap<String, String> categories = new HashMap<>();

            // The shared client is pointed at this service with trimmed credentials and
            // initialised with the activity before the two fetches.
            XtreamApiClient client = XtreamApiClient.getInstance();
            client.setServerUrl(serverUrl);
            client.username = username.trim();
            client.password = password.trim();
            client.init(getActivity());

            movies = client.getVodCategories();
            vodStreams = client.getVodStreams();

            // Both lists must be non-empty; otherwise the MOV0001 error screen is shown and no
            // rows are built.
            if (movies != null && movies.size() > 0 && vodStreams != null && vodStreams.size() > 0) {

                //convert local and XC VOD categories to string and add to hashmap
                for (PanelMoviePojo category : movies) {
                    // Null categories and blank names are skipped, and only the first id for a
                    // repeated name is mapped: if ids 7 and 9 are both named Action, streams of id
                    // 9 find no name and are grouped under a null key that categoryNames never
                    // lists.
                    if (category != null && !category.getCategoryName().equals("")) {
                        if (!categoryNames.contains(category.getCategoryName())) {
                            categoryNames.add(category.getCategoryName());
                            categories.put(category.getCategoryId(), category.getCategoryName());
                        }

                    }
                }


                String genreName = "";
                List<VodStreamsPojo> currentMovieShows = new ArrayList<>();
                // Streams without a type or id are dropped; each kept stream has its category id
                // overwritten with the category name, so later code sees names, not ids, in that
                // field.
                for (VodStreamsPojo vod : vodStreams) {
                    if (vod.getStreamType() != null && vod.getStreamId() != null) {
                        genreName = categories.get(vod.getCategoryId());
                        vod.setCategoryId(genreName);
                        // Each stream is appended to its category's list and the whole list is
                        // re-sorted by getRating5based in descending order, so a list whose sorts
                        // succeed ends highest rating first; in this branch a throwing comparator
                        // is caught and printed.
                        if (vodStreamsByCategory.containsKey(genreName)) {
                            //if vods hash contains movies for the current category
                            //get the current list of movies
                            thisTunergenreVods = new ArrayList<>();
                            thisTunergenreVods = vodStreamsByCategory.get(genreName);
                            thisTunergenreVods.add(vod);
                            if (thisTunergenreVods != null && thisTunergenreVods.size() > 0) {
                                //sort the new list
                                try {
                                    Comparator<VodStreamsPojo> compare = Comparator.comparing(VodStreamsPojo::getRating5based).reversed();
                                    Collections.sort(thisTunergenreVods, compare);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            //remove old list
                            vodStreamsByCategory.remove(genreName);
                        } else {
                            //add the current movie to a new list
                            thisTunergenreVods = new ArrayList<>();
                            thisTunergenreVods.add(vod);
                            if (thisTunergenreVods != null && thisTunergenreVods.size() > 0) {
                                //sort the new list
                                Comparator<VodStreamsPojo> compare = Comparator.comparing(VodStreamsPojo::getRating5based).reversed();
                                Collections.sort(thisTunergenreVods, compare);

                            }
                        }
                        //set the sorted list to the parent list
                        vodStreamsByCategory.put(genreName, thisTunergenreVods);
                    }
                }

                // Publishes the names, in first-seen order, and the grouped map to
                // VodMovieFactory, which loadRows and populateRows then query per category name.
                VodMovieFactory.categoryNames = categoryNames.toArray(new String[categoryNames.size()]);
                VodMovieFactory.vodStreams = vodStreamsByCategory;

                // With no groups loadRows is skipped and the screen stays without rows.
                if (vodStreamsByCategory.size() > 0) {
                    loadRows(1002);
                }
            } else {
                // Replaces the whole activity content view with the error fragment; the browse
                // setup at the end of the method still runs.
                errorFragment.useAltPresenter = true;
                errorFragment.setMessage(
                        getString(
                                R.string.vod_provider_error2,
                                "MOV0001",
                                getString(R.string.vod_wiz_movies)
                        )
                );
                FragmentManager bsf = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = bsf.beginTransaction();
                ft.replace(android.R.id.content, errorFragment, null);
                ft.commit();
            }

        } else if (serviceType == 1004) {//1004 is macPortal
            // Portal branch: categories come from PortalClient and each category title is mapped
            // to the vods whose category_id matches its id.
            ArrayList<TunerModels.Category> vodCategories = new ArrayList<>();
            ArrayList<TunerModels.Vod> vodDetailList = new ArrayList<>();
            ArrayList<String> vodCategoryList = new ArrayList<String>();
            HashMap<String, List<TunerModels.Vod>> vodDetails = new HashMap<String, List<TunerModels.Vod>>();
            // Key is the category ID and value is the category.
            HashMap<String, TunerModels.Category> categories = new HashMap<String, TunerModels.Category>();
            final HashMap<String, String> vods = new HashMap<>();
            List<TunerModels.Vod> thisTunergenreVods = new ArrayList<TunerModels.Vod>();
            // Both lists were just created empty, so this block always runs.
            if (vodCategories.size() <= 0 || vodDetailList.size() <= 0) {

                PortalClient client = PortalClient.getInstance();
                // A reconnect is tried only when the client exists, getTimeSinceLastRequest
                // exceeds 1 and no watchdog events are recorded; otherwise the client is used as
                // it is.
                if (client != null
                        && client.getTimeSinceLastRequest() > 1L
                        && TextUtils.isEmpty(client.getWatchdogEvents())) {
                    int selectedService = PrefsHelper.getSelectedIndex(getActivity());
                    // On failed authorization a separate ErrorFragment shows MACMOV08 and loading
                    // stops via break loadContent, so loadRows never runs.
                    if (!PortalClient.connectService(getActivity(), client, selectedService, null)) {
                        new ErrorFragment();
                        ErrorFragment promptPasswordFragment = new ErrorFragment();
                        promptPasswordFragment.setMessage(
                                getString(R.string.vod_error, "MACMOV08", "Authorization failed")
                        );
                        promptPasswordFragment.useAltPresenter = true;
                        FragmentManager bsf = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = bsf.beginTransaction();
                        ft.replace(android.R.id.content, promptPasswordFragment, null);
                        ft.commit();
                        // skip loading, the browse screen below is still set up
                        break loadContent;
                    }
                }
                vodCategories = client.getVodCategories();


                int itemCount = 0;
                GsonBuilder builder = new GsonBuilder();
                builder.enableComplexMapKeySerialization();
                builder.disableHtmlEscaping();
                builder.setLenient();
                builder.serializeNulls();
                com.google.gson.Gson gson = builder.create();
                if (vods.size() > 0) {
                    itemCount = vods.size();
                    for (int g = 0; g < itemCount; g++) {
                        TunerModels.SvrResponse<TunerModels.VodList> getVods =
                                gson.fromJson(
                                        vods.get(g),
                                        new app.vod.series.VodListResponseType().getType()
                                );
                        if (getVods != null) {
                            vodDetailList.addAll(Arrays.asList(getVods.js.data));

                        }
                    }
                }
            }

            // Matching vods are removed from vodDetailList as they are claimed, so each vod lands
            // in at most one category and later categories scan a shorter list; a repeated title
            // overwrites the earlier entry in vodDetails.
            for (TunerModels.Category category : vodCategories) {
                categories.put(category.id, category);
                vodCategoryList.add(category.title);

                thisTunergenreVods = new ArrayList<>();
                for (Iterator<TunerModels.Vod> iter = vodDetailList.iterator(); iter.hasNext(); ) {
                    TunerModels.Vod vod = iter.next();
                    if (vod.category_id.equals(category.id)) {
                        thisTunergenreVods.add(vod);
                        iter.remove();
                    }
                }
                vodDetails.put(category.title, thisTunergenreVods);
            }
            VodMovieFactory.categoryNames = vodCategoryList.toArray(new String[vodCategoryList.size()]);
            VodMovieFactory.vodDetails = vodDetails;

            // Rows are loaded before the emptiness check, so an empty result still gets the No
            // Content row from loadRows beneath the error fragment.
            loadRows(1004);

            // vodDetails is empty only when no categories came back, since every category adds an
            // entry even with no vods.
            if (vodDetails.size() <= 0) {
                errorFragment.useAltPresenter = true;
                errorFragment.setMessage(
                        getString(
                                R.string.vod_provider_error2,
                                "MOV0001",
                                getString(R.string.vod_wiz_movies)
                        )
                );
                FragmentManager bsf = requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = bsf.beginTransaction();
                ft.replace(android.R.id.content, errorFragment, null);
                ft.commit();
            }
        }

        // Headers are shown beside the rows, and back from the rows returns to the headers.
        setTitle(getString(R.string.vod_wiz_movies));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // The brand colour also goes to the headers panel once it exists.
        setBrandColor(ContextCompat.getColor(
                getContext(),
                R.color.vod_fastlane_background
        ));
        setSearchAffordanceColor(ContextCompat.getColor(
                getContext(),
                R.color.vod_search_opaque
        ));

        setOnSearchClickedListener(new SearchClickListener(this));
        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());

    }

    /**
     * Appends one row per category name in the order of VodMovieFactory.categoryNames, using the
     * XCODES builder for 1002 and the portal builder with serverUrl for any other type; categories
     * that yield no movies get no row. Rows are appended, not replaced, so a second call would
     * repeat them.
     */
    public final void loadRows(int serviceType) {
        VodPresenter genrePresenter = new VodPresenter();
        HeaderItem gridHeader;
        ArrayObjectAdapter localMoviesRowAdapter;
        List<Movie> movies;
        for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
            localMoviesRowAdapter = new ArrayObjectAdapter(genrePresenter);
            if (serviceType == 1002) {
                movies = VodMovieFactory.buildMoviesFromVodStreamsByCategory(VodMovieFactory.categoryNames[i]);
            } else {
                movies = VodMovieFactory.buildMoviesFromVodDetails(VodMovieFactory.categoryNames[i], serverUrl);
            }
            if (movies != null && movies.size() > 0) {
                for (int j = 0; j < movies.size(); j++)
                    localMoviesRowAdapter.add(movies.get(j));

                gridHeader = new HeaderItem(0, VodMovieFactory.categoryNames[i]);

                this.rowsAdapter.add(new ListRow(gridHeader, localMoviesRowAdapter));
            }
        }

        // The message row appears only when there are no names at all; if names exist but every
        // category is empty, no row is added and the adapter is set empty.
        if (VodMovieFactory.categoryNames.length <= 0) {
            gridHeader = new HeaderItem(0, "No Content");
            MessagePresenter noContentPresenter = new MessagePresenter();
            localMoviesRowAdapter = new ArrayObjectAdapter(noContentPresenter);
            localMoviesRowAdapter.add("no content available!");
            this.rowsAdapter.add(new ListRow(gridHeader, localMoviesRowAdapter));
        }

        // Setting the adapter here is what makes rows visible; paths that skip loadRows leave the
        // fragment without one.
        setAdapter(rowsAdapter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        rowsAdapter.clear();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The refresh is posted 30 ms later on a Handler for the current thread's looper, so it
        // runs after onResume returns, and on every resume the personal rows are rebuilt from the
        // stored positions.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int type;
                if ("XCODES".equals(serviceMode)) {
                    type = 1002;
                } else if ("MACPORTAL".equals(serviceMode)) {
                    type = 1004;
                } else return;
                populateRows(VodBrowseFragment2.this, type);
            }
        }, 30);
    }

    /**
     * Clears the three personal adapters and walks every movie of every category in the current
     * mode, asking progressStore for its start position by id: 0 or more goes to Continue
     * Watching, -2 to Watched, -3 to Watchlist, any other value to none. existingMovies keeps a
     * movie listed in several categories from being added twice; the first category that
     * classifies it wins.
     */
    public static void populateRows(VodBrowseFragment2 fragment, int serviceType) {
        fragment.watchlistAdapter.clear();
        fragment.continueAdapter.clear();
        fragment.watchedAdapter.clear();

        List<Movie> movies = null;

        List<String> existingMovies = new ArrayList<>();
        int continueIdx = 0;
        if (serviceType == 1002) {
            for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
                movies = VodMovieFactory.buildMoviesFromVodStreamsByCategory(VodMovieFactory.categoryNames[i]);
                if (movies != null && movies.size() > 0) {
                    for (int mCount = 0; mCount < movies.size(); mCount++) {
                        Movie movieObj = movies.get(mCount);
                        long startTime = fragment.progressStore.getStartPosition(movieObj.getId());
                        if (!existingMovies.contains(movieObj.getId())) {
                            if (startTime >= 0) {
                                existingMovies.add(movieObj.getId());
                                fragment.continueAdapter.add(movieObj);
                            } else if (startTime == -2L) {
                                existingMovies.add(movieObj.getId());
                                fragment.watchedAdapter.add(movieObj);
                            } else if (startTime == -3L) {
                                existingMovies.add(movieObj.getId());
                                fragment.watchlistAdapter.add(movieObj);
                            }
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
                movies = VodMovieFactory.buildMoviesFromVodDetails(VodMovieFactory.categoryNames[i], serverUrl);
                if (movies != null && movies.size() > 0) {
                    for (int mCount = 0; mCount < movies.size(); mCount++) {
                        Movie movieObj = movies.get(mCount);
                        long startTime = fragment.progressStore.getStartPosition(movieObj.getId());
                        if (!existingMovies.contains(movieObj.getId())) {
                            if (startTime >= 0) {
                                existingMovies.add(movieObj.getId());
                                fragment.continueAdapter.add(movieObj);
                            } else if (startTime == -2L) {
                                existingMovies.add(movieObj.getId());
                                fragment.watchedAdapter.add(movieObj);
                            } else if (startTime == -3L) {
                                existingMovies.add(movieObj.getId());
                                fragment.watchlistAdapter.add(movieObj);
                            }
                        }
                    }
                }
            }
        }
        // Personal rows keep the order Watchlist, Continue Watching, Watched above the categories,
        // with continueIdx counting rows already placed; e.g. with an empty watchlist, Continue
        // Watching goes to index 0, continueIdx becomes 1 and Watched goes to index 1. An empty
        // adapter removes its row, and a present row is refreshed with notifyItemRangeChanged
        // because only its contents changed.
        if (fragment.watchlistAdapter.size() <= 0) {
            fragment.rowsAdapter.remove(fragment.watchlistRow);
        } else {
            if (fragment.rowsAdapter.indexOf(fragment.watchlistRow) < 0) {
                fragment.rowsAdapter.add(0, fragment.watchlistRow);
            }
            fragment.rowsAdapter.notifyItemRangeChanged(fragment.rowsAdapter.indexOf(fragment.watchlistRow), 1);
            continueIdx++;
        }
        if (fragment.continueAdapter.size() <= 0) {
            fragment.rowsAdapter.remove(fragment.continueRow);
        } else {
            if (fragment.rowsAdapter.indexOf(fragment.continueRow) < 0) {
                fragment.rowsAdapter.add(continueIdx, fragment.continueRow);
            }
            continueIdx++;
            fragment.rowsAdapter.notifyItemRangeChanged(fragment.rowsAdapter.indexOf(fragment.continueRow), 1);
        }

        if (fragment.watchedAdapter.size() <= 0) {
            fragment.rowsAdapter.remove(fragment.watchedRow);
        } else {
            if (fragment.rowsAdapter.indexOf(fragment.watchedRow) < 0) {
                fragment.rowsAdapter.add(continueIdx, fragment.watchedRow);
            }
            fragment.rowsAdapter.notifyItemRangeChanged(fragment.rowsAdapter.indexOf(fragment.watchedRow), 1);
        }
    }

    /**
     * Movie cards open MovieDetailsActivity with the movie and the shared connection details; the
     * No Content string item does nothing.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Movie) {
                Movie movie = (Movie) item;

                Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
                intent.putExtra("Movie", movie);
                intent.putExtra("host", serverUrl);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("macaddress", macAddress);
                intent.putExtra("token", token);

                getActivity().startActivity(intent);
            } else if (item instanceof String) {
            }
        }
    }

    public final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            row = (Row) row;
            if (item instanceof Movie) {
                String backgroundImageURI = ((Movie) item).getBgImageUrl();
            }
        }
    }

    /**
     * Draws the No Content message as a centered white TextView of 200 by 400 pixels, focusable so
     * the row can take D-pad focus.
     */
    public final class MessagePresenter extends Presenter {
        @Override
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView v = new TextView(parent.getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setBackgroundColor(
                    ContextCompat.getColor(
                            getContext(),
                            R.color.vod_default_background
                    )
            );
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(v);
        }


        /**
         * Casts the item to String, so only strings may go into adapters that use this presenter.
         */
        @Override
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        @Override
        public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }

}
