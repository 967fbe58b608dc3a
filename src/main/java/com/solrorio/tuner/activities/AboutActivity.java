/*
 * Shows AboutFragment in the activity's content view. Before attach, it adjusts the base context
 * on devices that TvDeviceUtils does not report as TVs: font scale is clamped to 1.0 to 1.3, and
 * density is pinned to 213 dpi when the shorter screen side is under 800 px, or to the stable
 * device density otherwise. TV devices keep their configuration unchanged.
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

import app.playlist.AboutFragment;
import app.wellafen.TvDeviceUtils;

public class AboutActivity extends FragmentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the fragment itself, so a new one is added only on first creation.
        if (bundle == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, new AboutFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        Context context = baseContext;
        if (!TvDeviceUtils.isTvDevice(context)) {
            // The metrics are refilled from the default display, so the width and height read next
            // are the real pixels for the current orientation.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float isFontScaled = configuration.fontScale;
            boolean isPortrait = screenWidth < screenHeight;
            // 720x1280 portrait fails this test and takes the outer else. 1280x720 landscape
            // passes it but fails the inner test. A square screen counts as neither portrait nor
            // landscape and gets the stable density.
            if (!isPortrait || screenWidth >= 800) {
                boolean isLandscape = screenHeight < screenWidth;
                if (!isLandscape || screenHeight >= 800) {
                    // Each branch clamps fontScale: 0.85 becomes 1.0, 1.5 becomes 1.3 and 1.15 is
                    // left alone. scaledDensity is recomputed so text follows, e.g. density 2.0 at
                    // scale 1.3 gives 2.6.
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
                    // Wide screens such as 1920x1080 get the stable density. The new context
                    // carries both this density and the clamped font scale, since both were
                    // written to one Configuration.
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
        // The possibly replaced context becomes the activity's base. Without it here, the density
        // change would not reach the activity's resources.
        super.attachBaseContext(context);
    }
}
