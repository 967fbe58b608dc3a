/*
 * Downloads the image for one Uri: run looks the Uri up in urlMap to get a URL string, then passes
 * it with the loader's context to ImageDownloader.download, and drops any failure silently.
 */
package app.tvinput;

import android.net.Uri;

import java.net.URL;
import java.util.Map;

public final class BitmapDownloadTask implements Runnable{
    public final ImageDownloader.DownloadContext loader;
    public final Uri uri;
    public final Map urlMap;
    
    
    
    public final void run() {
        try {
            ImageDownloader.download(loader.context, uri, new URL((String)urlMap.get(uri)));
        } catch (Exception ignored) {
        }
    }

    public BitmapDownloadTask(ImageDownloader.DownloadContext downloadContext, Uri uri, Map map) {
        this.loader = downloadContext;
        this.uri = uri;
        this.urlMap = map;
    }
}
