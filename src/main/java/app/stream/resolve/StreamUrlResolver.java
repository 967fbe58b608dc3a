/*
 * Resolves a stream URL on a background task through AsyncTask2.runAsync. URLs that already look
 * like direct streams, playlists or matches of the TvConfig patterns come back unchanged. Any
 * other URL whose media3-inferred content type is not DASH, SmoothStreaming or HLS is probed with
 * one HTTP request. A non-empty Location header from that request replaces it. Every other path
 * returns the input string as given.
 */
package app.stream.resolve;

import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.ArraySet;

import app.config.TvConfig;
import app.playlist.PrefsHelper;

import async.AsyncTask2;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;

import androidx.media3.common.util.Util;

public final class StreamUrlResolver {
    public static final int streamType;

    public static AsyncTask2<String> resolveUrl(Context context, String url) {
        return AsyncTask2.runAsync(
                new Callable() {
                    @Override
                    public final Object call() throws MalformedURLException {
                        HttpURLConnection metaServerConn = null;
                        final String url2 = url;
                        if (url2 != null && !TextUtils.isEmpty(url2)) {
                            final StrictMode.ThreadPolicy permitAll = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            // Allowing everything in the StrictMode policy of the thread running
                            // the callable lets the blocking HTTP probe below run without a policy
                            // violation.
                            StrictMode.setThreadPolicy(permitAll);

                            // Direct streams and playlists are returned unchanged
                            if (!url2.trim().startsWith("http") || url2.trim().endsWith(".ts") || url2.trim().endsWith(".m3u") || url2.trim().endsWith(".m3u8")
                                    || url2.contains("?play_token=") || url2.contains("5004/auto/v") || TvConfig.liveStreamUrlPattern.matcher(url2).find()
                                    || TvConfig.streamUrlPattern.matcher(url2).find()) {
                                return url2;
                            }

                            final Uri parse = Uri.parse(url2);
                            int streamType = -1;
                            // A URI without a last path segment keeps streamType at -1, so it
                            // always goes to the HTTP probe.
                            if (parse != null && (parse.getLastPathSegment() != null || !TextUtils.isEmpty(parse.getLastPathSegment()))) {
                                streamType = Util.inferContentType(parse);
                            }

                            // In media3, inferContentType returns 0 for DASH, 1 for
                            // SmoothStreaming and 2 for HLS. Those three skip the probe and reach
                            // the final return unchanged.
                            if (streamType != 0 && streamType != 1 && streamType != 2) {
                                // Follow a single redirect hop by reading the Location header
                                String host = null;
                                final String ua = PrefsHelper.getUserAgent(context);
                                // A string that URL cannot parse throws MalformedURLException out
                                // of call() instead of being returned.
                                final URL meta = new URL(url2);

                                try {
                                    metaServerConn = (HttpURLConnection) meta.openConnection(Proxy.NO_PROXY);
                                    metaServerConn.setRequestProperty("User-Agent", ua);
                                    metaServerConn.setRequestProperty("Connection", "keep-alive");
                                    // The one-second limit covers only establishing the
                                    // connection, not reading the response headers.
                                    metaServerConn.setConnectTimeout(1000);
                                    metaServerConn.connect();

                                    metaServerConn.setInstanceFollowRedirects(false);
                                    host = metaServerConn.getHeaderField("Location");
                                    metaServerConn.disconnect();
                                } catch (Throwable e) {
                                    try {
                                        System.out.println("Problem while expanding {}" + url2 + e);
                                        if (metaServerConn != null) {
                                            metaServerConn.disconnect();
                                        }
                                    } catch (Throwable e1) {
                                        if (metaServerConn != null) {
                                            metaServerConn.disconnect();
                                        }
                                        throw e1;
                                    }
                                }
                                if (metaServerConn != null) {
                                    metaServerConn.disconnect();
                                }

                                // A missing or empty Location header falls through to returning
                                // url2.
                                if (host != null && !TextUtils.isEmpty(host)) {
                                    return host;
                                }
                            }
                        }
                        // Null or empty input also reaches this line, so it is returned as it was
                        // passed in.
                        return url2;
                    }
                }
        );
    }

    static {
        // The static field is always 0; the local streamType inside call() shadows it.
        streamType = 0;
        new ThreadLocal() {
            public final SimpleDateFormat dateFormat;

            {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            }

            @Override
            public final Object initialValue() {
                return dateFormat;
            }
        };
        new ArraySet<>().add("com.android.tv");
    }
}
