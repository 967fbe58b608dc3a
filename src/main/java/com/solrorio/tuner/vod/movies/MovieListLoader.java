/*
 * Background job that pages through a portal category's ordered VOD list until a page is missing,
 * empty or unparsable, or an exit is requested. Each page's URL is built from the activity's
 * session and category. A page is read from the session's cache when present; otherwise it is
 * fetched over HTTP and cached if it holds movies. Movies are deduplicated across pages by a
 * SHA-256 hash of their name. At the end the result goes into MovieActivity.movieList and the
 * browse or error fragment is posted, unless the user backed out, in which case the activity is
 * finished.
 */
package com.solrorio.tuner.vod.movies;

import android.os.Looper;
import android.text.TextUtils;


import app.json.PortalClient;
import app.vod.series.VodListResponseType;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.CacheManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class MovieListLoader implements Runnable {
    /**
     * Source of session and category and target of UI posts. The result runnables reach the
     * activity through this field.
     */
    public final MovieActivity activity;

    @Override
    public final void run() {
        Looper.prepare();
        HashMap<String, TunerModels.Vod> dataset = new HashMap<>();

        // Waits one second before the first request. An interrupt only prints the trace.
        try {
            Thread.currentThread();
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Pages start at 1 and grow by one after each merged page. There is no upper limit, so
        // only the breaks below end the loop.
        int pageNum = 1;

        while(true) {
            // Progress is posted before the request, so page 3 shows "Loading Page 3" while it is
            // being fetched.
            this.activity.runOnUiThread(new LoadingPageTextUpdater(this, pageNum));
            PortalClient session = this.activity.session;
            String categoryId = this.activity.category.getStudioId();
            // The URL is the session's base URL plus endpoint path, with type=vod,
            // action=get_ordered_list, the studio id as category, the page number, sortby=added
            // and JsHttpRequest=1-xml.
            HttpUrl.Builder urlBuilder = HttpUrl.get(new StringBuilder().append(session.baseUrl).append(session.endpointPath).toString()).newBuilder().addQueryParameter("type", "vod");
            urlBuilder.addQueryParameter("action", "get_ordered_list");
            urlBuilder.addQueryParameter("category", categoryId);
            urlBuilder.addQueryParameter("p", String.valueOf(pageNum));
            HttpUrl url = urlBuilder.addQueryParameter("sortby", "added").addQueryParameter("JsHttpRequest", "1-xml").build();
            Request.Builder requestBuilder = new Request.Builder();
            String urlString = url.toString();
            requestBuilder.url(urlString);
            Request request = requestBuilder.build();
            // Later pages are kept in the cache for longer
            int cacheMinutes = pageNum > 6 ? pageNum + 24 : 24;
            // The session's cache directory serves as the cache key for both reading and writing,
            // and the URL string identifies the page.
            String cacheKey = session.cacheDirectory;
            CacheManager cache = session.cacheHelper;
            // A cache hit skips the network for this page. Cached bodies are parsed with
            // the same VodListResponseType.
            JSONObject cached = CacheManager.readCacheObject(cacheKey, urlString, false);
            TunerModels.SvrResponse response = null;
            try {
                // The cached and network paths use the same lenient Gson setup with a null-safe
                // adapter factory. A cached body that fails to parse leaves response null and ends
                // paging.
                if (cached != null) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.enableComplexMapKeySerialization();
                    builder.disableHtmlEscaping();
                    builder.setLenient();
                    builder.registerTypeAdapterFactory(new PortalClient.NullSafeTypeAdapterFactory());
                    builder.serializeNulls();
                    Gson gson = builder.create();
                    try {
                        response = (TunerModels.SvrResponse) gson.fromJson(cached.toString(), new VodListResponseType().getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only a 200 response with a non-empty body is parsed. Other codes, a missing
                    // body or a read error leave response null. Try-with-resources closes the
                    // response.
                    try (Response httpResponse = session.buildHttpClient().newCall(request).execute()) {
                        if (httpResponse.code() == 200) {
                            String body;
                            try {
                                ResponseBody responseBody = httpResponse.body();
                                if (responseBody != null) {
                                    body = responseBody.string();
                                } else {
                                    body = "";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                body = "";
                            }

                            if (!TextUtils.isEmpty(body)) {
                                // Close the JSON object when the body does not end with a brace
                                if (!body.substring(body.length() - 1).equals("}")) {
                                    body = body.concat("}");
                                }

                                TunerModels.SvrResponse parsed;
                                try {
                                    GsonBuilder builder = new GsonBuilder();
                                    builder.enableComplexMapKeySerialization();
                                    builder.disableHtmlEscaping();
                                    builder.setLenient();
                                    builder.registerTypeAdapterFactory(new PortalClient.NullSafeTypeAdapterFactory());
                                    builder.serializeNulls();
                                    parsed = (TunerModels.SvrResponse) builder.create().fromJson(body, new VodListResponseType().getType());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    parsed = null;
                                }

                                // A page with no movies is neither cached nor returned, so an
                                // empty network page ends paging without being stored.
                                if (parsed != null && ((TunerModels.VodList)parsed.js).data.length > 0) {
                                    try {
                                        // The lifetime passed is cacheMinutes times 60 seconds:
                                        // pages 1 to 6 keep 1440 s, and page 10 keeps 34 minutes,
                                        // which is 2040 s.
                                        cache.writeCacheAsync(cacheMinutes * 60, cacheKey, urlString, body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    response = parsed;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null response covers network errors, non-200 codes, parse failures and empty
            // network pages.
            if (response == null) {
                break;
            }

            TunerModels.Vod[] movies = ((TunerModels.VodList)response.js).data;
            // A cached page with no movies ends paging here.
            if (movies.length <= 0) {
                break;
            }

            for(TunerModels.Vod vodItem : movies) {
                // The first item seen for a name wins. Later items with the same name are skipped
                // even if their other fields differ.
                String key = AppUtils.sha256Hex(vodItem.name);
                if (!dataset.containsKey(key)) {
                    dataset.put(AppUtils.sha256Hex(vodItem.name), vodItem);
                }
            }

            // Checked only after a page is merged, so a back press takes effect at the end of the
            // current page.
            if (MovieActivity.exitRequested) {
                break;
            }

            ++pageNum;
        }

        // An exit request seen here, whatever ended the loop, discards the collected movies and
        // leaves movieList untouched.
        if (MovieActivity.exitRequested) {
            this.activity.finish();
            return;
        }

        Runnable runnable;
        if (dataset.size() > 0) {
            // The static list is replaced on this worker thread before the UI runnable is posted.
            // Its order follows HashMap iteration, not page order.
            MovieActivity.movieList = new ArrayList<TunerModels.Vod>(dataset.values());
            runnable = new ShowMovieListRunnable(this);
        } else {
            runnable = new ShowEmptyErrorRunnable(this);
        }

        this.activity.runOnUiThread(runnable);
    }

    public MovieListLoader(MovieActivity activity) {
        this.activity = activity;
    }
}
