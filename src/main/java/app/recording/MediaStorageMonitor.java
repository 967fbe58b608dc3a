/*
 * Tracks whether recording storage is present and large enough. The constructor takes a first
 * snapshot of the storage state and registers a receiver for media mount, unmount, eject and
 * removal broadcasts. On each broadcast the receiver queries the state again. Storage counts as
 * available when it is mounted and its total size is at least 8 GiB. Listeners are called only
 * when that availability flips, not on every state change, and getRecordingDirectory and
 * hasEnoughSpace read the latest snapshot. Call unregister to release the receiver.
 */
package app.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.activity.z;
import androidx.core.content.ContextCompat;

import app.playlist.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MediaStorageMonitor {
    public final Context context;

    public MediaStorageMonitor(Context context) {
        this.context = context;

        storageState = queryStorageState();

        // 8L << 30 is 8,589,934,592 bytes (8 GiB), so a mounted 4 GiB card leaves available false.
        // The receiver repeats this same test, so the two must be changed together.
        available = storageState.mounted && storageState.totalBytes >= (8L << 30);

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

        // Media broadcasts carry a file: data Uri. Without this scheme the filter would match none
        // of them.
        filter.addDataScheme("file");

        mediaReceiver = new MediaReceiver();

        try {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later, registration goes through ContextCompat with the
                    // exported flag. Older releases use the plain call.
                    ContextCompat.registerReceiver(context, mediaReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mediaReceiver, filter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            context.unregisterReceiver(mediaReceiver);
            e.printStackTrace();
        }
    }

    public final MediaReceiver mediaReceiver;
    /**
     * A copy-on-write set lets listeners be added or removed while onReceive iterates over it. A
     * listener added twice is kept once.
     */
    public final CopyOnWriteArraySet<StorageListener> listeners = new CopyOnWriteArraySet<>();

    public interface StorageListener {
        void onStorageChanged();
    }

    /**
     * Snapshots from queryStorageState keep a rule: when mounted is false, directory is null and
     * totalBytes is 0. onReceive compares snapshots by value.
     */
    public static final class StorageState {
        public final boolean mounted;
        public final File directory;
        public final long totalBytes;

        public StorageState(boolean mounted, File directory, long totalBytes) {
            this.mounted = mounted;
            this.directory = directory;
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StorageState) {
                StorageState that = ((StorageState) o);

                return
                        this.mounted == that.mounted &&
                        Objects.equals(this.directory, that.directory) &&
                        this.totalBytes == that.totalBytes;
            }

            return false;
        }
    }

    public StorageState queryStorageState() {
        boolean mounted;
        File directory;

        // A preference value of "none" means no custom path, so primary external storage is used
        // instead.
        if (!PrefsHelper.getStoragePath(context).equals("none")) {
            mounted = Environment.getStorageState(new File(PrefsHelper.getStoragePath(context))).equals(Environment.MEDIA_MOUNTED);
            directory = mounted ? new File(PrefsHelper.getStoragePath(context)) : null;
        } else {
            mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            directory = mounted ? Environment.getExternalStorageDirectory() : null;
        }

        long totalBytes = 0;

        // This assigns and tests in one step. A mounted state with no directory becomes unmounted
        // before StatFs runs.
        if ((mounted &= (directory != null)))
            try {
                totalBytes = new StatFs(directory.toString()).getTotalBytes();
            } catch (IllegalArgumentException ignored) {
                // an unreadable location counts as no storage
                mounted = false;
                directory = null;
            }

        return new StorageState(mounted, directory, totalBytes);
    }

    public StorageState storageState;
    public boolean available;

    /**
     * Returns <base>/recording. The base is the canonical configured path or the app's external
     * files directory. It returns null when the snapshot has no directory or the path can't be
     * resolved. The directory itself is not created here.
     */
    public File getRecordingDirectory() {
        if (storageState.directory == null)
            return null;

        File cwf;

        if (!PrefsHelper.getStoragePath(context).equals("none")) {
            cwf = new File(PrefsHelper.getStoragePath(context));
        } else {
            cwf = context.getExternalFilesDir(null);
        }

        String cwp = null;

        try {
            if (cwf != null) {
                cwp = cwf.getCanonicalPath();
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        }

        return cwp != null ? new File(cwp.concat("/recording")) : null;
    }

    /**
     * Returns true only when the snapshot has a directory with at least 2L << 30 = 2,147,483,648
     * bytes free. If StatFs fails, that counts as too little space.
     */
    public boolean hasEnoughSpace() {
        final long MIN_AVAILABLE_BYTES = 2L << 30;
        // 0: enough space, 2: too little space, 3: no storage directory
        int result = 0;

        if (storageState.directory == null)
            result = 3;
        else
            try {
                if (new StatFs(storageState.directory.toString()).getAvailableBytes() < MIN_AVAILABLE_BYTES)
                    result = 2;
            } catch (IllegalArgumentException ex) {
                String message = z.H(null);
                new IllegalStateException(message);
                TextUtils.isEmpty(null);
                if (!TextUtils.isEmpty(message)) {
                    TextUtils.isEmpty("Illegal State");
                }
                result = 2;
            }

        return result == 0;
    }

    /**
     * Errors are printed and swallowed, for example when the receiver is already unregistered, so
     * a second call does not throw.
     */
    public void unregister() {
        try {
            context.unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final StorageState prevState = storageState;
            // The field is replaced before the comparison, so the snapshot is updated even when
            // availability ends up unchanged.
            final StorageState newState = storageState = queryStorageState();

            if (prevState.equals(newState)) {
                return;
            }

            // Example: a 16 GiB card going from mounted to unmounted flips available from true to
            // false and notifies listeners. Swapping it for another 16 GiB card changes the state
            // but not availability, so no one is told.
            final boolean prevAvailable = available,
                    newAvailable = newState.mounted && newState.totalBytes >= (8L << 30);

            if (newAvailable == prevAvailable)
                return;

            available = newAvailable;

            for (StorageListener listener : listeners) {
                listener.onStorageChanged();
            }
        }
    }
}
