/*
 * Hosts the series listing for one VOD category. onCreate shows a loading fragment, makes sure a
 * provider is chosen and the portal session is connected, and starts FetchSeriesTask on a new
 * thread. That task works through static fields shared with it: it polls backPressed between pages
 * and fills vodList before the series fragment is shown. attachBaseContext adjusts font scale and
 * density on non-TV devices before any view is created, and LoadingFragment supplies the spinner
 * and the status text that PageLoadingRunnable updates.
 */
package com.solrorio.tuner.vod.series;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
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

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;

import java.util.ArrayList;

import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

import app.json.PortalClient;

import app.wellafen.TvDeviceUtils;

import app.elbelix.VodProviderStepFragment;

public class SeriesActivity extends FragmentActivity {
    /**
     * Static, so shared by every instance and by the fetch thread; categoryName holds the current
     * category title and vodList the last fetched series.
     */
    public static String categoryName = "";
    public static ArrayList<TunerModels.Vod> vodList = new ArrayList<>();
    /**
     * Set on back and cleared in onResume; a running FetchSeriesTask checks it between pages to
     * stop early.
     */
    public static boolean backPressed = false;
    /**
     * Added through the platform fragment manager, so removal must use getFragmentManager() too,
     * as the show and error runnables do.
     */
    public LoadingFragment loadingFragment;
    public Movie category = null;
    public PortalClient portalSession = null;

    static {
        new ArrayList<>();
    }

    @Override
    public final void onBackPressed() {
        backPressed = true;
        PortalClient.endpointRetried = true;
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored; the flow below adds them again on every creation.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Loading runs on every creation, so a recreated activity starts its own fetch and has
        // its own loadingFragment.
        {
            this.loadingFragment = new LoadingFragment();
            new IptvServiceLoader(this).load();
            int provider_type = PrefsHelper.getProviderType(this);
            // With no provider chosen (-1), the provider wizard is shown as root with the "vod"
            // argument set to 1, and nothing is fetched.
            if (provider_type == -1) {
                VodProviderStepFragment vodsf = new VodProviderStepFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("vod", 1);
                vodsf.setArguments(bundle);
                GuidedStepSupportFragment.addAsRoot(this, vodsf, android.R.id.content);
                return;
            }
            // The "category" extra must be present, since a null extra fails at getExtension().
            Movie extras = (Movie) getIntent().getSerializableExtra("category");
            this.category = extras;
            // Only MACPORTAL categories with a non-empty studio id load anything; for any other
            // category only the layout is shown.
            if (extras.getExtension().equals("MACPORTAL") && !TextUtils.isEmpty(this.category.getStudioId())) {
                categoryName = this.category.getTitle();
                getFragmentManager().beginTransaction().add(R.id.tv_fragment_placeholder, this.loadingFragment).commit();
                PortalClient pc = PortalClient.getInstance();
                this.portalSession = pc;
                if (pc != null) {
                    // Reconnects only when getTimeSinceLastRequest() exceeds 1 and no watchdog
                    // events are pending; connectService is called from onCreate and its boolean
                    // result is awaited here.
                    if (pc.getTimeSinceLastRequest() > 1 && TextUtils.isEmpty(this.portalSession.getWatchdogEvents())) {
                        int provider_type2 = PrefsHelper.getProviderType(this);
                        boolean ok = PortalClient.connectService(this, this.portalSession, provider_type2, null);
                        if (!ok) {
                            // On failure the loading fragment is swapped for an "Authorization
                            // failed" error with code MACSER08, and the fetch thread below is
                            // still started.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SeriesActivity.this.getFragmentManager().beginTransaction().remove(SeriesActivity.this.loadingFragment).commit();
                                        new ErrorFragment();
                                        ErrorFragment error = new ErrorFragment();
                                        error.setMessage(SeriesActivity.this.getString(R.string.vod_error, "MACSER08", "Authorization failed"));
                                        error.useAltPresenter = true;
                                        FragmentManager fragmentManager = SeriesActivity.this.getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(android.R.id.content, error, null);
                                        fragmentTransaction.commit();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                }
                // The task reads category and portalSession from this activity, so both are set
                // before the thread starts.
                new Thread(new FetchSeriesTask(this)).start();
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        Context config;
        // On non-TV devices the font scale is clamped to 1.0..1.3 and the density is pinned.
        if (!TvDeviceUtils.isTvDevice(base)) {
            DisplayMetrics metrics = base.getResources().getDisplayMetrics();
            Configuration config2 = base.getResources().getConfiguration();
            WindowManager wm = (WindowManager) base.getSystemService("window");
            Display defaultDisplay = wm.getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float fontScale = config2.fontScale;
            // A small screen has its shorter side under 800 px in either orientation; a square
            // screen always takes the else branch. In both branches font scale 0.85 becomes 1.0
            // and 1.5 becomes 1.3.
            if ((widthPixels < heightPixels && widthPixels < 800) || (widthPixels > heightPixels && heightPixels < 800)) {
                if (fontScale < 1.0d) {
                    config2.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * 1.0f;
                    // updateConfiguration changes base's resources in place, while the density
                    // change below needs a new context from createConfigurationContext.
                    base.getResources().updateConfiguration(config2, metrics);
                } else if (fontScale > 1.3d) {
                    config2.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * 1.3f;
                    base.getResources().updateConfiguration(config2, metrics);
                }
                // Small screens are pinned to 213 dpi and others to DENSITY_DEVICE_STABLE; when
                // the density already matches, base is used unchanged.
                if (metrics.densityDpi != 213) {
                    config2.densityDpi = 213;
                    config = base.createConfigurationContext(config2);
                } else {
                    config = base;
                }
            } else {
                if (fontScale < 1.0d) {
                    config2.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * 1.0f;
                    base.getResources().updateConfiguration(config2, metrics);
                } else if (fontScale > 1.3d) {
                    config2.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * 1.3f;
                    base.getResources().updateConfiguration(config2, metrics);
                }
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    config2.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    config = base.createConfigurationContext(config2);
                } else {
                    config = base;
                }
            }
            base = config;
        }
        super.attachBaseContext(base);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Since the flag is static, clearing it here also clears it for any fetch still running.
        backPressed = false;
    }

    public static final class LoadingFragment extends Fragment {
        /**
         * Static, so it points at the text view from the latest LoadingFragment view; it is only
         * assigned when the container is a FrameLayout.
         */
        public static TextView messageView;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The progress bar is returned as the fragment's view, while the text view is added to
            // the container directly, 130 px lower, and found again by its fixed id; both are
            // centred, as gravity 17 is Gravity.CENTER.
            ProgressBar pb = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100, 17);
                pb.setLayoutParams(layoutParams);
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, 100, 17);
                layoutParams2.setMargins(0, 130, 0, 0);
                TextView txt = new TextView(getActivity());
                txt.setId(717593850);
                txt.setText("Please Wait Loading Content....");
                txt.setTextAlignment(1);
                txt.setGravity(1);
                txt.setLayoutParams(layoutParams2);
                container.addView(txt);
                messageView = (TextView) container.findViewById(717593850);
            }
            return pb;
        }
    }
}
