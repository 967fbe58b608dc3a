package app.playlist;

import com.androidnetworking.interfaces.DownloadProgressListener;

/**
 * A DownloadProgressListener that ignores progress updates.
 */
public class NoOpProgressListener implements DownloadProgressListener {
    @Override
    public void onProgress(long bytesDownloaded, long totalBytes) {
        // No-op - does nothing
    }
}
