/*
 * Requests one page of a portal's ordered series listing from the PortalClient's server, stopping
 * early when a cached entry for the same URL already exists. On a fresh status 200 response longer
 * than 150 characters, it keeps the body under key 1 in a map. It then writes that map as JSON to
 * the cache under the same URL. MainMenuFragment schedules it on a Handler shortly after portal
 * login.
 */
package app.playlist;

import java.util.HashMap;

import com.solrorio.tuner.util.CacheManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import app.json.PortalClient;
import app.json.StringIntMapType;

public final class SeriesListLoader implements Runnable {
    public final PortalClient portalClient;

    public SeriesListLoader(PortalClient portalClient) {
        this.portalClient = portalClient;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            String body;
            ResponseBody responseBody;
            JSONObject obj;
            // Holds at most one entry, key 1 mapped to the response body. While it is empty,
            // nothing is written to the cache.
            HashMap map = new HashMap();
            HttpUrl.Builder urlBuilder = androidx.datastore.preferences.protobuf.RequestUrls.startRequestUrl(
                    new StringBuilder().append(this.portalClient.baseUrl), this.portalClient.endpointPath, "type", "series");
            // Apart from the base URL, endpoint path and type=series set above, every query
            // parameter is fixed, for example page 1 sorted by date added.
            urlBuilder.addQueryParameter("action", "get_ordered_list");
            urlBuilder.addQueryParameter("movie_id", "2746:2746");
            urlBuilder.addQueryParameter("season_id", "0");
            urlBuilder.addQueryParameter("episode_id", "0");
            urlBuilder.addQueryParameter("row", "0");
            urlBuilder.addQueryParameter("category", "2162");
            urlBuilder.addQueryParameter("p", String.valueOf(1));
            urlBuilder.addQueryParameter("sortby", "added");
            urlBuilder.addQueryParameter("fav", "0");
            urlBuilder.addQueryParameter("hd", "0");
            HttpUrl url = android.support.v4.media.session.ScreenHelpers.finishRequestUrl(urlBuilder, "not_ended", "0", "JsHttpRequest", "1-xml");
            Request.Builder builder = new Request.Builder();
            String url2 = url.toString();
            builder.url(url2);
            Request request = builder.build();
            String str = this.portalClient.cacheDirectory;
            CacheManager cacheManager = this.portalClient.cacheHelper;
            // The cache key is the full URL string, so changing any query parameter looks up and
            // writes a different entry.
            obj = CacheManager.readCacheObject(str, url2, false);
            if (obj != null) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.enableComplexMapKeySerialization();
                gsonBuilder.disableHtmlEscaping();
                gsonBuilder.serializeSpecialFloatingPointValues();
                gsonBuilder.serializeNulls();
                Gson gson = gsonBuilder.create();
                try {
                    // A cache hit returns whether or not parsing succeeds, so no network request
                    // is made while a cached entry exists.
                    HashMap hashMap = (HashMap) gson.fromJson(obj.toString(), new StringIntMapType().getType());
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            try {
                Response execute = this.portalClient.buildHttpClient().newCall(request).execute();
                try {
                    // Only status 200 is accepted, and any other code leaves the map empty.
                    if (execute.code() == 200) {
                        try {
                            responseBody = execute.body();
                            // A null body becomes an empty string, which the length check below
                            // drops.
                            body = responseBody != null ? responseBody.string() : "";
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            body = "";
                        }
                        // Bodies of 150 characters or fewer are discarded. Longer ones get a
                        // closing brace appended when their last character is not one, so a
                        // 200-character body ending in ] is stored as 201 characters ending in ]}.
                        if (body.length() > 150) {
                            if (!body.substring(body.length() - 1).equals("}")) {
                                body = body + "}";
                            }
                            map.put(1, body);
                        }
                    }
                } catch (Throwable th) {
                    // Mirrors try-with-resources. On failure the response is closed and any
                    // failure while closing is attached as suppressed. The original is then
                    // rethrown to the catch below, which prints it.
                    if (execute != null) {
                        try {
                            execute.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                execute.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            if (map.isEmpty()) {
                return;
            }
            try {
                String json = new Gson().toJson(map);
                // Stored under the same URL key the lookup above uses, so the next run for this
                // URL ends at the cache hit.
                cacheManager.writeCacheAsync(10080, this.portalClient.cacheDirectory, url2, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable thrown) {
            // Anything escaping the inner handlers leaves run with its type unchanged and reaches
            // whatever thread executes the runnable.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked at run time, so the original throwable is thrown
        // as is. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
