// Stand-in for the Android TV file picker library (news.androidtv.filepicker), which Maven Central
// does not serve: lists the device's storage volumes and can follow mount changes.
package news.androidtv.filepicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageHelper {
    public static StorageManager storageManager;
    public static final List<StorageDirectory> storageDirectories = new ArrayList<>();
    private static BroadcastReceiver receiver;

    private StorageHelper() {
    }

    /** One storage volume: its mount directory, mount state and primary path. */
    public static final class StorageDirectory extends File {
        private final String state;
        private final String primaryPath;

        public StorageDirectory(String mountPath, String state, String primaryPath) {
            super(mountPath);
            this.state = state;
            this.primaryPath = primaryPath;
        }

        public String getState() {
            return state;
        }

        public String getMountPath() {
            return getPath();
        }

        public String getPrimaryPath() {
            return primaryPath;
        }
    }

    /** Reads the current volumes into storageDirectories. */
    public static void init(Context context) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        storageDirectories.clear();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir != null) {
                    storageDirectories.add(new StorageDirectory(dir.getAbsolutePath(), volume.getState(),
                            volume.isPrimary() ? primary : dir.getAbsolutePath()));
                }
            }
        }
        // The primary external storage is always a volume.
        if (storageDirectories.isEmpty()) {
            storageDirectories.add(new StorageDirectory(primary, Environment.getExternalStorageState(), primary));
        }
    }

    /** Re-reads the volumes whenever media is mounted or removed, until turned off. */
    public static void setListening(Context context, boolean listening) {
        Context app = context.getApplicationContext();
        if (listening && receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    init(c);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addDataScheme("file");
            app.registerReceiver(receiver, filter);
        } else if (!listening && receiver != null) {
            app.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
