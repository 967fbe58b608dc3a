/*
 * Shows the details screen for one movie passed in the intent. On first creation it loads the
 * services and puts a spinner in the placeholder. The selected service's type then picks the path.
 * One path requests get_vod_info from the host's player_api.php with the intent's credentials and
 * hands the result to MovieInfoResponseListener. The other builds the info from the Movie itself
 * on a worker thread, resolves a link through the portal session and picks related movies for
 * MovieDetailsShowRunnable. attachBaseContext applies the same font and density adjustment on
 * non-TV devices as MovieActivity.
 */
package com.solrorio.tuner.vod.movies;

import android.app.Fragment;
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

import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.VodInfo;
import com.solrorio.tuner.model.pojo.VodInfoPojo;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tv.R;

import app.vod.browse.MovieDetailsFragment;
import app.json.PortalClient;
import network.HttpClientFactory;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.wellafen.TvDeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class MovieDetailsActivity extends FragmentActivity {
    /**
     * Spinner added on first creation. Both paths hand this activity to the classes that later
     * show the results.
     */
    public ProgressFragment progressFragment;
    /**
     * Movie from the "Movie" intent extra. For service type 1002 its video URL is the VOD id and
     * its extension is the category id.
     */
    public Movie movie;
    /**
     * userAgent comes from preferences. Host, username and password come from intent extras and
     * are used only to build the 1002 request.
     */
    public String userAgent;
    public String host;
    public String username;
    public String password;
    /**
     * Type of the selected service. Only 1002 and 1004 start a load; any other value leaves just
     * the spinner on screen.
     */
    public int serviceType;
    /**
     * Static list, reloaded on each first creation and indexed by the selected service index.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static ErrorFragment errorFragment;
    /**
     * Link returned by session.createVodLink on the 1004 path, or the raw video URL when that call
     * returns null.
     */
    public String resolvedVodId = null;

    public MovieDetailsActivity() {
    }

    /**
     * All setup sits inside the savedInstanceState == null check. A recreated activity keeps the
     * restored fragments and leaves its fields, including movie, unset.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            errorFragment = new ErrorFragment();
            this.progressFragment = new ProgressFragment();
            services = (new IptvServiceLoader(this)).loadServices();
            int selectedServiceIndex = PrefsHelper.getSelectedIndex(this);
            // The selected index must be a valid position in the freshly loaded list, because it
            // is used without a bounds check.
            IptvService service = (IptvService)services.get(selectedServiceIndex);
            this.serviceType = service.getServiceType();
            this.getFragmentManager().beginTransaction().add(R.id.tv_fragment_placeholder, this.progressFragment).commit();
            this.movie = (Movie)this.getIntent().getSerializableExtra("Movie");
            this.movie.toString();
            this.userAgent = PrefsHelper.getUserAgent(this);
            this.host = this.getIntent().getStringExtra("host");
            this.username = this.getIntent().getStringExtra("username");
            this.password = this.getIntent().getStringExtra("password");
            if (this.serviceType == 1002) {
                // On the 1002 path both ids go to MovieInfoResponseListener together with the
                // parsed VodInfo.
                String vod_id = this.movie.getVideoUrl();
                String category_id = this.movie.getExtension();
                // The response may come from the HTTP cache if it is up to 60 minutes old, stale
                // or not. The request is tagged with this activity and sent at high priority.
                AndroidNetworking.get(this.host + "/player_api.php").addQueryParameter("username", this.username).addQueryParameter("password", this.password).addQueryParameter("action", "get_vod_info").addQueryParameter("vod_id", vod_id).setUserAgent(this.userAgent).setOkHttpClient(HttpClientFactory.getInstance().createClient(this)).setMaxAgeCacheControl(60, TimeUnit.MINUTES).setMaxStaleCacheControl(60, TimeUnit.MINUTES).addHeaders("Connection", "keep-alive").setPriority(Priority.HIGH).setTag(this).build().getAsObject(VodInfo.class, new MovieInfoResponseListener(this, vod_id, category_id));
            } else if (this.serviceType == 1004) {
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        Looper.prepare();

                        // The worker first gets a Looper, then waits one second before building
                        // the details. An interrupt only prints the trace and continues.
                        try {
                            Thread.currentThread();
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The details come from the Movie itself rather than a server call: the
                        // title becomes the name, the studio the genre, the description the plot,
                        // and the card image URL the movie image.
                        VodInfo vodInfo = new VodInfo();
                        VodInfoPojo vodInfoPojo = new VodInfoPojo();
                        vodInfoPojo.setName(MovieDetailsActivity.this.movie.getTitle());
                        vodInfoPojo.setGenre(MovieDetailsActivity.this.movie.getStudio());
                        vodInfoPojo.setPlot(MovieDetailsActivity.this.movie.getDescription());
                        vodInfoPojo.setMovieImage(MovieDetailsActivity.this.movie.getCardImageUrl());
                        vodInfo.setInfo(vodInfoPojo);
                        MovieDetailsFragment detailsFragment = new MovieDetailsFragment();
                        // Here re-authentication happens on the worker thread. On failure an error
                        // runnable is posted, but the link is still resolved and the details are
                        // still shown.
                        PortalClient session = PortalClient.getInstance();
                        if (session != null) {
                            long timeSinceLastRequest = session.getTimeSinceLastRequest();
                            // Re-authenticate the portal session before resolving the link
                            if (timeSinceLastRequest > 1L && TextUtils.isEmpty(session.getWatchdogEvents())) {
                                int selectedIndex = PrefsHelper.getSelectedIndex(MovieDetailsActivity.this);
                                boolean authenticated = PortalClient.connectService(MovieDetailsActivity.this, session, selectedIndex, null);
                                if (!authenticated) {
                                    MovieDetailsActivity.this.runOnUiThread(new MovieDetailsErrorRunnable(MovieDetailsActivity.this));
                                }
                            }
                        }

                        // The session builds a link from the video URL. A null result falls back
                        // to the unchanged video URL.
                        MovieDetailsActivity.this.resolvedVodId = session.createVodLink(MovieDetailsActivity.this.movie.getVideoUrl());
                        if (MovieDetailsActivity.this.resolvedVodId == null) {
                            MovieDetailsActivity.this.resolvedVodId = MovieDetailsActivity.this.movie.getVideoUrl();
                        }

                        String baseUrl = session.portalUrl;
                        // Related movies are built from VOD details for the same studio value,
                        // with the session's portal URL as the base.
                        ArrayList<Movie> allMovies = (ArrayList<Movie>)VodMovieFactory.buildMoviesFromVodDetails(MovieDetailsActivity.this.movie.getStudio(), baseUrl);
                        ArrayList<Movie> selectedMovies = new ArrayList<>();
                        // Pick up to 30 random related movies
                        if (allMovies != null && allMovies.size() > 0) {
                            // Shuffling before taking the head gives a random pick: 45 candidates
                            // yield 30, 12 yield all 12, and none yield an empty list.
                            Collections.shuffle(allMovies);
                            int cnt = 30;
                            if (allMovies.size() < 30) {
                                cnt = allMovies.size();
                            }

                            for(int i = 0; i < cnt; ++i) {
                                selectedMovies.add((Movie)allMovies.get(i));
                            }
                        }

                        // The info, the related movies and a new details fragment go to
                        // MovieDetailsShowRunnable on the UI thread.
                        MovieDetailsActivity.this.runOnUiThread(new MovieDetailsShowRunnable(MovieDetailsActivity.this, vodInfo, selectedMovies, detailsFragment));
                    }
                })).start();
            }

        }
    }

    /**
     * On non-TV devices the font scale is held to 1.0 to 1.3. Density becomes 213 when the shorter
     * screen side is under 800 pixels, and the stable device density otherwise.
     */
    @Override
    public final void attachBaseContext(Context base) {
        Context newBase = base;
        if (!TvDeviceUtils.isTvDevice(base)) {
            DisplayMetrics metrics = base.getResources().getDisplayMetrics();
            Configuration configuration = base.getResources().getConfiguration();
            ((WindowManager)base.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            float fontScale = configuration.fontScale;
            if (width < height && width < 800 || height < width && height < 800) {
                if (fontScale < 1.0f) {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                } else if (fontScale > 1.3f) {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                }

                if (metrics.densityDpi != 213) {
                    configuration.densityDpi = 213;
                    newBase = base.createConfigurationContext(configuration);
                }
            } else {
                if (fontScale < 1.0f) {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                } else if (fontScale > 1.3f) {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                }

                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    newBase = base.createConfigurationContext(configuration);
                }
            }
        }

        super.attachBaseContext(newBase);
    }

    /**
     * Bare spinner shown while the details load. It is sized 100 by 100 pixels only inside a
     * FrameLayout container.
     */
    public static final class ProgressFragment extends Fragment {
        public ProgressFragment() {
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
            ProgressBar v = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100, 17);
                v.setLayoutParams(layoutParams);
            }

            return v;
        }
    }
}
