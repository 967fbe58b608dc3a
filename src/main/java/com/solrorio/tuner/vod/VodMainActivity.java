/*
 * Entry activity that shows the ElbeLixFragment wizard as the root guided step, passing the
 * launching intent's extras as its arguments. On non-TV devices it clamps font scale and forces
 * screen density exactly like VodControllerActivity. Settings and playlists are reloaded on a new
 * background thread in onCreate and again in every onResume, so a fresh start runs two such
 * threads; the theme is applied on create and again after each resume.
 */
package com.solrorio.tuner.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.elbelix.ElbeLixFragment;

import app.playlist.PrefsHelper;

import app.wellafen.TvDeviceUtils;

/**
 * Simply loads the Vod Wizard to handle welcome screen.
 */
public class VodMainActivity extends FragmentActivity {

    /**
     * Example: a 1920 by 1080 landscape screen has height 1080, not under 800, so it takes the
     * large branch and gets DENSITY_DEVICE_STABLE; a font scale of 1.5 is lowered to 1.3.
     */
    @Override
    public final void attachBaseContext(final Context newBase) {
        //On non-TV devices, clamp the font scale and adjust the screen density.
        if (!TvDeviceUtils.isTvDevice(newBase)) {
            final DisplayMetrics metrics = newBase.getResources().getDisplayMetrics();
            final Configuration configuration = newBase.getResources().getConfiguration();
            
            WindowManager wm = (WindowManager) newBase.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            final int swidth = metrics.widthPixels;
            final int sheight = metrics.heightPixels;
            final float fontscale = configuration.fontScale;
            
            if ((swidth < sheight && swidth < 800) || (sheight < swidth && sheight < 800)) {
                //small screen size
                if (fontscale < 1.0) {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                else if (fontscale > 1.3) {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                // Only a density other than 213 needs a new configuration context; otherwise
                // newBase is attached as it is.
                if (metrics.densityDpi != 213) {
                    configuration.densityDpi = 213;
                    super.attachBaseContext(newBase.createConfigurationContext(configuration));
                } else {
                    super.attachBaseContext(newBase);
                }
            } else {
                //large screen size
                if (fontscale < 1.0) {
                    configuration.fontScale = 1.0f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                else if (fontscale > 1.3) {
                    configuration.fontScale = 1.3f;
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(configuration, metrics);
                }
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    super.attachBaseContext(newBase.createConfigurationContext(configuration));
                } else {
                    super.attachBaseContext(newBase);
                }
            }
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsHelper.applyTheme(this);

        // Looper.prepare gives the worker thread a Looper, which Android requires before a Handler
        // can be created on it; loop() is never called, so the thread ends after the two calls.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // A failure is printed and swallowed; the wizard below is shown regardless of
                // whether loading worked.
                try {
                    PrefsHelper.loadSettings(VodMainActivity.this);
                    PrefsHelper.syncPlaylists(VodMainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        final ElbeLixFragment vfrag = new ElbeLixFragment();
        // The wizard writes "vod" into its arguments, so a launch without extras gets an empty bundle.
        vfrag.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        // Adding the wizard as root puts it in android.R.id.content, the activity's own content
        // view.
        GuidedStepSupportFragment.addAsRoot(this, vfrag, android.R.id.content);

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Starts a second, separate reload on every resume, including the first one right after
        // onCreate, so two loads may run at the same time.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    PrefsHelper.loadSettings(VodMainActivity.this);
                    PrefsHelper.syncPlaylists(VodMainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        // The theme is applied after the reload thread has started, not after it finishes.
        PrefsHelper.applyTheme(this);
    }

}
