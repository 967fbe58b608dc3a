/*
 * Static helpers that share one cached thread pool. execute and runInBackground queue jobs on that
 * pool. download fetches an image over HttpURLConnection, decodes it, and writes it as PNG into a
 * content uri. parseRatings turns a stored comma-separated list back into TvContentRating objects.
 */
package app.tvinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContentRating;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threads.WorkerThreadFactory;

/**
 * Background work of the tuner: a shared executor for small jobs, image downloads into content
 * uris (channel logos) and the parsing of stored content ratings.
 */
public final class ImageDownloader {
    /**
     * A cached pool reuses idle threads and creates new ones with no upper limit; all of its
     * threads come from WorkerThreadFactory.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new WorkerThreadFactory());

    private ImageDownloader() {
    }

    /** The context a download writes through. */
    public static final class DownloadContext {
        public final Context context;

        public DownloadContext(Context context) {
            this.context = context;
        }
    }

    /** Runs the job on the shared background executor. */
    public static void execute(Runnable job) {
        EXECUTOR.execute(job);
    }

    /** Same as execute. */
    public static void runInBackground(Runnable job) {
        // This alias and execute put jobs on the same pool, so jobs from both compete for the same
        // threads.
        execute(job);
    }

    /** Downloads the image at url and writes it as PNG to the content uri (e.g. a channel logo). */
    public static void download(Context context, Uri target, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getInputStream sends the request; an HTTP error status throws IOException here, and the
        // finally block still disconnects.
        try (InputStream input = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream returns null for data it cannot read, and that is turned into
            // IOException so callers only see one failure type.
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            try (OutputStream output = context.getContentResolver().openOutputStream(target)) {
                // The resolver may return no stream; in that case nothing is written and the
                // method returns normally.
                if (output != null) {
                    // PNG is lossless and ignores the quality argument, so the image is always
                    // re-encoded as PNG whatever its source format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Parses comma-separated flattened ratings; null for none or when none can be read. */
    public static TvContentRating[] parseRatings(String text) {
        // A null or empty string gives null, not an empty array.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        List<TvContentRating> ratings = new ArrayList<>();
        // Whitespace around each comma is dropped, so "a , b" splits into "a" and "b".
        for (String part : text.split("\\s*,\\s*")) {
            try {
                ratings.add(TvContentRating.unflattenFromString(part));
            } catch (IllegalArgumentException e) {
                // Skips a rating that cannot be read.
            }
        }
        // Returns null when every part failed to parse; otherwise it returns only the readable
        // ratings, in input order.
        return ratings.isEmpty() ? null : ratings.toArray(new TvContentRating[0]);
    }
}
