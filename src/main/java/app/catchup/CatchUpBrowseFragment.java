/*
 * Builds a Leanback browse screen of catch-up channels for the selected IPTV service, and lets the
 * user open a channel or toggle it on a watchlist. onActivityCreated loads the saved services and
 * picks the one at the stored index. It copies that service's credentials into fields, then
 * fetches categories and channels from either the panel API or the MAC portal. Only archived
 * channels are kept; they are grouped by genre name and published through VodMovieFactory's static
 * categoryNames and panelChannels. buildCategoryRows turns those statics into one row per
 * category, and populateRows adds or removes the watchlist row using the favorites store. A click
 * dialog passes the credentials on to VerticalGridActivity, and fetch failures replace the
 * activity content with an ErrorFragment.
 */
package app.catchup;

import android.app.AlertDialog;
import androidx.leanback.app.BrowseSupportFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;

import app.tv.cards.VodCardPresenter;
import androidx.core.content.ContextCompat;
import network.HttpClientFactory;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.PlaylistLoader;
import app.json.GenreCache;
import app.json.PortalClient;
import app.json.XtreamApiClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import app.elbelix.WatchedPositionStore;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.model.LiveStreams;
import com.solrorio.tuner.model.pojo.PanelLivePojo;
import com.solrorio.tuner.vod.catchup.VerticalGridActivity;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatchUpBrowseFragment extends BrowseSupportFragment {
    /**
     * Static, so ShowErrorRunnable can swap in its own instance; onActivityCreated creates a fresh
     * one each time it runs.
     */
    public static ErrorFragment errorFragment;
    public String authToken;
    /**
     * Cards of the watchlist row; populateRows clears and refills it, and it is visible only while
     * categoryRow sits in rowsAdapter.
     */
    public ArrayObjectAdapter channelAdapter;
    /**
     * Watchlist row with header id 0; populateRows inserts it at position 0 when any channel is
     * marked and removes it when none is.
     */
    public ListRow categoryRow;
    /**
     * Store of marked channel ids; an id for which isMarkedHidden returns true puts that channel
     * on the watchlist.
     */
    public WatchedPositionStore favorites;
    /**
     * Top-level row adapter, installed by setAdapter in buildCategoryRows and cleared in
     * onDestroy.
     */
    public ArrayObjectAdapter rowsAdapter;
    /**
     * Reloaded on every onActivityCreated and indexed by the service index stored in preferences.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * These credentials stay null unless the selected service has type 1002 or 1004; the click
     * dialog passes them on as intent extras.
     */
    public String macAddress = null;
    public String username = null;
    public String password = null;
    public String serverUrl = null;
    public final String watchlistName = "Watchlist";
    /**
     * Portal address of a 1004 service; it is rewritten with PlaylistLoader.portalRoot before
     * channel logo URLs are built from it.
     */
    public String portalUrl = null;

    public CatchUpBrowseFragment() {
        new Handler();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        errorFragment = new ErrorFragment();
        this.favorites = HttpClientFactory.getInstance().getStore(getActivity());
        services = new IptvServiceLoader(getActivity()).load();
        // A negative index means no service is selected: serviceType becomes -1, neither loading
        // branch runs and no rows are built.
        final int serviceIndex = PrefsHelper.getServiceIndex(getActivity());
        int serviceType = serviceIndex > -1 ? services.get(serviceIndex).getServiceType() : -1;
        if (serviceIndex > -1) {
            services.get(serviceIndex).getServiceName();
        }
        // The watchlist row is created here but not added; populateRows inserts it only once the
        // favorites store marks at least one channel.
        this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        VodCardPresenter cardPresenter = new VodCardPresenter();
        ArrayObjectAdapter e_2Var = new ArrayObjectAdapter(cardPresenter);
        this.channelAdapter = e_2Var;
        this.categoryRow = new ListRow(new HeaderItem(0, this.watchlistName), e_2Var);
        if (serviceIndex > -1) {
            // 1002: panel login, 1004: MAC portal login
            if (serviceType == 1002) {
                this.serverUrl = services.get(serviceIndex).getXcServerUrl();
                this.username = services.get(serviceIndex).getXcUsername();
                this.password = services.get(serviceIndex).getXcPassword();
                this.macAddress = null;
                this.authToken = null;
            } else if (serviceType == 1004) {
                this.serverUrl = services.get(serviceIndex).getXcServerUrl();
                this.username = services.get(serviceIndex).getXcUsername();
                this.password = services.get(serviceIndex).getXcPassword();
                this.macAddress = services.get(serviceIndex).getMacAddress();
                this.authToken = services.get(serviceIndex).getUserInfo().auth;
                this.portalUrl = services.get(serviceIndex).getMacPortalUrl();
                services.get(serviceIndex).getPlaylistUrl();
            }
        }
        setTitle(getString(R.string.catchup_title));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        // The brand colour also goes to the headers panel once it exists.
        setBrandColor(ContextCompat.getColor(getContext(), R.color.vod_fastlane_background));
        setSearchAffordanceColor(ContextCompat.getColor(getContext(), R.color.vod_search_opaque));
        if (serviceType == 1002) {
            final ArrayList<String> categoryList = new ArrayList<>();
            final ArrayList<LiveStreams> channelList = new ArrayList<>();
            final ArrayList<LiveStreams> catchUpList = new ArrayList<>();
            final HashMap<String, List<LiveStreams>> genreChannels = new HashMap<>();
            final HashMap<String, String> streamGenres = new HashMap<>();
            // The shared client gets the server and whitespace-trimmed credentials before init,
            // and both fetches below run after init, synchronously in this callback.
            XtreamApiClient client = XtreamApiClient.getInstance();
            client.setServerUrl(this.serverUrl);
            String trimmedUsername = this.username.trim();
            String trimmedPassword = this.password.trim();
            client.username = trimmedUsername;
            client.password = trimmedPassword;
            client.init(getActivity());
            ArrayList<PanelLivePojo> categories = client.getLiveCategories();
            ArrayList<LiveStreams> panelChannels = client.getLiveStreams();
            // Both lists must be non-null and non-empty; otherwise the SER0009 error screen
            // replaces the browse screen.
            if (categories != null && categories.size() > 0 && panelChannels != null && panelChannels.size() > 0) {
                for (PanelLivePojo category : categories) {
                    // Null categories, blank names and already seen names are skipped, so
                    // categoryList holds each name once, in server order, and streamGenres maps
                    // category id to name.
                    if (category != null && !category.getCategoryName().equals("") && !categoryList.contains(category.getCategoryName())) {
                        categoryList.add(category.getCategoryName());
                        streamGenres.put(category.getCategoryId(), category.getCategoryName());
                    }
                }
                ArrayList<LiveStreams> filteredChannels = new ArrayList<>();
                for (LiveStreams channel : panelChannels) {
                    // only live streams that have an archive
                    if (channel.getStreamType() != null && channel.getStreamType().equalsIgnoreCase("live") && channel.getTvArchive() != null && channel.getTvArchive().intValue() == 1 && channel.getStreamId() != null) {
                        // The category id is overwritten with the genre name, so afterwards
                        // getCategoryId holds a name; an unknown id yields null, which becomes a
                        // null key that no entry of categoryList names.
                        String channelGenre = streamGenres.get(channel.getCategoryId());
                        channel.setCategoryId(channelGenre);
                        channel.getCategoryId();
                        List<LiveStreams> catchUpList2;
                        // Appends to this genre's list or starts a new one; for example, three
                        // archived channels in a category named News give genreChannels {News=[a,
                        // b, c]}.
                        if (genreChannels.containsKey(channelGenre)) {
                            new ArrayList<>();
                            catchUpList2 = genreChannels.get(channelGenre);
                            catchUpList2.add(channel);
                            if (catchUpList2.size() > 0) {
                                genreChannels.remove(channelGenre);
                                genreChannels.put(channelGenre, catchUpList2);
                            }
                        } else {
                            catchUpList2 = new ArrayList<>();
                            catchUpList2.add(channel);
                            genreChannels.put(channelGenre, catchUpList2);
                        }
                    }
                }
                // Publishes the result through VodMovieFactory's static fields, which
                // buildCategoryRows and populateRows read back by category name.
                VodMovieFactory.categoryNames = (String[]) categoryList.toArray(new String[categoryList.size()]);
                VodMovieFactory.panelChannels = genreChannels;
                // When categories exist but no channel passed the filter, neither rows nor an
                // error are shown in this branch.
                if (genreChannels.size() > 0) {
                    buildCategoryRows();
                } else {
                    int size = genreChannels.size();
                }
            } else {
                errorFragment.useAltPresenter = true;
                errorFragment.setMessage(getString(R.string.vod_provider_error2, "SER0009", getString(R.string.vod_wiz_movies)));
                // Replacing android.R.id.content puts the error fragment over the whole activity
                // content.
                FragmentManager transaction = getActivity().getSupportFragmentManager();
                FragmentTransaction fragTransaction = transaction.beginTransaction();
                fragTransaction.replace(android.R.id.content, errorFragment, null);
                fragTransaction.commit();
            }
        } else if (serviceType == 1004) {
            final ArrayList<String> categoryList2 = new ArrayList<>();
            final ArrayList<LiveStreams> catchUpList3 = new ArrayList<>();
            final HashMap<String, List<LiveStreams>> genreChannels2 = new HashMap<>();
            ArrayList<LiveStreams> filteredChannels2 = new ArrayList<>();
            LiveStreams channel2 = new LiveStreams();
            GenreCache genreItem = new GenreCache();
            PortalClient client2 = PortalClient.getInstance();
            // Reconnects only if the client exists, getTimeSinceLastRequest returns more than 1
            // and no watchdog events are reported; a failed reconnect posts ShowErrorRunnable to
            // the UI thread, while loading still continues below.
            if (client2 != null && client2.getTimeSinceLastRequest() > 1L && TextUtils.isEmpty(client2.getWatchdogEvents())) {
                int serviceIndex2 = PrefsHelper.getServiceIndex(getActivity());
                if (!PortalClient.connectService(getActivity(), client2, serviceIndex2, null)) {
                    getActivity().runOnUiThread(new ShowErrorRunnable(this));
                }
            }
            ArrayList<TunerModels.Genre> genreList = new ArrayList<>();
            ArrayList<TunerModels.Genre> genreList2 = client2.getGenres();
            // Genres are cached before channels are read, because the channel loop below resolves
            // each title from GenreCache.genresById.
            for (int g = 0; g < genreList2.size(); g++) {
                GenreCache.cacheGenre(genreList2.get(g));
            }
            TunerModels.SvrResponse response = client2.getChannels();
            try {
                // The cast and field reads sit inside the try, so a response of another type or a
                // missing body ends in the MACCATC006 error screen instead of a crash.
                TunerModels.Channels channels = (TunerModels.Channels) response.js;
                for (TunerModels.Channel channel3 : channels.data) {
                    // Requires an archive flag other than "0", a name, a genre id and at least one
                    // command; names containing ====, ---- or **** are dropped.
                    if (channel3.archive != null && !channel3.archive.equals("0") && channel3.name != null && channel3.tv_genre_id != null && !channel3.name.contains("====") && !channel3.name.contains("----") && !channel3.name.contains("****") && (channel3.cmds != null && channel3.cmds.length > 0)) {
                        String str = channel3.cmds[0].id;
                        // Only the first command's id is checked; a null or empty id drops the
                        // channel.
                        if (str != null) {
                            if (!TextUtils.isEmpty(str)) {
                                String channelGenre2 = channel3.tv_genre_id;
                                String genreTitle = "";
                                // The title stays empty when the genre id is not cached, so such
                                // channels are grouped under "" but never added to categoryList2.
                                GenreCache genreItem2 = (GenreCache) GenreCache.genresById.get(channelGenre2);
                                if (genreItem2 != null) {
                                    genreTitle = genreItem2.title;
                                }
                                // logos are served from the portal root, not from its /c/ path
                                this.portalUrl = PlaylistLoader.portalRoot(this.portalUrl);
                                // A relative logo name becomes absolute under the portal root, for
                                // example root R and logo a.png give R + misc/logos/320/a.png;
                                // empty names and http or https URLs are kept as they are.
                                if (!channel3.logo.isEmpty() && !channel3.logo.startsWith("http://") && !channel3.logo.startsWith("https://")) {
                                    channel3.logo = this.portalUrl + "misc/logos/320/" + channel3.logo;
                                }
                                // Portal channels are converted to LiveStreams so that both
                                // service types feed the same VodMovieFactory grouping; the stream
                                // id is the numeric channel id as text.
                                LiveStreams channelItem2 = new LiveStreams();
                                channelItem2.setCategoryId(channel3.tv_genre_id);
                                channelItem2.setCategoryName(genreTitle);
                                channelItem2.setName(channel3.name);
                                channelItem2.setStreamIcon(channel3.logo);
                                channelItem2.setStreamId(String.valueOf(channel3.id));
                                // Grouping here is by genre title rather than id, which matches
                                // the names collected into categoryList2.
                                if (genreChannels2.containsKey(channelItem2.getCategoryName())) {
                                    new ArrayList<>();
                                    List<LiveStreams> filteredChannels3 = genreChannels2.get(channelItem2.getCategoryName());
                                    filteredChannels3.add(channelItem2);
                                    if (filteredChannels3.size() > 0) {
                                        genreChannels2.remove(channelItem2.getCategoryName());
                                        genreChannels2.put(channelItem2.getCategoryName(), filteredChannels3);
                                    }
                                } else {
                                    ArrayList<LiveStreams> streamList = new ArrayList<>();
                                    streamList.add(channelItem2);
                                    genreChannels2.put(channelItem2.getCategoryName(), streamList);
                                }
                                // Category names are collected in the order channels first use
                                // them, whereas the panel branch follows the server's category
                                // order.
                                if (channelItem2.getCategoryName() != null && !channelItem2.getCategoryName().equals("") && !categoryList2.contains(channelItem2.getCategoryName())) {
                                    categoryList2.add(channelItem2.getCategoryName());
                                }
                            }
                        }
                    }
                }
                VodMovieFactory.categoryNames = (String[]) categoryList2.toArray(new String[categoryList2.size()]);
                VodMovieFactory.panelChannels = genreChannels2;
                // Unlike the panel branch, an empty grouping here shows an error screen.
                if (genreChannels2.size() <= 0) {
                    errorFragment.useAltPresenter = true;
                    errorFragment.setMessage(getString(R.string.vod_provider_error2, "MACCAT08", getString(R.string.vod_wiz_catchup)));
                    FragmentManager transaction2 = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragTransaction2 = transaction2.beginTransaction();
                    fragTransaction2.replace(android.R.id.content, errorFragment, null);
                    fragTransaction2.commit();
                } else {
                    buildCategoryRows();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFragment errorFragment2 = new ErrorFragment();
                errorFragment2.useAltPresenter = true;
                errorFragment2.setMessage(getString(R.string.vod_provider_error2, "MACCATC006", getString(R.string.vod_wiz_catchup)));
                FragmentManager transaction3 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragTransaction3 = transaction3.beginTransaction();
                fragTransaction3.replace(android.R.id.content, errorFragment2, null);
                fragTransaction3.commit();
            }
        }
        // The listeners are attached in every case, including when no rows were built.
        ItemClickListener clickListener = new ItemClickListener();
        setOnItemViewClickedListener(clickListener);
        setOnItemViewSelectedListener(new ItemSelectedListener());
    }

    /**
     * Presenter for plain text cards, used for the placeholder row that buildCategoryRows adds
     * when there are no category names.
     */
    public final class MessagePresenter extends Presenter {
        @Override // Presenter
        public final void onUnbindViewHolder(Presenter.ViewHolder arg0) {
        }

        @Override // Presenter
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup arg0) {
            TextView textView = new TextView(arg0.getContext());
            // A fixed 200 by 274 cell, made focusable so that D-pad navigation can land on the
            // placeholder.
            textView.setLayoutParams(new ViewGroup.LayoutParams(200, 274));
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setBackgroundColor(ContextCompat.getColor(CatchUpBrowseFragment.this.getContext(), R.color.vod_default_background));
            // -1 is opaque white and 17 is Gravity.CENTER.
            textView.setTextColor(-1);
            textView.setGravity(17);
            return new Presenter.ViewHolder(textView);
        }

        @Override // Presenter
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }
    }

    /**
     * Adds one row per entry of VodMovieFactory.categoryNames, filled with the movies built from
     * that category's grouped channels, then installs rowsAdapter. A category whose movie list is
     * null gets no row, while an empty list still gets an empty row. Rows are appended to whatever
     * rowsAdapter already holds.
     */
    public final void buildCategoryRows() {
        VodCardPresenter p = new VodCardPresenter();
        int listRowAdapter = VodMovieFactory.categoryNames.length;
        for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
            ArrayObjectAdapter e_2Var = new ArrayObjectAdapter(p);
            List<Movie> movies = VodMovieFactory.buildMoviesFromPanelChannels(VodMovieFactory.categoryNames[i]);
            if (movies != null) {
                int j = 0;
                while (true) {
                    // The list is cast to ArrayList, so a list of any other class throws
                    // ClassCastException here.
                    ArrayList arrayList = (ArrayList) movies;
                    if (j >= arrayList.size()) {
                        break;
                    }
                    Movie movie = (Movie) arrayList.get(j);
                    e_2Var.add(movie);
                    j++;
                }
                HeaderItem header = new HeaderItem(0, VodMovieFactory.categoryNames[i]);
                ListRow row = new ListRow(header, e_2Var);
                this.rowsAdapter.add(row);
            }
        }
        // The placeholder row appears only when there are no category names at all, not when every
        // category's list was null.
        if (VodMovieFactory.categoryNames.length <= 0) {
            HeaderItem header2 = new HeaderItem(0, "No Content");
            MessagePresenter mmp = new MessagePresenter();
            ArrayObjectAdapter e_2Var2 = new ArrayObjectAdapter(mmp);
            e_2Var2.add("no content available!");
            ListRow row2 = new ListRow(header2, e_2Var2);
            this.rowsAdapter.add(row2);
        }
        setAdapter(this.rowsAdapter);
    }

    public final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override // OnItemViewSelectedListener
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row e2_2Var = (Row) row;
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                movie.getBgImageUrl();
                ErrorFragment currentError = CatchUpBrowseFragment.errorFragment;
            }
        }
    }

    /**
     * On a channel card click, shows a cancelable dialog titled with the channel. Its positive
     * button opens VerticalGridActivity with the channel and credentials, and its negative button
     * adds or removes the channel on the watchlist.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override // OnItemViewClickedListener
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Movie) {
                final Movie movie = (Movie) item;
                // The intent is built before the dialog so the positive button can start it later;
                // its extras use the keys Movie, host, username, password, macaddress and token.
                final Intent intent = new Intent(CatchUpBrowseFragment.this.getActivity(), (Class<?>) VerticalGridActivity.class);
                intent.putExtra("Movie", movie);
                intent.putExtra("host", CatchUpBrowseFragment.this.serverUrl);
                intent.putExtra("username", CatchUpBrowseFragment.this.username);
                intent.putExtra("password", CatchUpBrowseFragment.this.password);
                intent.putExtra("macaddress", CatchUpBrowseFragment.this.macAddress);
                intent.putExtra("token", CatchUpBrowseFragment.this.authToken);
                AlertDialog.Builder ad = new AlertDialog.Builder(CatchUpBrowseFragment.this.getActivity());
                ad.setCancelable(true);
                ad.setTitle(movie.getTitle());
                ad.setOnCancelListener(new CancelDismissListener());
                ad.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int wich) {
                        dialog.dismiss();
                        CatchUpBrowseFragment.this.getActivity().startActivity(intent);
                    }
                });
                DialogInterface.OnClickListener favoriteListener;
                int favoriteText;
                // Label and action are fixed when the dialog opens: a marked channel gets the
                // remove action (clearPosition), an unmarked one the add action (markHidden).
                if (CatchUpBrowseFragment.this.favorites.isMarkedHidden(movie.getId())) {
                    favoriteListener = new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int wich) {
                            CatchUpBrowseFragment.this.favorites.clearPosition(movie.getId());
                            // populateRows runs right after the store change, so the watchlist row
                            // shows the new state before the dialog closes.
                            CatchUpBrowseFragment.populateRows(CatchUpBrowseFragment.this);
                            dialog.dismiss();
                        }
                    };
                    favoriteText = R.string.vod_remove_from_favorites;
                } else {
                    favoriteListener = new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int wich) {
                            CatchUpBrowseFragment.this.favorites.markHidden(movie.getId());
                            CatchUpBrowseFragment.populateRows(CatchUpBrowseFragment.this);
                            dialog.dismiss();
                        }
                    };
                    favoriteText = R.string.vod_add_to_favorites;
                }
                ad.setNegativeButton(favoriteText, favoriteListener);
                ad.show();
            }
        }
    }

    // Rebuilds the watchlist row from the marked channels of all categories
    public static void populateRows(CatchUpBrowseFragment browseFragment) {
        // Starts from an empty row each time, so the result depends only on the current marks.
        browseFragment.channelAdapter.clear();
        // Holds ids already added, so a channel listed under several categories appears only once.
        ArrayList arrayList = new ArrayList();
        // Categories are walked in categoryNames order, so the watchlist follows that order and
        // then each category's channel order.
        for (int i = 0; i < VodMovieFactory.categoryNames.length; i++) {
            List<Movie> catChannels = VodMovieFactory.buildMoviesFromPanelChannels(VodMovieFactory.categoryNames[i]);
            if (catChannels != null && catChannels.size() > 0) {
                String catName = VodMovieFactory.categoryNames[i];
                for (int j = 0; j < catChannels.size(); j++) {
                    Movie m = catChannels.get(j);
                    boolean addToWatchlist = browseFragment.favorites.isMarkedHidden(m.getId());
                    if (!arrayList.contains(m.getId()) && addToWatchlist) {
                        arrayList.add(m.getId());
                        browseFragment.channelAdapter.add(m);
                    }
                }
            }
        }
        // With no marked channels the row is removed; removing a row that is absent leaves the
        // adapter unchanged.
        if (browseFragment.channelAdapter.size() <= 0) {
            browseFragment.rowsAdapter.remove(browseFragment.categoryRow);
            return;
        }
        // indexOf keeps repeated calls from inserting the row twice; it always goes to the top.
        if (browseFragment.rowsAdapter.indexOf(browseFragment.categoryRow) < 0) {
            browseFragment.rowsAdapter.add(0, browseFragment.categoryRow);
        }
        ArrayObjectAdapter e_2Var = browseFragment.rowsAdapter;
        // Reports the row as changed so Leanback rebinds it with the refilled channelAdapter.
        e_2Var.notifyItemRangeChanged(e_2Var.indexOf(browseFragment.categoryRow), 1);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        // onResume runs on the main thread, so this Handler posts to the main looper; after the 30
        // ms delay the watchlist is rebuilt each time the screen resumes, using the adapters
        // created in onActivityCreated.
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                populateRows(CatchUpBrowseFragment.this);
            }
        }, 30L);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        this.rowsAdapter.clear();
    }
}
