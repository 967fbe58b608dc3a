/*
 * Opens the series detail screen. It reads the selected service from stored preferences, shows a
 * progress spinner, fetches the seasons and episodes of the series passed in the intent, then
 * swaps in SeriesDetailFragment with them as arguments. Service type 1002 builds a get_series_info
 * URL on the calling thread and parses the JSON with Gson, trying a fresh cache entry, then the
 * network, then a stale cache entry. Service type 1004 runs on a worker thread, asks the portal
 * client for the series list and builds SeasonsDetail and EpisodeDetails objects itself, or shows
 * an ErrorFragment when nothing comes back. On non-TV devices attachBaseContext clamps the font
 * scale and forces a display density before any resources load.
 */
package com.solrorio.tuner.vod.series;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tuner.model.EpisodeDetails;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.SeasonsDetail;
import com.solrorio.tuner.model.SeasonsEpisodes;
import com.solrorio.tuner.model.SeriesStreams;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import app.vod.series.AuthErrorDialogTask;
import app.vod.series.SeriesDetailFragment;

import app.wellafen.TvDeviceUtils;

import com.solrorio.tuner.util.IptvServiceLoader;

import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

import app.json.PortalClient;
import app.json.SeasonsEpisodesTypeA;
import app.json.SeasonsEpisodesTypeB;
import app.json.SeasonsEpisodesTypeC;
import app.json.XtreamApiClient;

/**
 * SeriesDetailsActivity
 *
 * Loads series information from the portal of the selected service (service type 1002
 * or 1004), builds the seasons and episodes and displays them in SeriesDetailFragment.
 * Shows a loading fragment while the data is fetched.
 */
public class SeriesDetailsActivity extends FragmentActivity {

    /**
     * Shared list of configured services, replaced by IptvServiceLoader on every fresh onCreate;
     * the index stored by PrefsHelper picks one entry from it.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();

    // ── State ─────────────────────────────────────────────────────────────────
    public Movie movie;
    /**
     * Progress spinner added to tv_fragment_placeholder through the platform fragment manager;
     * each load path removes it through that same manager once details or an error are shown.
     */
    public LoadingFragment loadingFragment;
    /**
     * Connection values come from the intent extras. seriesId starts as the movie's video URL and,
     * on the 1004 path, is cut to the part before the first ':'.
     */
    public String host, username, password, seriesId;
    /**
     * Service type of the selected entry, or -1 when the stored index is negative; only 1002 and
     * 1004 start a load, so any other value leaves the spinner on screen.
     */
    public int serviceType;

    /**
     * Series header (name, plot, cover) passed to the detail fragment as "movieinfo"; on the 1002
     * path it stays null when no source gave a result.
     */
    public SeriesStreams seriesInfo;
    /**
     * Seasons and episodes passed as "seasonsEpisodes"; only the 1002 path stores its result here,
     * while the 1004 path hands its own local object to the fragment.
     */
    public SeasonsEpisodes seasonsEpisodes;

