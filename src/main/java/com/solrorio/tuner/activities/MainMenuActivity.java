/*
 * Shows MainMenuFragment in the content view under a tag equal to its simple class name. Before
 * attach, on devices that TvDeviceUtils does not report as TVs, it clamps font scale into 1.0 to
 * 1.3 and sets densityDpi. A shorter screen side under 800 px gets 213 dpi, and any other size
 * gets the stable device density.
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

import app.playlist.MainMenuFragment;
import app.wellafen.TvDeviceUtils;

public class MainMenuActivity extends FragmentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Adding only when there is no saved state keeps the restored fragment after recreation
        // instead of replacing it.
        if (bundle == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // The tag lets code find this fragment again through findFragmentByTag with the same
            // simple class name.
            transaction.replace(android.R.id.content, new MainMenuFragment(), MainMenuFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        Context context = baseContext;
        if (!TvDeviceUtils.isTvDevice(context)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float isFontScaled = configuration.fontScale;
            boolean isPortrait = screenWidth < screenHeight;
            // Portrait screens narrower than 800 px skip to the outer else. For example, 600x1024
            // gets 213 dpi, while 1200x1920 continues to the landscape test.
            if (!isPortrait || screenWidth >= 800) {
                boolean isLandscape = screenHeight < screenWidth;
                if (!isLandscape || screenHeight >= 800) {
                    // Font scale is clamped: a user setting of 0.85 becomes 1.0, 2.0 becomes 1.3,
                    // and values in between are kept.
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
                    // Here the shorter side is at least 800 px, or the screen is square, so the
                    // stable device density is restored when it differs.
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
                    // Landscape screens under 800 px tall, such as 1280x720, get the same 213 dpi
                    // as narrow portrait screens.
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
        // The adjusted context, when one was created, becomes the activity's base, so its
        // resources use the new density and font scale.
        super.attachBaseContext(context);
    }
}
