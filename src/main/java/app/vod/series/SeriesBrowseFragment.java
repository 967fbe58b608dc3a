/*
 * Shows the selected IPTV service's series as Leanback rows, one per category. onActivityCreated
 * reads the service chosen in preferences and sets the static connection fields. It then fetches
 * categories and items either from the portal client (type 1004) or from the Xtream API client
 * (type 1002). The grouped results are published in VodMovieFactory's static fields, which
 * loadRows, onResume and the search listener read back. onResume rebuilds a watchlist row at the
 * top from items the WatchedPositionStore reports as marked, clicks open SeriesDetailsActivity,
 * and empty or failed loads replace the activity content with the shared ErrorFragment.
 */
package app.vod.series;

import android.content.Context;
import androidx.leanback.widget.ArrayObjectAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;

import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.tv.cards.VodPresenter;
import app.elbelix.WatchedPositionStore;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.SeriesStreamCategories;
import com.solrorio.tuner.model.SeriesStreams;
import com.solrorio.tuner.model.TunerModels.Category;
import com.solrorio.tuner.model.TunerModels.SvrResponse;
import com.solrorio.tuner.model.TunerModels.Vod;
import com.solrorio.tuner.model.TunerModels.VodList;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tv.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.solrorio.tuner.util.IptvServiceLoader;
import app.json.PortalClient;
import app.json.XtreamApiClient;
import network.HttpClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class SeriesBrowseFragment extends BrowseSupportFragment {
    /**
     * Static, so listeners can read them. Each onActivityCreated overwrites them only when a type
     * 1002 or 1004 service is selected; otherwise the previous values stay.
     */
    public static String serverHost;
    public static String username;
    public static String password;

    /**
     * Set per instance from the selected service; null for type 1002, which uses no MAC address or
     * portal token.
     */
    public String macAddress;
    public String token;
    /**
     * Holds XCODES or MACPORTAL. onResume and the search listener use it to pick a builder, and it
     * stays null for any other service type.
     */
    public String providerType;
    public WatchedPositionStore watchlistStore;

    /**
     * Holds every category row plus the watchlist row; it becomes the fragment's adapter only when
     * loadRows runs.
     */
    public ArrayObjectAdapter rowsAdapter;

    /**
     * Header text of the watchlist row, set once in the constructor.
     */
    public final String watchlistTitle;
    /**
     * Created once in onActivityCreated; onResume refills these items and adds the row to, or
     * removes it from, rowsAdapter.
     */
    public ArrayObjectAdapter watchlistItems;
    public ListRow watchlistRow;

    public static List<Movie> searchResults = new ArrayList<>();
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * A single shared error screen, recreated on each onActivityCreated and reused by both
     * load-failure paths.
     */
    public static ErrorFragment errorFragment;

    static {
        Object movies = VodMovieFactory.movies;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        errorFragment = new ErrorFragment();

        HttpClientFactory.getInstance();

        FragmentActivity requireActivity = getActivity();

        watchlistStore = HttpClientFactory.getWatchedPositionStore(requireActivity);

        // Top-level rows use ListRowPresenter, while the cards inside each row use VodPresenter.
        ListRowPresenter d1Var = new ListRowPresenter();
        rowsAdapter = new ArrayObjectAdapter(d1Var);

        VodPresenter vodPresenter2 = new VodPresenter();
        ArrayObjectAdapter eVar1 = new ArrayObjectAdapter(vodPresenter2);
        watchlistItems = eVar1;

        HeaderItem t0Var = new HeaderItem(0, watchlistTitle);
        // The watchlist row is built here but not added; onResume inserts it only when it has
        // items.
        watchlistRow = new ListRow(t0Var, eVar1);

        IptvServiceLoader iptvServiceLoader = new IptvServiceLoader(getActivity());
        services = iptvServiceLoader.loadServices();

        // A negative index means no service is selected. serviceType then stays 0, neither branch
        // below fetches anything and loadRows is never called.
        int serviceId = PrefsHelper.getSelectedServiceIndex(getActivity());
        int serviceType = 0;

        if (serviceId > -1) {
            serviceType = services.get(serviceId).getServiceType();
            services.get(serviceId).getServiceName();

            // Type 1002 uses only the URL, user name and password; the MAC and token are cleared,
            // so click intents carry nulls.
            if (serviceType == 1002) {
                serverHost = services.get(serviceId).getXcServerUrl();
                username = services.get(serviceId).getXcUsername();
                password = services.get(serviceId).getXcPassword();
                macAddress = null;
                token = null;
                providerType = "XCODES";
            } else if (serviceType == 1004) {
                serverHost = services.get(serviceId).getXcServerUrl();
                username = services.get(serviceId).getXcUsername();
                password = services.get(serviceId).getXcPassword();
                macAddress = services.get(serviceId).getMacAddress();
                token = services.get(serviceId).getUserInfo().auth;
                providerType = "MACPORTAL";
            }
        }

        setTitle(getString(R.string.vod_wiz_series));
        setHeadersState(HEADERS_ENABLED);
        // Back from the rows returns to the headers panel.
        setHeadersTransitionOnBackEnabled(true);

        Context ctx2 = getContext();
        int bg = ContextCompat.getColor(ctx2, R.color.vod_fastlane_background);
        // The brand colour also goes to the headers panel once it exists.
        setBrandColor(bg);

        Context ctx3 = getContext();
        int bg2 = ContextCompat.getColor(ctx3, R.color.vod_search_opaque);
        setSearchAffordanceColor(bg2);

        // The else branch, the API client path, runs only for type 1002 with a non-null user name.
        // Type 1002 without a user name, like every type other than 1004, loads nothing.
        if (serviceType != 1002 || username == null) {
            if (serviceType == 1004) {
                // Working collections: arrayList holds categories, arrayList2 the fetched items,
                // hashMap the items grouped by category title and hashMap3 the categories by id.
                final ArrayList<Category> arrayList = new ArrayList<>();
                final ArrayList<String> listCat = new ArrayList<>();
                final ArrayList<Vod> arrayList2 = new ArrayList<>();
                final HashMap<String, String> hashMap2 = new HashMap<>();
                final HashMap<String, List<Vod>> hashMap = new HashMap<>();
                final HashMap<String, Category> hashMap3 = new HashMap<>();
                final ArrayList<String> categoryTitles2 = new ArrayList<>();

                int serviceId2 = PrefsHelper.getSelectedServiceIndex(getActivity());

                final ArrayList<List<String>> arrayList3 = new ArrayList<>();

                // Both lists were created empty just above, so the fetch in the else branch runs
                // on every call.
                if (arrayList.size() > 0 && arrayList2.size() > 0) {
                } else {
                    final PortalClient portalClient = PortalClient.getInstance();
                    // A reconnect is attempted only when a client exists,
                    // getTimeSinceLastRequest() is above 1 and there are no watchdog events. On
                    // failure the error screen is posted to the UI thread, but loading carries on.
                    if (portalClient != null && portalClient.getTimeSinceLastRequest() > 1 && TextUtils.isEmpty(portalClient.getWatchdogEvents())) {
                        boolean authenticated = PortalClient.connectService(getActivity(), portalClient, serviceId2, null);
                        if (!authenticated) {
                            FragmentActivity activity = getActivity();
                            Runnable onAuthFailure = new AuthFailureRunnable(this);
                            activity.runOnUiThread(onAuthFailure);
                        }
                    }
                    ArrayList<Category> vodCategories = portalClient.getCategories();
                    arrayList.addAll(vodCategories);

                    // Lenient parsing tolerates loosely formed JSON; the other three options
                    // affect only serialization.
                    GsonBuilder builder = new GsonBuilder();
                    builder.enableComplexMapKeySerialization();
                    builder.disableHtmlEscaping();
                    builder.setLenient();
                    builder.serializeNulls();
                    Gson gson = builder.create();

                    // Each stored response string is parsed as SvrResponse<VodList>. A parse error
                    // is printed and leaves the response null, so that entry adds no items.
                    for (int i = 0; i < hashMap2.size(); i++) {
                        SvrResponse<VodList> openTvResponse = null;
                        try {
                            openTvResponse = (SvrResponse<VodList>) gson.fromJson(hashMap2.get(i), new VodListResponseType().getType());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (openTvResponse != null) {
                            VodList vodList = openTvResponse.js;
                            Vod[] vodArray = vodList.data;
                            arrayList2.addAll(Arrays.asList(vodArray));
                        }
                    }
                }

                String[] categoryTitles;
                // Each category claims the items whose category_id equals its id, and
                // iterator.remove drops them from arrayList2. Every item therefore lands in at
                // most one category, and later categories scan fewer items.
                for (Category category : arrayList) {
                    hashMap3.put(category.id, category);
                    String title = category.title;
                    categoryTitles2.add(title);

                    final ArrayList<Vod> arrayList4 = new ArrayList<>();
                    Iterator<Vod> iterator = arrayList2.iterator();
                    while (iterator.hasNext()) {
                        Vod vod = iterator.next();
                        String vodCatId = vod.category_id;
                        if (vodCatId.equals(category.id)) {
                            arrayList4.add(vod);
                            iterator.remove();
                        }
                    }
                    String catTitle = category.title;
                    // Keyed by title, so of two categories with the same title only the later list
                    // is kept. categoryTitles2 holds that title twice, so both rows show the later
                    // list.
                    hashMap.put(catTitle, arrayList4);
                }

                categoryTitles = categoryTitles2.toArray(new String[categoryTitles2.size()]);
                VodMovieFactory.categoryNames = categoryTitles;
                VodMovieFactory.vodDetails = hashMap;
                // serviceType is 1004 here, which makes loadRows build rows from the VodDetails
                // map just published.
                loadRows(serviceType);

                // With no categories the map is empty: the rows from loadRows are set, and then
                // the MOV0001 error screen replaces the whole content.
                if (hashMap.size() <= 0) {
                    ErrorFragment fragment4 = errorFragment;
                    fragment4.useAltPresenter = true;
                    String msg = getString(R.string.vod_provider_error2, "MOV0001", getString(R.string.vod_wiz_movies));
                    fragment4.setMessage(msg);

                    FragmentActivity activity = requireActivity();
                    FragmentManager fm2 = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm2.beginTransaction();
                    ft.replace(android.R.id.content, errorFragment, null);
                    ft.commit();
                }
            }
        } else  {
            // categoryNames keeps row titles in first-seen order, hashCategory maps category id to
            // name, and hashSeries maps name to its streams.
            ArrayList categoryNames = new ArrayList();
            final ArrayList<String> arrayList = new ArrayList<>();
            final ArrayList<List<SeriesStreams>> seriesStreamsList = new ArrayList<>();
            final HashMap<String, List<SeriesStreams>> hashSeries = new HashMap<>();
            final HashMap hashCategory = new HashMap();

            // The client is a shared instance, so the URL and trimmed credentials set here stay in
            // effect for its other users.
            XtreamApiClient apiClient = XtreamApiClient.getInstance();
            apiClient.setServerUrl(serverHost);
            String username2 = username;
            String password2 = password;
            apiClient.username = username2.trim();
            apiClient.password = password2.trim();
            apiClient.init(getActivity());

            ArrayList<SeriesStreamCategories> seriesCategories = apiClient.getSeriesCategories();
            ArrayList<SeriesStreams> seriesStreams = apiClient.getSeries();

            // Both lists must be non-empty; otherwise the SER0009 error screen replaces the
            // content.
            if (seriesCategories != null && seriesCategories.size() > 0
                    && seriesStreams != null && seriesStreams.size() > 0) {
                for (SeriesStreamCategories category : seriesCategories) {
                    String catName = category != null ? category.getCategoryName() : null;
                    // Null categories, nameless ones and repeated names are skipped. With ids 1
                    // and 2 both named Drama, only 1 maps to Drama, so series in category 2 get a
                    // null name and appear in no row.
                    if (category != null && !catName.equals("")
                            && !categoryNames.contains(catName)) {
                        categoryNames.add(catName);
                        String catId = category.getCategoryId();
                        hashCategory.put(catId, catName);
                    }
                }

                new ArrayList<>();
                List<SeriesStreams> list = null;

                for (SeriesStreams stream : seriesStreams) {
                    // Streams without a series id are dropped; the rest have their category id
                    // overwritten in place with the category name.
                    String seriesId = Objects.toString(stream.getSeriesId(), null);
                    if (seriesId != null) {
                        String catId = stream.getCategoryId();
                        String catName = (String) hashCategory.get(catId);
                        stream.setCategoryId(catName);

                        if (!hashSeries.containsKey(catName)) {
                            final ArrayList<SeriesStreams> newList2 = new ArrayList<>();
                            list = newList2;
                            list.add(stream);

                            int size = newList2.size();
                            if (size > 0) {
                                // Ratings compare as strings, highest first, and reversed puts
                                // null ratings last. So 9.5 sorts above 10, because the character
                                // 9 is greater than 1.
                                Collections.sort(newList2, Comparator.comparing(SeriesStreams::getRating, Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
                            }
                        } else {
                            // An existing category's list gets the stream appended and is sorted
                            // again, so each list is in rating order after every insertion.
                            final List<SeriesStreams> filteredStreams2 = hashSeries.get(catName);
                            filteredStreams2.add(stream);
                            list = filteredStreams2;
                            int size2 = filteredStreams2.size();
                            if (size2 > 0) {
                                try {
                                    Collections.sort(filteredStreams2, Comparator.comparing(SeriesStreams::getRating, Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                            hashSeries.remove(catName);
                        }

                        // Stores the new or updated list under the name. A null name is a valid
                        // HashMap key, so streams whose category id has no mapping collect there.
                        hashSeries.put(catName, list);
                    }
                }

                String[] catNamesArr = (String[]) categoryNames.toArray(new String[categoryNames.size()]);
                VodMovieFactory.categoryNames = catNamesArr;
                VodMovieFactory.seriesStreams = hashSeries;

                // Rows are built only when some series was grouped; otherwise no adapter is set
                // and the screen stays empty.
                if (hashSeries.size() > 0) {
                    loadRows(1002);
                } else {
                    hashSeries.size();
                }
            } else {
                ErrorFragment fragment3 = errorFragment;
                fragment3.useAltPresenter = true;
                String msg2 = getString(R.string.vod_provider_error2, "SER0009", getString(R.string.vod_wiz_movies));
                fragment3.setMessage(msg2);

                FragmentActivity activity2 = getActivity();
                FragmentManager fm = activity2.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(android.R.id.content, errorFragment, null);
                ft.commit();
            }
        }

        SeriesSearchClickListener searchClickListener = new SeriesSearchClickListener(this);
        setOnSearchClickedListener(searchClickListener);

        ItemClickListener clickListener = new ItemClickListener();
        setOnItemViewClickedListener(clickListener);

        OnItemViewSelectedListener selectedListener = new ItemSelectedListener();
        setOnItemViewSelectedListener(selectedListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ArrayObjectAdapter eVar = rowsAdapter;
        // Removes all rows, the watchlist row included, from the adapter.
        eVar.clear();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Handler() binds to the calling thread's looper, here the main thread, and the rebuild
        // runs 30 ms after onResume.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                watchlistItems.clear();
                final ArrayList<String> arrayList = new ArrayList<>();

                // Chooses the builder by providerType: MACPORTAL reads the VodDetails map with
                // serverHost, and anything else reads the series streams.
                for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
                    List<Movie> buildMoviesFromSeriesByCategory = "MACPORTAL".equals(providerType)
                            ? VodMovieFactory.buildMoviesFromVodDetails(VodMovieFactory.categoryNames[i], serverHost)
                            : VodMovieFactory.buildMoviesFromSeriesByCategory(VodMovieFactory.categoryNames[i]);
                    if (buildMoviesFromSeriesByCategory != null) {
                        ArrayList movies = (ArrayList) buildMoviesFromSeriesByCategory;
                        if (movies.size() > 0) {
                            String str = VodMovieFactory.categoryNames[i];
                            int i2 = 0;
                            while (i2 < movies.size()) {
                                Object moviean = movies.get(i2);

                                Movie movie = (Movie) moviean;
                                boolean result = watchlistStore.isMarkedHidden(movie.getId());
                                // Adds a movie only if the store marks its id and it was not
                                // already added from an earlier category, so a series listed in
                                // two categories appears once.
                                if (!arrayList.contains(movie.getId()) && result) {
                                    arrayList.add(movie.getId());
                                    watchlistItems.add(movie);
                                }
                                i2++;
                            }
                        }
                    }
                }

                // An empty watchlist removes the row. Otherwise the row is inserted at position 0
                // if it is missing, and that row is refreshed so new items show.
                if (watchlistItems.size() <= 0) {
                    rowsAdapter.remove(watchlistRow);
                } else {
                    int index = rowsAdapter.indexOf(watchlistRow);
                    if (index < 0) {
                        rowsAdapter.add(0, watchlistRow);
                    }
                    ArrayObjectAdapter eVar2 = rowsAdapter;
                    int index2 = rowsAdapter.indexOf(watchlistRow);
                    eVar2.notifyItemRangeChanged(index2, 1);
                }
            }
        };

        handler.postDelayed(runnable, 30L);
    }

    /**
     * Only Movie cards open details. The extras carry the movie and the connection values, so for
     * type 1002 macaddress and token are null.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row rowfrag) {
            if (item instanceof Movie) {
                final Movie movie = (Movie) item;

                final FragmentActivity activity = getActivity();

                Intent intent = new Intent(activity, SeriesDetailsActivity.class);
                intent.putExtra("Movie", movie);
                intent.putExtra("host", SeriesBrowseFragment.serverHost);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("macaddress", macAddress);
                intent.putExtra("token", token);

                getActivity().startActivity(intent);
            } else {
                boolean isText = item instanceof String;
            }
        }
    }

    public final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, final Row rowfrag) {
            Row rowFragment = (Row) rowfrag;

            if (item instanceof Movie) {
                ((Movie) item).getTitle();

                final ErrorFragment frag = SeriesBrowseFragment.errorFragment;
            }
        }
    }

    /**
     * Draws plain text cards for the placeholder row in loadRows. The size is in pixels, 200 wide
     * and 400 high, and the card is focusable so the row can be navigated.
     */
    public final class TextPresenter extends Presenter {
        @Override
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            final TextView textView = (TextView) viewHolder.view;
            textView.setText((String) item);
        }

        @Override
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            final Context ctx = parent.getContext();
            TextView textView = new TextView(ctx);
            textView.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);

            Context ctx2 = SeriesBrowseFragment.this.getContext();
            @ColorInt int bgColor = ContextCompat.getColor(ctx2, R.color.vod_default_background);
            textView.setBackgroundColor(bgColor);

            textView.setTextColor(Color.WHITE);
            // Gravity.CENTER centers the text both horizontally and vertically.
            textView.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(textView);
        }

        @Override
        public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }

    /**
     * Appends one row per category name without clearing rowsAdapter, so calling it twice
     * duplicates rows. A null list skips the category, while an empty list still gives an empty
     * row.
     */
    public final void loadRows(int type) {
        final VodPresenter vodPresenter = new VodPresenter();

        for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(vodPresenter);

            List<Movie> list;
            // Type 1002 reads the series streams map; any other value reads the VodDetails map
            // using serverHost.
            if (type == 1002) {
                list = VodMovieFactory.buildMoviesFromSeriesByCategory(VodMovieFactory.categoryNames[i]);
            } else {
                list = VodMovieFactory.buildMoviesFromVodDetails(VodMovieFactory.categoryNames[i], serverHost);
            }

            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    gridRowAdapter.add(list.get(j));
                }

                HeaderItem t0Var = new HeaderItem(0, VodMovieFactory.categoryNames[i]);
                rowsAdapter.add(new ListRow(t0Var, gridRowAdapter));
            }
        }

        // With no category names, a single No Content row with one text card is shown.
        if (VodMovieFactory.categoryNames.length <= 0) {
            HeaderItem t0Var = new HeaderItem(0, "No Content");
            TextPresenter textPresenter = new TextPresenter();

            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(textPresenter);
            gridRowAdapter.add("no content available!");

            rowsAdapter.add(new ListRow(t0Var, gridRowAdapter));
        }

        // The adapter is installed only here, so paths that never call loadRows show no rows.
        setAdapter(rowsAdapter);
    }

    public SeriesBrowseFragment() {
        new Handler();
        watchlistTitle = "Watchlist";
    }
}
