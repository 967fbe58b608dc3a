/*
 * Activity that hosts the playlist setup screen. onCreate asks once per process for storage
 * permissions when write access is missing, then, on a fresh start only, adds
 * PlaylistSetupFragment2 into the content view. attachBaseContext applies the same non-TV
 * font-scale clamp to 1.0 - 1.3 and density pinning as MainActivity, swapping in a configuration
 * context before super attaches it.
 */
package com.solrorio.tuner.ui.tvinputsetup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.playlist.PlaylistSetupFragment2;
import app.wellafen.TvDeviceUtils;

public class CtvChannelSetupActivity extends FragmentActivity {

    public static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Separate from MainActivity's flag, so each of the two activities asks at most once per
     * process.
     */
    public static boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!permissionRequested) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                permissionRequested = true;
            }
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // No tag is given, so the fragment can only be found by its container id.
            transaction.add(android.R.id.content, new PlaylistSetupFragment2(), null);
            transaction.commit();
        }

    }

    /*
     * On devices that are not TVs, clamps the font scale to the range 1.0 - 1.3 and pins the
     * density: 213 dpi when the shorter screen side is under 800 px, the device's stable
     * density otherwise.
     */
    @Override
    public final void attachBaseContext(Context base) {

        // do not override scale for TV devices
        if (!TvDeviceUtils.isTvDevice(base)) {

            DisplayMetrics metrics = base.getResources().getDisplayMetrics();
            Configuration newOverrideConfigs = base.getResources().getConfiguration();
            WindowManager mWM = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
            Display display = mWM.getDefaultDisplay();
            display.getMetrics(metrics);
            int widthDimen = metrics.widthPixels;
            int heightDimen = metrics.heightPixels;
            
            float fontScale = newOverrideConfigs.fontScale;
            
            // Shorter side under 800 px: 800x1280 fails both tests and takes the else branch,
            // while 600x1024 gets 213 dpi.
            if (widthDimen < heightDimen && widthDimen < 800 || heightDimen < widthDimen && heightDimen < 800) {
                // below the default font scale
                if (fontScale < 1) {
                    newOverrideConfigs.fontScale = 1.0f;
                    // scaledDensity follows the clamped scale: density 1.5 with fontScale 0.85
                    // raised to 1.0 gives 1.5.
                    metrics.scaledDensity = metrics.density * newOverrideConfigs.fontScale;
                    base.getResources().updateConfiguration(newOverrideConfigs, metrics);
                } else if (fontScale > 1.3) { // above 1.3
                    newOverrideConfigs.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * newOverrideConfigs.fontScale;
                    base.getResources().updateConfiguration(newOverrideConfigs, metrics);
                }

                // densityDpi=213
                if (metrics.densityDpi != DisplayMetrics.DENSITY_TV) {
                    newOverrideConfigs.densityDpi = DisplayMetrics.DENSITY_TV;
                    // The returned context carries both overrides; base is replaced only when the
                    // density differs.
                    base = base.createConfigurationContext(newOverrideConfigs);
                }

            } else {
                // below the default font scale
                if (fontScale < 1) {
                    newOverrideConfigs.fontScale = 1.0f;
                    metrics.scaledDensity = metrics.density * newOverrideConfigs.fontScale;
                    base.getResources().updateConfiguration(newOverrideConfigs, metrics);
                } else if (fontScale > 1.3) { // above 1.3
                    newOverrideConfigs.fontScale = 1.3f;
                    metrics.scaledDensity = metrics.density * newOverrideConfigs.fontScale;
                    base.getResources().updateConfiguration(newOverrideConfigs, metrics);
                }

                // the device's stable density
                if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    newOverrideConfigs.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    // Same replacement for the stable density; the font-scale clamp above was
                    // already applied through updateConfiguration.
                    base = base.createConfigurationContext(newOverrideConfigs);
                }

            }

        }

        // On TV devices, or when no density change was needed, this receives the context that was
        // passed in.
        super.attachBaseContext(base);
    }
}
