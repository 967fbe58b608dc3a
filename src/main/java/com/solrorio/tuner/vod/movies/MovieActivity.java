/*
 * Movie browsing screen for one category. On creation it shows a provider picker when no service
 * is selected. Otherwise, for a category with extension MACPORTAL and a studio id, it shows a
 * loading spinner, re-authenticates the portal session when needed and starts MovieListLoader on a
 * background thread. The loader reads category and session from this activity, fills the static
 * movieList and swaps in the browse or error fragment. The static exitRequested flag is set on
 * back press and cleared on resume; it lets the loader stop paging and finish the activity.
 */
package com.solrorio.tuner.vod.movies;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.json.PortalClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.wellafen.TvDeviceUtils;
import app.elbelix.VodProviderStepFragment;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class MovieActivity extends FragmentActivity {
    /**
     * Spinner with a status line, added on creation and removed by ShowMovieListRunnable or
     * ShowEmptyErrorRunnable when loading ends.
     */
    public LoadingFragment loadingFragment;
    /**
     * Portal session from PortalClient.getInstance(). MovieListLoader reads its base URL, endpoint
     * path, cache and HTTP client for every page.
     */
    public PortalClient session = null;
    /**
     * Category taken from the "category" intent extra. Its studio id is sent as the category
     * parameter of each list request.
     */
    public Movie category;
    /**
     * Replaced as a whole by MovieListLoader with the deduplicated movies when loading succeeds.
     * Being static, it is shared by every instance and outlives any one of them.
     */
    public static ArrayList<TunerModels.Vod> movieList = new ArrayList<>();
    public static String categoryName = "";
    /**
     * Read by MovieListLoader after each page. While true it stops paging and makes the loader
     * finish this activity instead of showing results.
     */
    public static boolean exitRequested = false;

    public MovieActivity() {
    }

    /**
     * Sets the layout, then chooses between the provider picker and the movie loading flow
     * according to the stored selected service index.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored; the flow below adds them again on every creation.
        super.onCreate(null);
        this.setContentView(R.layout.activity_main);
        // Setup runs on every creation, so a recreated activity starts its own loader and sets
        // category and session.
        {
            this.loadingFragment = new LoadingFragment();
            (new IptvServiceLoader(this)).loadServices();
            // With a selected index of -1 no list is loaded. Instead a guided step with the
            // argument "vod" = 1 is added as root over the content view.
            if (PrefsHelper.getSelectedIndex(this) == -1) {
                VodProviderStepFragment step = new VodProviderStepFragment();
                Bundle args = new Bundle();
                args.putInt("vod", 1);
                step.setArguments(args);
                GuidedStepSupportFragment.addAsRoot(this, step, android.R.id.content);
            } else {
                // The intent must carry a Movie under "category", since it is dereferenced on the
                // next line.
                this.category = (Movie)this.getIntent().getSerializableExtra("category");
                // Only a category with this extension and a non-empty studio id is loaded.
                // Otherwise no fragment is added and no loader starts.
                if (this.category.getExtension().equals("MACPORTAL") && !TextUtils.isEmpty(this.category.getStudioId())) {
                    categoryName = this.category.getTitle();
                    // The spinner goes into the layout placeholder through the platform fragment
                    // manager. Results later replace the content view through the support manager.
                    this.getFragmentManager().beginTransaction().add(R.id.tv_fragment_placeholder, this.loadingFragment).commit();
                    this.session = PortalClient.getInstance();
                    if (this.session != null) {
                        long timeSinceLastRequest = this.session.getTimeSinceLastRequest();
                        // Re-authenticate the portal session before loading the list
                        if (timeSinceLastRequest > 1L && TextUtils.isEmpty(this.session.getWatchdogEvents())) {
                            int selectedIndex = PrefsHelper.getSelectedIndex(this);
                            // connectService runs here on the UI thread during onCreate. When it
                            // returns false an authorization error fragment with code MACMOV08
                            // replaces the content view, but the loader below is still started.
                            boolean authenticated = PortalClient.connectService(this, this.session, selectedIndex, null);
                            if (!authenticated) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            ErrorFragment errorFragment = new ErrorFragment();
                                            errorFragment.setMessage(MovieActivity.this.getString(R.string.vod_error, new Object[]{"MACMOV08", "Authorization failed"}));
                                            errorFragment.useAltPresenter = true;
                                            FragmentManager supportFragmentManager = MovieActivity.this.getSupportFragmentManager();
                                            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                            transaction.replace(16908290, errorFragment, null);
                                            transaction.commit();
                                        } catch (Exception e) {
                                        }

                                    }
                                });
                            }
                        }
                    }

                    // Loading runs off the UI thread. The loader posts page progress and the final
                    // fragment back through runOnUiThread.
                    new Thread(new MovieListLoader(this)).start();
                }
            }
        }

    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Before the base context is attached, non-TV devices get their font scale clamped to the
     * range 1.0 to 1.3, and their density replaced in a new configuration context.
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
            // A screen counts as small when its shorter side is under 800 pixels, for example
            // 720x1280 or 1280x720. A square screen takes the else branch.
            if (width < height && width < 800 || height < width && height < 800) {
                // Example: a font scale of 0.85 becomes 1.0 and 1.5 becomes 1.3, with
                // scaledDensity recomputed as density times the new scale. Values in between are
                // left alone.
                if (fontScale < 1.0f) {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                } else if (fontScale > 1.3f) {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * configuration.fontScale;
                    base.getResources().updateConfiguration(configuration, metrics);
                }

                // Small screens get densityDpi 213 through a derived context, while the font
                // change above is applied to the existing resources.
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

                // Larger screens use DisplayMetrics.DENSITY_DEVICE_STABLE, the device density
                // without the user's display-size setting.
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    newBase = base.createConfigurationContext(configuration);
                }
            }
        }

        // newBase is the original context unless a density override produced a new one.
        super.attachBaseContext(newBase);
    }

    /**
     * Marks an exit so that a running MovieListLoader stops after its current page and finishes
     * the activity rather than showing results.
     */
    @Override
    public final void onBackPressed() {
        exitRequested = true;
        super.onBackPressed();
    }

    /**
     * Clears the exit flag each time the activity comes to the foreground, including right after
     * onCreate.
     */
    @Override
    public final void onResume() {
        super.onResume();
        exitRequested = false;
    }

    /**
     * Spinner with a status text below it. The text view is kept in a static field so that the
     * loader's page updates can reach it.
     */
    public static final class LoadingFragment extends Fragment {
        /**
         * Assigned only when the container is a FrameLayout. Otherwise it keeps its earlier value,
         * possibly null, and LoadingPageTextUpdater's catch absorbs any failure.
         */
        public static TextView messageView;

        public LoadingFragment() {
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
            // Returns only the progress bar as the fragment view. The text view is added straight
            // to the container, not to the returned view.
            ProgressBar v = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100, 17);
                v.setLayoutParams(layoutParams);
                ViewGroup.MarginLayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, 100, 17);
                // The 130-pixel top margin places the text below the 100-pixel-high spinner, which
                // uses the same gravity.
                layoutParams2.setMargins(0, 130, 0, 0);
                TextView textView = new TextView(this.getActivity());
                textView.setId(717593850);
                textView.setText("Please Wait Loading Content....");
                textView.setTextAlignment(1);
                textView.setGravity(1);
                textView.setLayoutParams(layoutParams2);
                container.addView(textView);
                // Looked up by its fixed id, so the static reference points at the text view just
                // added.
                messageView = (TextView)container.findViewById(717593850);
            }

            return v;
        }
    }

}
