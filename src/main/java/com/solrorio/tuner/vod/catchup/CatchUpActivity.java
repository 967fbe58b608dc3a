/*
 * Picks the first catch-up screen and adjusts display settings for phones and tablets. On a fresh
 * create it shows a provider-selection step when the stored start mode is -1, and the catch-up
 * browse fragment in any other case. attachBaseContext runs before onCreate and, only on non-TV
 * devices, builds the context the activity's resources come from. It clamps the font scale to the
 * range 1 to 1.3. It then forces DENSITY_TV when the screen's shorter side is under 800 px, and
 * DENSITY_DEVICE_STABLE otherwise.
 */
package com.solrorio.tuner.vod.catchup;

import android.content.Context;
import androidx.fragment.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.catchup.CatchUpBrowseFragment;
import app.wellafen.TvDeviceUtils;
import app.elbelix.VodProviderStepFragment;

public class CatchUpActivity extends FragmentActivity {
   public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh create; after recreation the fragment manager restores the earlier
        // fragment, and adding another here would stack a duplicate on top of it.
        if (savedInstanceState == null) {
            if (app.playlist.PrefsHelper.getStartMode(this) == -1) {
                VodProviderStepFragment fragment = new VodProviderStepFragment();
                Bundle args = new Bundle();
                // The step fragment receives the "vod" argument with the value 1.
                args.putInt("vod", 1);
                fragment.setArguments(args);
                // addAsRoot makes the guided step the root content of the activity without a
                // back-stack entry.
                GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // android.R.id.content is the activity's root view, so no layout file is inflated.
                ft.replace(android.R.id.content, new CatchUpBrowseFragment(), null);
                ft.commit();
            }
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // TV devices keep their configuration unchanged.
        if (TvDeviceUtils.isTvDevice(newBase)) {
            super.attachBaseContext(newBase);
        } else {
            DisplayMetrics metrics = newBase.getResources().getDisplayMetrics();
            Configuration config = newBase.getResources()
                    .getConfiguration();

            WindowManager windowManager = (WindowManager) newBase.getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Overwrites the width and height in metrics with the default display's size before
            // the phone/tablet test.
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // For example, 720x1280 gives width < height and 720 < 800, so the phone branch runs;
            // 1920x1080 has a shorter side of 1080, so it goes to the tablet branch; a square
            // 700x700 also goes to the tablet branch, because neither strict comparison holds.
            if (((width < height && width < 800) || (height < width && height < 800))) {
                //phone
                if(config.fontScale < 1) {
                    config.fontScale = 1; // Default font size
                    metrics.scaledDensity = config.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(config, metrics);
                } else if (config.fontScale > 1.3) {
                    config.fontScale = (float) 1.3; // Max font size
                    metrics.scaledDensity = config.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(config, metrics);
                }

                // Phones are drawn at the TV density. The context from createConfigurationContext
                // carries the overridden densityDpi, and attaching it makes the activity's
                // resources use that density.
                if (metrics.densityDpi != DisplayMetrics.DENSITY_TV) {
                    config.densityDpi = DisplayMetrics.DENSITY_TV;
                    Context newContext = newBase.createConfigurationContext(config);
                    super.attachBaseContext(newContext);
                } else {
                    super.attachBaseContext(newBase);
                }
            } else {
                // tablet
                if(config.fontScale < 1) {
                    config.fontScale = 1; // Default font size
                    metrics.scaledDensity = config.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(config, metrics);
                } else if (config.fontScale > 1.3) {
                    config.fontScale = (float) 1.3; // Max font size
                    metrics.scaledDensity = config.fontScale * metrics.density;
                    newBase.getResources().updateConfiguration(config, metrics);
                }

                // Larger screens are pinned to the device's stable density, which is the density
                // before any display-size change the user made.
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    Context newContext = newBase.createConfigurationContext(config);
                    super.attachBaseContext(newContext);
                } else {
                    super.attachBaseContext(newBase);
                }
            }
        }
    }
}
