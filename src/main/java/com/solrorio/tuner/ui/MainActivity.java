/*
 * Entry activity whose menu runs only on a television. onCreate asks once per process for storage
 * permissions when write access is missing, then looks up the activities that can view the channel
 * content URI and checks the UI mode. In TV mode it stores the current time as the original
 * install time if none is stored, clears keep-screen-on and installs MainMenuFragment as the
 * guided-step root; in any other mode it shows a toast and finishes. attachBaseContext runs before
 * onCreate and, on non-TV devices, adjusts font scale and density in the context the activity is
 * built on.
 */
package com.solrorio.tuner.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.solrorio.tv.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.playlist.MainMenuFragment;
import app.playlist.PrefsHelper;
import tvcontract.ChannelUriHelper;
import app.wellafen.TvDeviceUtils;

import java.util.List;
import java.util.Objects;

public class MainActivity extends FragmentActivity {

    /**
     * Requested together as one batch, though only the write permission is checked before asking.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Static, so it lives for the whole process: after one request, later creations of this
     * activity, including recreation on rotation, never ask again, whether or not the user granted
     * it.
     */
    public static boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!permissionRequested) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 
                PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; onCreate carries on without waiting for the user's
                // answer.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                permissionRequested = true;
            }
        }

        Intent checkIntent = new Intent("android.intent.action.VIEW", ChannelUriHelper.Channels.CONTENT_URI);
        PackageManager pm = getPackageManager();
        // GET_RESOLVED_FILTER makes ri.filter non-null so the priority can be read in the loop;
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> avalairApps = 
            pm.queryIntentActivities(checkIntent,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA | PackageManager.GET_RESOLVED_FILTER);

        // Walks the activities that handle the channel URI; the values read here are not used further
        for (ResolveInfo ri : avalairApps) {
            String pkg = ri.activityInfo.packageName;
            int priority = ri.filter.getPriority();
            String appName = ri.loadLabel(getPackageManager()).toString();
        }

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        boolean isTvMode = 
            Objects.requireNonNull(uiModeManager).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        if (isTvMode) {
            // Writes only while the stored value is negative, so once set the time is not
            // overwritten on later launches.
            if (PrefsHelper.getOriginalInstallTime(this) < 0L) {
                try {
                    SharedPreferences.Editor editor = PrefsHelper.getPreferences(this).edit();
                    editor.putLong("orig_install_time", System.currentTimeMillis());
                    // apply commits in the background; the catch covers failures in getting the
                    // preferences or the editor, not the disk write.
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The menu fragment fills android.R.id.content, and the return keeps the TV path from
            // reaching the toast and finish below.
            GuidedStepSupportFragment.addAsRoot(this, new MainMenuFragment(), android.R.id.content);
            return;
        }

        Toast.makeText(this, R.string.device_not_android_tv, 
            Toast.LENGTH_SHORT).show();
        finish();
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
            
            // True when the shorter side is under 800 px: 720x1280 takes this branch and gets 213
            // dpi, while 1080x1920 goes to the else branch; a square screen matches neither test
            // and also goes to the else branch.
            if (widthDimen < heightDimen && widthDimen < 800 || heightDimen < widthDimen && heightDimen < 800) {
                // below the default font scale
                if (fontScale < 1) {
                    newOverrideConfigs.fontScale = 1.0f;
                    // Recomputing scaledDensity keeps sp sizes in step with the clamped scale,
                    // e.g. density 2.0 with fontScale 1.5 clamped to 1.3 gives scaledDensity 2.6.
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
                    // The returned context carries both the density and the already clamped font
                    // scale, since both live in newOverrideConfigs; if the density already
                    // matches, base stays the original context.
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
                    // DENSITY_DEVICE_STABLE is the density the device reports regardless of user
                    // display-size changes.
                    newOverrideConfigs.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    base = base.createConfigurationContext(newOverrideConfigs);
                }

            }

        }

        // Called on every path so the activity is always attached, with the reconfigured context
        // when one was created.
        super.attachBaseContext(base);
    }
}