    /**
     * The 1002 branch finishes all its work before onCreate returns, while the 1004 branch returns
     * at once and finishes on a worker thread.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the framework restores the fragments already attached, so the load and the
        // spinner are not repeated.
        if (savedInstanceState != null) return;

        Fragment errorFragment   = new ErrorFragment();
        this.loadingFragment     = new LoadingFragment();

        // Services are reloaded before the index is read, so the lookup below matches the stored
        // list.
        services                 = new IptvServiceLoader(this).load();
        int selectedIndex        = PrefsHelper.getSelectedIndex(this);
        serviceType      = selectedIndex > -1 ? services.get(selectedIndex).getServiceType() : -1;
        // Uses getFragmentManager because LoadingFragment extends the platform Fragment, not the
        // androidx one.
        getFragmentManager().beginTransaction().add(
                R.id.tv_fragment_placeholder, loadingFragment).commit();
        // The incoming Movie supplies the series id (its video URL) and, on the 1004 path, also
        // the category id, title, plot and cover.
        this.movie               = (Movie) getIntent().getSerializableExtra("Movie");

        PrefsHelper.saveSelection(this);

        this.host     = getIntent().getStringExtra("host");
        this.username = getIntent().getStringExtra("username");
        this.password = getIntent().getStringExtra("password");
        String macAddress   = getIntent().getStringExtra("macaddress");

        if (serviceType == 1002) {
                    this.seriesId = movie.getVideoUrl();

                    // Configures the shared client singleton with trimmed credentials; init is
                    // called before the client's cacheDir, cacheStore and HTTP client are used
                    // below.
                    XtreamApiClient xc = XtreamApiClient.getInstance();
                    xc.setServerUrl(host);
                    xc.username = username.trim();
                    xc.password = password.trim();
                    xc.init(SeriesDetailsActivity.this);

                    final String streamId = seriesId;
                    // HttpUrl adds and encodes each query parameter. The full URL string then
                    // serves both as the request target and as the cache key for all three
                    // sources.
                    HttpUrl.Builder urlBuilder = HttpUrl.get(xc.serverUrl + xc.apiEndpoint).newBuilder();
                    urlBuilder.addQueryParameter("username", xc.username);
                    urlBuilder.addQueryParameter("password", xc.password);
                    urlBuilder.addQueryParameter("action", "get_series_info");
                    urlBuilder.addQueryParameter("series_id", streamId);
                    HttpUrl url = urlBuilder.build();
                    String urlStr = url.toString();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(urlStr);
                    requestBuilder.addHeader("Connection", "keep-alive");
                    requestBuilder.addHeader("Accept", "*/*");
                    requestBuilder.addHeader("Accept-Encoding", "identity");
                    requestBuilder.addHeader("User-Agent", xc.userAgent);
                    Request request = requestBuilder.build();

