// Stand-in for the android-networking library (not on Maven Central): one GET request or file
// download, run on OkHttp. Asynchronous calls run on a background thread and report on the main
// thread, as the app's callbacks touch views and fragments.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private final String url;
    private final Map<String, String> queryParameters;
    private final Map<String, String> headers;
    private final OkHttpClient client;
    private final String dirPath;
    private final String fileName;
    private DownloadProgressListener progressListener;

    ANRequest(Builder<?> builder, String dirPath, String fileName) {
        this.url = builder.url;
        this.queryParameters = builder.queryParameters;
        this.headers = builder.headers;
        if (builder.userAgent != null) {
            this.headers.put("User-Agent", builder.userAgent);
        }
        StringBuilder cacheControl = new StringBuilder();
        if (builder.maxAgeSeconds >= 0) {
            cacheControl.append("max-age=").append(builder.maxAgeSeconds);
        }
        if (builder.maxStaleSeconds >= 0) {
            if (cacheControl.length() > 0) cacheControl.append(", ");
            cacheControl.append("max-stale=").append(builder.maxStaleSeconds);
        }
        if (cacheControl.length() > 0) {
            this.headers.put("Cache-Control", cacheControl.toString());
        }
        this.client = builder.client != null ? builder.client : AndroidNetworking.getClient();
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /** Downloads to dirPath/fileName in the background; the listener hears on the main thread. */
    public void startDownload(final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ANResponse<String> response = executeForDownload();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onDownloadComplete();
                        } else {
                            listener.onError(response.getError());
                        }
                    }
                });
            }
        }, "AndroidNetworking-download").start();
    }

    /** Downloads to dirPath/fileName on the calling thread; the result is the file's path. */
    public ANResponse<String> executeForDownload() {
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        try (Response response = client.newCall(buildRequest()).execute()) {
            if (!response.isSuccessful()) {
                return new ANResponse<>(null, serverError(response));
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return new ANResponse<>(null, new ANError(0, null, "cannot create " + dir, null));
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) {
                        // Progress is reported here on whatever thread runs the download, whereas
                        // the library posts download progress to the main thread.
                        progressListener.onProgress(done, total);
                    }
                }
            }
            return new ANResponse<>(target.getAbsolutePath(), null);
        } catch (Exception e) {
            target.delete();
            return new ANResponse<>(null, new ANError(0, null, "connection error: " + e.getMessage(), e));
        }
    }

    /** Fetches the JSON reply and parses it into type with Gson; the listener hears on the main thread. */
    public <T> void getAsObject(final Class<T> type, final ParsedRequestListener<T> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                ANError error = null;
                try (Response response = client.newCall(buildRequest()).execute()) {
                    if (!response.isSuccessful()) {
                        error = serverError(response);
                    } else {
                        try {
                            result = new Gson().fromJson(response.body().string(), type);
                        } catch (Exception e) {
                            error = new ANError(0, null, "parse error: " + e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    error = new ANError(0, null, "connection error: " + e.getMessage(), e);
                }
                final T finalResult = result;
                final ANError finalError = error;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            listener.onResponse(finalResult);
                        } else {
                            listener.onError(finalError);
                        }
                    }
                });
            }
        }, "AndroidNetworking-get").start();
    }

    private Request buildRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(e.getKey(), e.getValue());
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            request.header(e.getKey(), e.getValue());
        }
        return request.build();
    }

    /**
     * Error details here are free text such as "server error: HTTP 404". The library uses fixed
     * details such as responseFromServerError, connectionError and parseError, so code comparing
     * details will not match.
     */
    private static ANError serverError(Response response) {
        String body = null;
        try {
            body = response.body() != null ? response.body().string() : null;
        } catch (Exception ignored) {
        }
        return new ANError(response.code(), body, "server error: HTTP " + response.code(), null);
    }

    private static void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Settings shared by both request kinds; each setter returns the builder. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        final String url;
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        String userAgent;
        OkHttpClient client;
        Object tag;
        Priority priority = Priority.MEDIUM;
        long maxAgeSeconds = -1;
        long maxStaleSeconds = -1;

        Builder(String url) {
            this.url = url;
        }

        public B setTag(Object tag) {
            // The tag is stored but never read here, while in the library it lets queued requests
            // be cancelled.
            this.tag = tag;
            return (B) this;
        }

        public B setPriority(Priority priority) {
            // Priority is ignored here because each request gets its own thread, whereas the
            // library orders queued requests by priority.
            this.priority = priority;
            return (B) this;
        }

        public B setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return (B) this;
        }

        public B setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return (B) this;
        }

        public B addHeaders(String name, String value) {
            headers.put(name, value);
            return (B) this;
        }

        public B addQueryParameter(String name, String value) {
            queryParameters.put(name, value);
            return (B) this;
        }

        public B setMaxAgeCacheControl(int maxAge, TimeUnit unit) {
            maxAgeSeconds = unit.toSeconds(maxAge);
            return (B) this;
        }

        public B setMaxStaleCacheControl(int maxStale, TimeUnit unit) {
            maxStaleSeconds = unit.toSeconds(maxStale);
            return (B) this;
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }

        public ANRequest build() {
            return new ANRequest(this, null, null);
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        private final String dirPath;
        private final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super(url);
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public ANRequest build() {
            return new ANRequest(this, dirPath, fileName);
        }
    }
}
