// Stand-in for the android-networking library (not on Maven Central): download progress callback.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