                    // Check fresh cache first
                    JSONObject freshCache = CacheManager.readCacheObject(xc.cacheDir, urlStr, false);
                    // result holds whichever source parses first, and loaded marks success. A
                    // fresh cache hit that parses to null skips the network and goes straight to
                    // the stale entry.
                    SeasonsEpisodes result = null;
                    boolean loaded = false;
                    try {
                        if (freshCache != null) {
                            // The same Gson setup is used in all three parses, lenient and with
                            // EpisodeInfoTypeAdapterFactory registered; only the type token passed
                            // to fromJson differs.
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.enableComplexMapKeySerialization();
                            gsonBuilder.disableHtmlEscaping();
                            gsonBuilder.setLenient();
                            gsonBuilder.serializeNulls();
                            gsonBuilder.registerTypeAdapterFactory(new XtreamApiClient.EpisodeInfoTypeAdapterFactory());
                            result = gsonBuilder.create().fromJson(freshCache.toString(), new SeasonsEpisodesTypeA().getType());
                            loaded = result != null;
                        } else {
                            // Network
                            try (Response response = xc.createHttpClient().newCall(request).execute()) {
                                // Any status other than 200 leaves loaded false and falls through
                                // to the stale cache.
                                if (response.code() == 200) {
                                    String body;
                                    try {
                                        ResponseBody responseBody = response.body();
                                        // A missing or unreadable body becomes the empty string;
                                        // Gson returns null for empty input, so nothing is cached
                                        // and loaded stays false.
                                        body = responseBody != null ? responseBody.string() : "";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        body = "";
                                    }

                                    try {
                                        GsonBuilder gsonBuilder = new GsonBuilder();
                                        gsonBuilder.enableComplexMapKeySerialization();
                                        gsonBuilder.disableHtmlEscaping();
                                        gsonBuilder.setLenient();
                                        gsonBuilder.serializeNulls();
                                        gsonBuilder.registerTypeAdapterFactory(new XtreamApiClient.EpisodeInfoTypeAdapterFactory());
                                        result = gsonBuilder.create().fromJson(body, new SeasonsEpisodesTypeB().getType());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        result = null;
                                    }

                                    // Only a body that parsed to a non-null object is written to
                                    // the cache, asynchronously, under the URL key.
                                    if (result != null) {
                                        // Cache the response for future use
                                        xc.cacheStore.writeCacheAsync(10080, xc.cacheDir, urlStr, body);
                                        loaded = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // ── Stale cache ───────────────────────────────────────────
                    if (!loaded) {
                        // Clears result so that only the stale-cache parse decides what is kept
                        // from here on.
                        result = null;
                        JSONObject staleCache = CacheManager.readCacheObject(
                                xc.cacheDir, urlStr, true);
                        if (staleCache != null) {
                            try {
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.enableComplexMapKeySerialization();
                                gsonBuilder.disableHtmlEscaping();
                                gsonBuilder.setLenient();
                                gsonBuilder.serializeNulls();
                                gsonBuilder.registerTypeAdapterFactory(new XtreamApiClient.EpisodeInfoTypeAdapterFactory());
                                result = gsonBuilder.create().fromJson(staleCache.toString(), new SeasonsEpisodesTypeC().getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                                result = null;
                            }
                        }
                    }

                    // A null result keeps the field's earlier value, which is null on a first
                    // create.
                    if (result != null) {
                        this.seasonsEpisodes = result;
                    }

                    // When no source gave data, movie keeps the intent's copy, and seriesInfo and
                    // seasonsEpisodes reach the fragment as null.
                    if (seasonsEpisodes != null) {
                        this.seriesInfo = seasonsEpisodes.getInfo();
                        this.seriesInfo.toString();

                        // Rebuild movie details from series info
                        this.movie = new Movie();
                        // The new Movie takes its id from AppUtils.sha256Hex of the series name,
                        // and its title, description and image from the header.
                        movie.setId(AppUtils.sha256Hex(seriesInfo.getName()));
                        movie.setTitle(seriesInfo.getName());
                        movie.setDescription(seriesInfo.getPlot());
                        movie.setCardImageUrl(seriesInfo.getCover());
                    }
                    // Writes the rebuilt Movie back so later readers of the intent's "Movie" extra
                    // see the series header values.
                    getIntent().putExtra("Movie", this.movie);
                    Fragment fragment = new SeriesDetailFragment();
                    Bundle episodeBundle = new Bundle();
                    episodeBundle.putSerializable("movieinfo", seriesInfo);
                    episodeBundle.putSerializable("seasonsEpisodes", seasonsEpisodes);
                    fragment.setArguments(episodeBundle);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The detail fragment replaces android.R.id.content through the support
                    // manager, while the spinner lives in the platform manager and must be removed
                    // separately.
                    ft.replace(android.R.id.content, fragment, null);
                    ft.commit();
                    getFragmentManager().beginTransaction()
                            .remove(loadingFragment).commit();

        } else if (serviceType == 1004) {
                // Looper.prepare gives this worker thread a Looper, so a Handler can be created on
                // it during the blocking portal calls.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            // Waits one second before the portal calls; an interrupt is only
                            // logged and the thread carries on.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        seriesId = movie.getVideoUrl();

                        // The Movie's studio id carries the category id for the portal request.
                        final String cat_id = movie.getStudioId();

                        PortalClient portal = PortalClient.getInstance();
                        // Reconnects only when a portal instance exists, getTimeSinceLastRequest()
                        // exceeds 1 and no watchdog events are reported. A failed connect posts
                        // AuthErrorDialogTask to the UI thread, but loading still continues.
                        if (portal != null && portal.getTimeSinceLastRequest() > 1
                                && TextUtils.isEmpty(portal.getWatchdogEvents())) {
                            if (!PortalClient.connectService(
                                    SeriesDetailsActivity.this, portal,
                                    PrefsHelper.getSelectedIndex(SeriesDetailsActivity.this), null))
                                runOnUiThread(new AuthErrorDialogTask(SeriesDetailsActivity.this));
                        }

                        TunerModels.SvrResponse<TunerModels.VodList> seriesList = null;

                        // Any exception here, including one from a null portal, leaves seriesList
                        // null and leads to the error screen below.
                        try {
                            seriesList = portal.getSeriesList(cat_id, seriesId);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // Local containers filled from the portal response; they go to the
                        // fragment directly and are not stored in the seasonsEpisodes field.
                        SeasonsEpisodes seaep_data = new SeasonsEpisodes();
                        SeriesStreams series_info = new SeriesStreams();
                        ArrayList<SeasonsDetail> sessdet = new ArrayList<SeasonsDetail>();
                        ArrayList<EpisodeDetails> epidet = new ArrayList<EpisodeDetails>();
                        HashMap<String, List<EpisodeDetails>> episodes =
                                new HashMap<String, List<EpisodeDetails>>();

                        // A null list and a list with a null js both show the error screen, each
                        // with a different code.
                        if (seriesList != null && seriesList.js != null) {

                            String season_parts = "";
                            String season_series = "";

                            // Keeps only the part before the first ':', so "4521:2" becomes
                            // "4521". "4521:" splits into a single part and stays unchanged, so
                            // the parse below fails and is only logged.
                            if (seriesId.contains(":")) {
                                String[] parts = seriesId.split(":");
                                if (parts != null && parts.length > 1)
                                    seriesId = parts[0];
                            }
                            try {
                                // A non-numeric id is logged and the series id is left unset; the
                                // rest of the header still comes from the Movie.
                                series_info.setSeriesId(Integer.valueOf(seriesId));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            series_info.setCover(movie.getCardImageUrl());
                            series_info.setName(movie.getTitle());
                            series_info.setPlot(movie.getDescription());
                            series_info.setCategoryId(movie.getStudioId());

                            // One SeasonsDetail is added for each entry in js.data, even when its
                            // episode list is empty; only non-empty entries get their fields
                            // filled and their episodes built.
                            for (int i = 0; i < seriesList.js.data.length; i++) {
                                SeasonsDetail sesdet = new SeasonsDetail();

                                List<String> getEps = seriesList.js.data[i].series;

                                // reset the id parts for every season
                                season_parts = "";
                                season_series = "";

                                if (getEps != null && getEps.size() > 0) {
                                    // A season id "12:3" gives season_series "12" and season_parts
                                    // "3"; an id without ':' leaves both empty.
                                    if (seriesList.js.data[i].id.contains(":")) {
                                        String[] parts = seriesList.js.data[i].id.split(":");

                                        if (parts != null && parts.length > 1) {
                                            season_series = parts[0];
                                            season_parts = parts[1];
                                        }
                                    }
                                    sesdet.setAirDate(seriesList.js.data[i].week_and_more);
                                    sesdet.setCover(seriesList.js.data[i].screenshot_uri);
                                    // The season number is set only when the id had a series part;
                                    // a part that does not parse falls back to the 1-based
                                    // position i + 1.
                                    if (!TextUtils.isEmpty(season_series)) {
                                        try {
                                            sesdet.setSeasonNumber(Integer.valueOf(season_parts));
                                        } catch (Exception e) {
                                            sesdet.setSeasonNumber(i + 1);
                                            e.printStackTrace();
                                        }
                                    }

                                    sesdet.setEpisodeCount(seriesList.js.data[i].series.size());
                                    if (!TextUtils.isEmpty(season_series) &&
                                            !TextUtils.isEmpty(season_parts)) {
                                        try {
                                            // The two numbers are added, not joined as strings, so
                                            // "12:3" gives id 15. Without both parts, or on a
                                            // parse error, the loop index i is used instead.
                                            sesdet.setId(Integer.valueOf(season_series) +
                                                    Integer.valueOf(season_parts));
                                        } catch (Exception e) {
                                            sesdet.setId(i);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        sesdet.setId(i);
                                    }

                                    sesdet.setName(seriesList.js.data[i].name);
                                    sesdet.setOverview(seriesList.js.data[i].description);

                                    sesdet.setCoverBig(seriesList.js.data[i].screenshot_uri);
                                }
                                sessdet.add(sesdet);

                                if (seriesList.js.data[i].series != null &&
                                        seriesList.js.data[i].series.size() > 0) {
                                    // Each season gets a new list, so seasons never share episode
                                    // entries.
                                    epidet = new ArrayList<EpisodeDetails>();
                                    for (int j = 0; j < seriesList.js.data[i].series.size(); j++) {
                                        EpisodeDetails episodedetails = new EpisodeDetails();
                                        try {
                                            // Each string in series is one episode number. All
                                            // episodes of a season share its added date,
                                            // screenshot, category and cmd, and the cmd becomes
                                            // the episode id.
                                            String episodeid = seriesList.js.data[i].series.get(j);
                                            episodedetails.setAdded(seriesList.js.data[i].added);
                                            episodedetails.setEpisodeNumber(seriesList.js.data[i].series.get(j));
                                            episodedetails.setSeriesId(season_series);
                                            // Follows the season's rule, taking the number after
                                            // ':' if it parses and otherwise i + 1; unlike the
                                            // season, the episode always gets a number, even when
                                            // the id had no ':'.
                                            if (!TextUtils.isEmpty(season_parts)) {
                                                try {
                                                    episodedetails.setSeasonNumber(Integer.valueOf(season_parts));
                                                } catch (Exception e) {
                                                    episodedetails.setSeasonNumber(i + 1);
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                episodedetails.setSeasonNumber(i + 1);
                                            }
                                            episodedetails.setMovieImage(seriesList.js.data[i].screenshot_uri);
                                            // Builds a suffix such as "S (3) E (5)" from the
                                            // season number just set and the episode string,
                                            // appended to the series title.
                                            String original_title = "S (" + episodedetails.getSeasonNumber() +
                                                    ") E (" + seriesList.js.data[i].series.get(j) + ")";
                                            episodedetails.setTitle(movie.getTitle() + " " + original_title);
                                            episodedetails.setId(seriesList.js.data[i].cmd);
                                            episodedetails.setCategoryId(seriesList.js.data[i].category_id);
                                            episodedetails.setMovieImage(seriesList.js.data[i].screenshot_uri);
                                            epidet.add(episodedetails);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Episodes are keyed by the season part of the id, e.g. "3"
                                    // for "12:3"; an id without ':' uses the empty string as its
                                    // key.
                                    episodes.put(season_parts, epidet);
                                }
                            }

                            seaep_data.setSeasons(sessdet);
                            seaep_data.setEpisodes(episodes);
                            seaep_data.setInfo(series_info);
                        }
                        else
                        {
                            // commitAllowingStateLoss lets these commits go through even if the
                            // activity saved its state while the thread was running.
                            getFragmentManager().beginTransaction()
                                    .remove(loadingFragment).commitAllowingStateLoss();
                            ErrorFragment errordialog = new ErrorFragment();
                            errordialog.setMessage(getString(R.string.vod_service_error2,
                                    seriesList == null ? "MACSER12" : "MACSER11"));
                            errordialog.useAltPresenter = true;
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(android.R.id.content, errordialog, null);
                            ft.commitAllowingStateLoss();
                            // Ends the worker thread without building a Movie or a detail
                            // fragment.
                            return;
                        }

                        // Rebuilds the Movie from the header assembled above, the same way the
                        // 1002 path does.
                        seriesInfo = seaep_data.getInfo();

                        movie = new Movie();
                        if (seriesInfo != null) {
                            seriesInfo.toString();
                            movie.setId(AppUtils.sha256Hex(seriesInfo.getName()));
                            movie.setTitle(seriesInfo.getName());
                            movie.setDescription(seriesInfo.getPlot());
                            movie.setCardImageUrl(seriesInfo.getCover());
                            getIntent().putExtra(
                                    "Movie", movie);
                            Fragment fragment = new SeriesDetailFragment();
                            Bundle episodeBundle = new Bundle();
                            episodeBundle.putSerializable("movieinfo", seriesInfo);
                            episodeBundle.putSerializable("seasonsEpisodes", seaep_data);
                            fragment.setArguments(episodeBundle);
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(android.R.id.content, fragment, null);
                            ft.commitAllowingStateLoss();
                            getFragmentManager().beginTransaction()
                                    .remove(loadingFragment).commitAllowingStateLoss();

                        } else {
                            // A null header shows a provider error in place of the detail screen.
                            getFragmentManager().beginTransaction()
                                    .remove(loadingFragment).commitAllowingStateLoss();
                            ErrorFragment errorFragment = new ErrorFragment();
                            errorFragment.setMessage(getString(R.string.vod_provider_error2, "MACSER05", getString(R.string.vod_wiz_series)));
                            errorFragment.useAltPresenter = true;
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(android.R.id.content, errorFragment, null);
                            ft.commitAllowingStateLoss();
                        }
                    }
                }).start();
        }
    }

    // ── Loading placeholder ───────────────────────────────────────────────────

    public static final class LoadingFragment extends android.app.Fragment {
        /**
         * Returns a bare ProgressBar. Inside a FrameLayout it is 100 × 100 pixels and centered,
         * since gravity 17 is Gravity.CENTER; other containers keep its default layout params.
         */
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ProgressBar pb = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100, 17);
                pb.setLayoutParams(params);
            }
            return pb;
        }
    }

    /**
     * Runs before onCreate, so the adjusted Context applies to every resource this activity loads.
     * For example, fontScale 0.85 with density 2.0 becomes 1.0, and scaledDensity becomes 2.0.
     */
    @Override
    public final void attachBaseContext(Context base) {
        // **SPECIAL HANDLING FOR NON-TV DEVICES**
        if (!TvDeviceUtils.isTvDevice(base)) {
            // read the current display metrics
            DisplayMetrics metrics = base.getResources().getDisplayMetrics();
            Configuration configuration = base.getResources().getConfiguration();

            WindowManager wm = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);

            // Refreshes the metrics from the default display, so width and height match its
            // current size and orientation.
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // keep the font scale between 1.0 and 1.3
            float fontScale = configuration.fontScale;
            // A short side under 800 px, e.g. a 720×1280 portrait screen, takes this branch; a
            // square screen fails both tests and takes the other branch.
            if ((width < height && width < 800) || (height < width && height < 800)) {
                if (fontScale < 1.0) {
                    configuration.fontScale = (float) 1.0;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    // updateConfiguration changes base's own Resources in place, while the density
                    // change below builds a new Context instead.
                    base.getResources().updateConfiguration(configuration, metrics);
                } else if (fontScale > 1.3) {
                    configuration.fontScale = (float) 1.3;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    base.getResources().updateConfiguration(configuration, metrics);
                }
                // Small screens are forced to the TV density; createConfigurationContext returns a
                // new Context that replaces base before it reaches super.
                if (metrics.densityDpi != DisplayMetrics.DENSITY_TV) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_TV;
                    base = base.createConfigurationContext(configuration);
                }

            } else {
                if (fontScale < 1.0) {
                    configuration.fontScale = (float) 1.0;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    base.getResources().updateConfiguration(configuration, metrics);
                } else if (fontScale > 1.3) {
                    configuration.fontScale = (float) 1.3;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    base.getResources().updateConfiguration(configuration, metrics);
                }
                // Larger screens are pinned to the stable device density instead of the TV one.
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    base = base.createConfigurationContext(configuration);
                }

            }
        }
        // Receives the possibly replaced Context; passing the original one would drop the density
        // change.
        super.attachBaseContext(base);
    }
}
