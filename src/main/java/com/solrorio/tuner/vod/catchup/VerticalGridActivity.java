/*
 * Hosts VerticalGridFragment and, on non-TV devices, adjusts the font scale and density before the
 * activity's resources are built. The fragment is added only on a fresh create. attachBaseContext
 * caps the font scale between 1 and 1.3. It then forces DENSITY_TV for screens whose shorter side
 * is under 800 px, and DENSITY_DEVICE_STABLE for all others.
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

import app.wellafen.TvDeviceUtils;

public class VerticalGridActivity extends FragmentActivity {
  public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity already has the fragment restored, so it is added only when there
        // is no saved state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, new VerticalGridFragment(), null);
            ft.commit();
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // TV devices attach the incoming context as it is.
        if (TvDeviceUtils.isTvDevice(newBase)) {
            super.attachBaseContext(newBase);
        } else {
            DisplayMetrics metrics = newBase.getResources().getDisplayMetrics();
            Configuration config = newBase.getResources()
                    .getConfiguration();

            WindowManager windowManager = (WindowManager) newBase.getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Fills metrics with the default display's current pixel size, which the phone/tablet
            // test reads.
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // A square screen fails both strict comparisons and is treated as a tablet; 1080x2340
            // counts as a phone because 1080 is not under 800... no: 1080 is not under 800, so it
            // also takes the tablet branch, while 720x1600 is a phone.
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

                // createConfigurationContext returns a context whose resources use the overridden
                // density; it is attached in place of newBase.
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

                // Non-phone screens use the stable density, which ignores the user's display-size
                // setting.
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
