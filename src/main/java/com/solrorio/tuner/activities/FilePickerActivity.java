/*
 * Lets the user pick a file or folder from mounted storage volumes and returns its URI to the
 * caller. onCreate reads the filter and mode extras and asks for read-storage permission. onStart
 * and a granted permission result both call loadStorageFiles, which gathers volume directories
 * from StorageHelper and shows either FilePickerFragment or an ErrorFragment. A pick stores the
 * URI in the static selectedDir, sets RESULT_OK and finishes, and onStop sets the same result
 * again. attachBaseContext clamps font scale and pins density on non-TV devices.
 */
package com.solrorio.tuner.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.files.FileNode;
import app.playlist.ErrorFragment;
import app.wellafen.TvDeviceUtils;

import filters.FileTypeFilter;

import news.androidtv.filepicker.FilePickerFragment;
import news.androidtv.filepicker.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public class FilePickerActivity extends FragmentActivity {

    /**
     * Static, so it is shared by all instances and outlives a finish. It is set only by the pick
     * listener and is null until a pick is made in this process.
     */
    public static Uri selectedDir = null;

    /**
     * Static reference to the error screen built when no mounted volume yields a directory.
     */
    public static ErrorFragment errorFragment;

    /**
     * Passed to FileTypeFilter when the picker is built. onCreate overwrites it with the string
     * extra keyed "*", which is null when the caller sends no such extra.
     */
    public String filter = "*";

    /**
     * Forwarded to FilePickerFragment. It comes from the ctv.intent.MODE extra, and if it is still
     * 0 when a volume's primary path is added, loadStorageFiles sets it to 5.
     */
    public int mode = 0;

    /**
     * Can run more than once, from onStart and from the permission callback. Each run rebuilds the
     * directory list from scratch and replaces whatever fragment holds the content view.
     */
    public final void loadStorageFiles() {

        ArrayList<File> dirs = new ArrayList<File>();
        try {
            // Initialises StorageHelper when its manager is missing, so storageDirectories is
            // filled before the loop reads it.
            if (StorageHelper.storageManager == null) {

                StorageHelper.init(FilePickerActivity.this);
            }
            for (StorageHelper.StorageDirectory sv : StorageHelper.storageDirectories) {
                File dir = null;
                // Each volume has its own try, so a failure on one volume is printed and the
                // remaining volumes are still scanned.
                try {
                    String mstate = sv.getState();
                    // Only volumes in the mounted or mounted-read-only state add entries. Any
                    // other state is skipped.
                    boolean m = Environment.MEDIA_MOUNTED.equals(mstate) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mstate);
                    if (m) {

                        dir = new File(String.valueOf(sv.getMountPath()));
                        sv.getAbsolutePath();
                        sv.getCanonicalPath();
                        sv.getPath();
                        dir.toString();
                        // Without read permission only the mount path is listed. With it, the
                        // volume's primary path is added first, so one mounted volume can
                        // contribute two entries.
                        if (ContextCompat.checkSelfPermission(FilePickerActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                dirs.add(new File(sv.getPrimaryPath()));
                                if (mode == 0)
                                    mode = 5;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        dirs.add(dir);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // An empty list, for example with no mounted volume or every volume failing, shows the
        // error message instead of the picker.
        if (dirs.size() <= 0) {

            errorFragment = new ErrorFragment();
            errorFragment.useAltPresenter = true;
            errorFragment.setMessage("ERROR FP001 : Please insert a usb drive or sd card");

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.getClass();
            FragmentTransaction backStackRecord = supportFragmentManager.beginTransaction();
            backStackRecord.replace(android.R.id.content, errorFragment, null);
            // The error screen goes on the back stack, so Back first pops it rather than leaving
            // the activity.
            backStackRecord.addToBackStack(null);
            backStackRecord.commit();

        } else {
            FileTypeFilter fileFilter = new FileTypeFilter(filter);
            // On a pick, the URI is sent both as the result intent's data and as the "dir" extra,
            // and the activity finishes at once.
            FilePickerFragment.OnFileSelectedListener listener = new FilePickerFragment.OnFileSelectedListener() {
                @Override
                public void onFileSelected(FileNode node) {
                    selectedDir = node.uri;
                    Intent intent = new Intent();
                    intent.setData(selectedDir);
                    intent.putExtra("dir", selectedDir);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };
            // All configuration goes through public fields set before the transaction, so they are
            // in place when the fragment attaches.
            final FilePickerFragment filePickerFragment = new FilePickerFragment();
            filePickerFragment.activity = this;
            filePickerFragment.directories = dirs;
            filePickerFragment.mode = mode;
            filePickerFragment.filter = fileFilter;
            filePickerFragment.listener = listener;

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, filePickerFragment, null);
            transaction.commit();

        }
    }

    @Override
    public final void attachBaseContext(Context baseContext) {
        // Threshold in pixels for the shorter screen side. Below it density is pinned to 213 dpi,
        // otherwise the stable device density is used.
        int minimumWidth = 800;
        if (!TvDeviceUtils.isTvDevice(baseContext)) {
            DisplayMetrics currentDisplayMetrics = baseContext.getResources().getDisplayMetrics();
            Configuration currentConfig = baseContext.getResources().getConfiguration();

            WindowManager wm = (WindowManager) baseContext.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            // Refills the metrics from the default display so the width and height read next are
            // the real pixels for the current orientation.
            display.getMetrics(currentDisplayMetrics);

            //Get current values
            int displayWidthPixels = currentDisplayMetrics.widthPixels;
            int displayHeightPixels = currentDisplayMetrics.heightPixels;
            // The test below uses strict comparisons. 1080x2340 portrait and 1280x720 landscape
            // take the 213 dpi branch, while 1920x1080 and a square screen of any size take the
            // stable branch.
            float fontScale = currentConfig.fontScale;

            //Check width
            if (((displayWidthPixels < displayHeightPixels && displayWidthPixels < minimumWidth)
                    || (displayHeightPixels < displayWidthPixels && displayHeightPixels < minimumWidth))) {

                //Width too small

                //Check fontScale
                if (fontScale < 1.0) {
                    //Scale is too small .. put it to 1
                    fontScale = 1.0f;

                    //Update configuration
                    currentConfig.fontScale = fontScale;
                    // scaledDensity follows the clamped scale so text sizes match it, e.g. density
                    // 2.0 at scale 1.3 gives 2.6.
                    currentDisplayMetrics.scaledDensity = currentDisplayMetrics.density * fontScale;
                    baseContext.getResources().updateConfiguration(currentConfig, currentDisplayMetrics);
                } else if (fontScale > 1.3) {
                    //Scale is too large .. put it to 1.3
                    fontScale = 1.3f;

                    //Update configuration
                    currentConfig.fontScale = fontScale;
                    currentDisplayMetrics.scaledDensity = currentDisplayMetrics.density * fontScale;
                    baseContext.getResources().updateConfiguration(currentConfig, currentDisplayMetrics);
                }

                //Check densityDpi
                int currentDensityDpi = currentDisplayMetrics.densityDpi;
                if (currentDensityDpi != 213) {
                    //density is not target.. put it to target
                    currentDensityDpi = 213;
                    currentConfig.densityDpi = currentDensityDpi;
                    // The returned context carries the pinned density and the clamped font scale,
                    // since both were written to the same Configuration.
                    baseContext = baseContext.createConfigurationContext(currentConfig);
                }

            } else {
                //Width ok

                //Check fontScale
                if (fontScale < 1.0) {
                    //Scale is too small .. put it to 1
                    fontScale = 1.0f;

                    //Update configuration
                    currentConfig.fontScale = fontScale;
                    currentDisplayMetrics.scaledDensity = currentDisplayMetrics.density * fontScale;
                    baseContext.getResources().updateConfiguration(currentConfig, currentDisplayMetrics);
                } else if (fontScale > 1.3) {
                    //Scale is too large .. put it to 1.3
                    fontScale = 1.3f;

                    //Update configuration
                    currentConfig.fontScale = fontScale;
                    currentDisplayMetrics.scaledDensity = currentDisplayMetrics.density * fontScale;
                    baseContext.getResources().updateConfiguration(currentConfig, currentDisplayMetrics);
                }

                //Check densityDpi
                int currentDensityDpi = currentDisplayMetrics.densityDpi;
                // Wide screens return to the stable density, which does not follow the user's
                // display-size setting.
                if (currentDensityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                    //density is not target.. put it to target
                    currentDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                    currentConfig.densityDpi = currentDensityDpi;
                    baseContext = baseContext.createConfigurationContext(currentConfig);
                }

            }
        }
        // The context passed up, original or rebuilt, becomes the activity's base, so its
        // resources carry the adjusted values.
        super.attachBaseContext(baseContext);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read here, before onStart runs the first load, so filter and mode are set
        // when the picker is built.
        Intent intent = getIntent();
        if (intent != null) {
            filter = intent.getStringExtra("*");
            mode = intent.getIntExtra("ctv.intent.MODE", mode);
        }

        // Only the request is made here. Loading waits for onStart or the permission callback, and
        // request code 0 is not checked there.
        if (ContextCompat.checkSelfPermission(FilePickerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(FilePickerActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request is cancelled, so nothing loads. The break makes
        // one granted entry trigger a single load.
        for(int grantResult: grantResults){
            if(grantResult == PackageManager.PERMISSION_GRANTED){
                loadStorageFiles();
                break;
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // StorageHelper is initialised on every start, before loadStorageFiles reads its
        // storageDirectories.
        StorageHelper.init(FilePickerActivity.this);

        loadStorageFiles();
    }

    @Override
    public final void onStop() {
        // The result is set on every stop from the static selectedDir, which may be null or a URI
        // picked earlier.
        Intent intent = new Intent();
        intent.setData(selectedDir);
        intent.putExtra("dir", selectedDir);
        setResult(Activity.RESULT_OK, intent);
        super.onStop();
        // Listening is turned off after super.onStop. The next onStart calls init again.
        StorageHelper.setListening(FilePickerActivity.this, false);

    }
}
