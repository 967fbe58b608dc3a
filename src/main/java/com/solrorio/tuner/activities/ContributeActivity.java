/*
 * Shows ContributeFragment as the activity's only content. Before attach, on non-TV devices as
 * reported by TvDeviceUtils, it clamps the font scale into 1.0 to 1.3 and sets densityDpi. Screens
 * whose shorter side is under 800 px get 213 dpi, and others get the stable device density. TVs
 * get the base context untouched.
 */
package com.solrorio.tuner.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.playlist.ContributeFragment;
import app.wellafen.TvDeviceUtils;

public class ContributeActivity extends FragmentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is created only when there is no saved state, so a rotation does not
        // replace the restored instance with a new one.
        if (bundle == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, new ContributeFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        Context context = baseContext;
        if (!TvDeviceUtils.isTvDevice(context)) {
            // The display metrics and configuration are read from the base context, then adjusted
            // in place by the steps below.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float isFontScaled = configuration.fontScale;
            boolean isPortrait = screenWidth < screenHeight;
            // Example: 800x1280 portrait passes here because the width is not below 800, and it
            // reaches the stable-density branch, while 768x1024 portrait drops to the outer else
            // and gets 213 dpi.
            if (!isPortrait || screenWidth >= 800) {
                boolean isLandscape = screenHeight < screenWidth;
                if (!isLandscape || screenHeight >= 800) {
                    // Font scales under 1.0 are raised to 1.0 and those over 1.3 lowered to 1.3.
                    // updateConfiguration applies the change to the base context's resources at
                    // once.
                    if (isFontScaled < 1.0F) {
                        configuration.fontScale = 1.0F;
                        displayMetrics.scaledDensity = displayMetrics.density * 1.0F;
                        context.getResources().updateConfiguration(configuration, displayMetrics);
                    } else if (isFontScaled > 1.3F) {
                        configuration.fontScale = 1.3F;
                        displayMetrics.scaledDensity = displayMetrics.density * 1.3F;
                        context.getResources().updateConfiguration(configuration, displayMetrics);
                    }
                    int screenDensity = displayMetrics.densityDpi;
                    // A new context is built only when the density differs from the target. It
                    // also carries the font scale set above, because the same Configuration is
                    // used.
                    if (screenDensity != displayMetrics.DENSITY_DEVICE_STABLE) {
                        configuration.densityDpi = displayMetrics.DENSITY_DEVICE_STABLE;
                        context = context.createConfigurationContext(configuration);
                    }
                } else {
                    if (isFontScaled < 1.0F) {
                        configuration.fontScale = 1.0F;
                        displayMetrics.scaledDensity = displayMetrics.density * 1.0F;
                        context.getResources().updateConfiguration(configuration, displayMetrics);
                    } else if (isFontScaled > 1.3F) {
                        configuration.fontScale = 1.3F;
                        displayMetrics.scaledDensity = displayMetrics.density * 1.3F;
                        context.getResources().updateConfiguration(configuration, displayMetrics);
                    }
                    int screenDensity = displayMetrics.densityDpi;
                    // Landscape screens shorter than 800 px, such as 1280x720, end here with the
                    // same pinned value as narrow portrait screens.
                    if (screenDensity != 213) {
                        configuration.densityDpi = 213;
                        context = context.createConfigurationContext(configuration);
                    }
                }
            } else {
                if (isFontScaled < 1.0F) {
                    configuration.fontScale = 1.0F;
                    displayMetrics.scaledDensity = displayMetrics.density * 1.0F;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                } else if (isFontScaled > 1.3F) {
                    configuration.fontScale = 1.3F;
                    displayMetrics.scaledDensity = displayMetrics.density * 1.3F;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                }
                int screenDensity = displayMetrics.densityDpi;
                if (screenDensity != 213) {
                    configuration.densityDpi = 213;
                    context = context.createConfigurationContext(configuration);
                }
            }
        }
        // Whichever context was chosen, original or rebuilt, becomes the activity's base context.
        super.attachBaseContext(context);
    }
}
