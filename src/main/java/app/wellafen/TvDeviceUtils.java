/*
 * Static helpers for TV devices: wrapping input setup intents, recursive file deletion, device and
 * package checks, and a per-thread ISO 8601 date formatter. hasTestUtils caches its answer in
 * testUtilsAvailable, and startsWithTvPackage reads the tvPackages set filled in the static block.
 */
package app.wellafen;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.util.ArraySet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Utils to work with Tv hardware.
 */
public final class TvDeviceUtils {

    /**
     * Null until hasTestUtils first runs; then holds whether the test utility class could be
     * loaded.
     */
    public static Boolean testUtilsAvailable;

    /**
     * Package prefixes matched by startsWithTvPackage.
     */
    public static final ArraySet<String> tvPackages = new ArraySet<String>();
    static {
        tvPackages.add("com.android.tv");
    }

    /**
     * Returns null for a null intent. An intent whose action is already the setup action comes
     * back as a copy; any other is packed as an extra into a new setup-action intent together with
     * inputId.
     */
    public static Intent wrapSetupIntent(Intent intent, String inputId) {
        if (intent == null) {
            return null;
        }

        Intent actualIntent = new Intent(intent);
        String action = intent.getAction();
        boolean isWrapped = "com.solrorio.tv.action.LAUNCH_INPUT_SETUP".equals(action) ||
                "com.solrorio.tv.action.LAUNCH_INPUT_SETUP".equals(action);
        if (!isWrapped) {
            actualIntent = new Intent("com.solrorio.tv.action.LAUNCH_INPUT_SETUP");
            actualIntent.putExtra("com.android.tv.extra.SETUP_INTENT", intent);
            actualIntent.putExtra("com.galmetix.media.tv.extra.INPUT_ID", inputId);
        }
        return actualIntent;
    }

    /**
     * Recursively deletes everything in dir.
     */
    public static boolean deleteRecursively(File dir) {
        // Children are deleted before the directory, since a non-empty directory cannot be
        // deleted; only the top-level delete result is returned and child failures are ignored.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return dir.delete();
    }

    public static boolean isAmazonFireTv() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Both checks must hold: a model starting with AFT and a manufacturer equal to Amazon,
        // ignoring case.
        return model.startsWith("AFT") && "Amazon".equalsIgnoreCase(manufacturer);
    }

    public static boolean startsWithTvPackage(String packageName) {
        for (String tvPackage : tvPackages) {
            // The slash means only a full package name matches, so com.android.tv/.MainActivity
            // matches while com.android.tvx/.X does not.
            if (packageName.startsWith(tvPackage + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so the one-time Class.forName probe and the cache write do not race between
     * threads.
     */
    public static synchronized boolean hasTestUtils() {
        if (testUtilsAvailable == null) {
            try {
                Class.forName("com.android.tv.testing.utils.Utils");
                testUtilsAvailable = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                testUtilsAvailable = Boolean.FALSE;
            }
        }
        return testUtilsAvailable;
    }

    public static boolean isTvDevice(Context context) {

        // A user setting may force TV mode.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
        boolean force_tv_mode = sharedPreferences.getBoolean("pref_key_force_tv_mode", false);
        if (force_tv_mode) {
            return true;
        }

        final PackageManager packageManager = context.getPackageManager();
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV UI mode, the Fire TV feature or the television feature each suffice on their own.
        boolean isTvDevice = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || packageManager.hasSystemFeature("amazon.hardware.fire_tv") || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        // A device reporting battery capacity 0, without touchscreen but with USB host and
        // ethernet, is treated as a TV box.
        boolean faileAndroidBox = false;
        final BatteryManager bm = context.getSystemService(BatteryManager.class);
        // A capacity reading of 0 selects the fallback box check below.
        boolean hasBattery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) == 0;
        if (!isTvDevice && hasBattery) {
            faileAndroidBox = !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
                    packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
                    packageManager.hasSystemFeature(PackageManager.FEATURE_ETHERNET);
        }

        // Leanback support alone also makes the device count as TV.
        return isTvDevice || faileAndroidBox || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }


    // ISO 8601 String format.
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        // initialValue returns a copy of this field, so every thread receives its own instance.
        public final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        // Runs on each thread's first get(), so the clone is made once per thread.
        @Override
        public final SimpleDateFormat initialValue() {
            return (SimpleDateFormat) format.clone();
        }
    };

}
