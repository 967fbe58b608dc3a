/*
 * Shows PremiumFragment in the activity's content view. On devices that TvDeviceUtils does not
 * report as TVs, it rewrites the base context before attach: font scale is clamped to 1.0 to 1.3,
 * and density is set to 213 dpi when the shorter screen side is below 800 px, or to the stable
 * device density otherwise.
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

import app.playlist.PremiumFragment;
import app.wellafen.TvDeviceUtils;

public class BillingActivity extends FragmentActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a fresh start adds the fragment. On recreation the fragment manager restores the
        // existing one from the saved state.
        if (bundle == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, new PremiumFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        Context context = baseContext;
        if (!TvDeviceUtils.isTvDevice(context)) {
            // getMetrics below overwrites this object with the default display's current pixel
            // size.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float isFontScaled = configuration.fontScale;
            boolean isPortrait = screenWidth < screenHeight;
            // The shorter side decides the branch. 1080x2340 portrait and 1280x720 landscape both
            // end in a 213 dpi branch, while 1920x1080 and any square screen reach the
            // stable-density branch.
            if (!isPortrait || screenWidth >= 800) {
                boolean isLandscape = screenHeight < screenWidth;
                if (!isLandscape || screenHeight >= 800) {
                    // The font scale is held between 1.0 and 1.3, e.g. 0.9 becomes 1.0 and 1.4
                    // becomes 1.3. scaledDensity is set to density times the new scale, so density
                    // 3.0 at 1.3 gives 3.9.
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
                    // When the current densityDpi already equals the stable value, no new context
                    // is created and the clamped font scale stays on the original resources only.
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
                    // 213 dpi is applied through createConfigurationContext, which returns a new
                    // context instead of changing the base one.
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
        // Passing the chosen context here is what makes the adjusted density and font scale apply
        // to the whole activity.
        super.attachBaseContext(context);
    }
}
