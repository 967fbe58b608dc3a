/*
 * Hosts the setup screen and, on devices that are not TVs, adjusts the display configuration
 * before the activity's resources are built. attachBaseContext runs before onCreate. It limits the
 * user font scale to the range 1.0 to 1.3 and, when needed, swaps in a context with a fixed
 * density: 213 on small screens, or the device's stable density otherwise. It then passes the
 * resulting context to the superclass. onCreate places a SetupRootFragment in the content area
 * only on a fresh start.
 */
package com.solrorio.tuner.activities;

import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.playlist.SetupRootFragment;
import app.wellafen.TvDeviceUtils;

public class OtherSettingsActivity extends FragmentActivity {

    @Override
    public final void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // A non-null bundle means the fragment manager has already restored the earlier fragment,
        // and replacing it here would throw away that fragment and its state.
        if (bundle == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(android.R.id.content, new SetupRootFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context context) {

        // TV devices keep their configuration as it is and go straight to the superclass call.
        if (!TvDeviceUtils.isTvDevice(context)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            WindowManager mWinMgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            // Refreshes displayMetrics from the default display, so the width and height compared
            // below reflect the current screen.
            mWinMgr.getDefaultDisplay().getMetrics(displayMetrics);

            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            float fontScale = configuration.fontScale;

            int dpi = 213;
            // True when the shorter side is under 800 pixels, for example 720x1280 in portrait or
            // 1280x720 in landscape. A square screen fails both halves and takes the else branch.
            if (widthPixels < heightPixels && widthPixels < 800 ||
                    heightPixels < widthPixels && heightPixels < 800) {
                // Clamps the scale, so 0.85 becomes 1.0 and 1.5 becomes 1.3. scaledDensity is
                // recomputed from density so text sizing follows the clamped value, and
                // updateConfiguration applies the change to the existing resources.
                if (fontScale < 1.0) {
                    configuration.fontScale = 1.0f;
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                } else if (fontScale > 1.3) {
                    configuration.fontScale = 1.3f;
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                }
                // A new configuration context is created only when the density differs, and the
                // reassigned context is the one passed to super.attachBaseContext.
                if (displayMetrics.densityDpi != dpi) {
                    configuration.densityDpi = dpi;
                    context = context.createConfigurationContext(configuration);
                }
            } else {
                if (fontScale < 1.0) {
                    configuration.fontScale = 1.0f;
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                } else if (fontScale > 1.3) {
                    configuration.fontScale = 1.3f;
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
                    context.getResources().updateConfiguration(configuration, displayMetrics);
                }
                // Larger screens use the device's stable density instead of 213, which drops any
                // display-size change the user made.
                dpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                if (displayMetrics.densityDpi != dpi) {
                    configuration.densityDpi = dpi;
                    context = context.createConfigurationContext(configuration);

                }
            }

        }

        // This must receive the possibly replaced context; attaching earlier would use the
        // unadjusted one.
        super.attachBaseContext(context);
    }
}
