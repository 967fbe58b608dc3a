/*
 * Keeps one static list of storage volumes. It is rebuilt from the system storage service on
 * request, or, once scanning is on, on every media mount, unmount or removal broadcast. The list
 * object itself never changes, so both list names, and any reference a caller holds, see each
 * refresh. Each entry is a File for the volume's mount directory. It also carries the volume's
 * description, its mount state and a kind guessed from the primary and removable flags and the
 * description.
 */
package com.solrorio.tuner.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's storage volumes (internal storage, SD cards, USB drives) for the recording location
 * and recordings import. The DVR setup calls the list storageDevices and the main menu volumes;
 * both name the one list, refilled by refreshDevices / load.
 */
public final class StorageManager {

    /** The system storage service; null until the volumes were first read. */
    public static android.os.storage.StorageManager devices;
    /** Same as devices, under the name the main menu checks. */
    public static android.os.storage.StorageManager directories;

    /**
     * Final and only cleared and refilled, never replaced; volumes is this same object.
     */
    public static final ArrayList<StorageDevice> storageDevices = new ArrayList<>();
    public static final ArrayList<StorageDevice> volumes = storageDevices;

    private static BroadcastReceiver receiver;

    private StorageManager() {
    }

    /** One mounted volume: its mount directory plus name, state, kind and writability. */
    public static class Volume extends File {
        private final String displayName;
        private final String state;
        private final String type;

        public Volume(String path, String displayName, String state, String type) {
            super(path);
            this.displayName = displayName;
            this.state = state;
            this.type = type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getState() {
            return state;
        }

        /** "Internal", "MicroSD", "USB" or "unknown". */
        public String getType() {
            return type;
        }

        public boolean isWritable() {
            // Needs both the mounted state and write permission on the directory, so read-only
            // volumes are usable but not writable.
            return Environment.MEDIA_MOUNTED.equals(state) && canWrite();
        }

        public boolean isUsable() {
            return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }
    }

    public static final class StorageDevice extends Volume {
        public StorageDevice(String path, String displayName, String state, String type) {
            super(path, displayName, state, type);
        }
    }

    /** Reads the current volumes into storageDevices. */
    public static void refreshDevices(Context context) {
        // The same system service is stored under both names on every refresh.
        devices = (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        directories = devices;
        // Cleared first, so a refresh that finds nothing leaves only the fallback entry below.
        storageDevices.clear();
        // Volume directories are read only on Android 11 (API 30) and later; older versions go
        // straight to the fallback.
        if (devices != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : devices.getStorageVolumes()) {
                File dir = volume.getDirectory();
                // A volume with no directory, such as one not mounted, is left out.
                if (dir == null) {
                    continue;
                }
                String description = volume.getDescription(context);
                storageDevices.add(new StorageDevice(dir.getAbsolutePath(), description, volume.getState(),
                        typeOf(volume.isPrimary(), volume.isRemovable(), description)));
            }
        }
        // The primary external storage is always a volume.
        if (storageDevices.isEmpty()) {
            // Its state comes from Environment, so an unmounted primary storage is still listed,
            // with that state.
            File primary = Environment.getExternalStorageDirectory();
            storageDevices.add(new StorageDevice(primary.getAbsolutePath(), "Internal storage",
                    Environment.getExternalStorageState(), "Internal"));
        }
    }

    public static void load(Context context) {
        refreshDevices(context);
    }

    /**
     * Primary non-removable volumes are Internal. For the rest, the upper-cased description
     * decides, with USB tested before SD: "USB SD reader" is USB and "SD card" is MicroSD. No
     * match or no description gives unknown.
     */
    private static String typeOf(boolean primary, boolean removable, String description) {
        if (primary && !removable) {
            return "Internal";
        }
        String d = description == null ? "" : description.toUpperCase();
        if (d.contains("USB")) {
            return "USB";
        }
        if (d.contains("SD")) {
            return "MicroSD";
        }
        return "unknown";
    }

    /** Re-reads the volumes whenever media is mounted or removed, until turned off. */
    public static void setScanning(Context context, boolean scanning) {
        // The application context is used both to register and to unregister, which must use the
        // same context, and it outlives the calling screen.
        Context app = context.getApplicationContext();
        // Enabling again while a receiver exists does nothing, so at most one is registered.
        if (scanning && receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Each broadcast rebuilds the whole list.
                    refreshDevices(c);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file: URI, and a filter without this scheme would not match
            // them.
            filter.addDataScheme("file");
            app.registerReceiver(receiver, filter);
        } else if (!scanning && receiver != null) {
            app.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
