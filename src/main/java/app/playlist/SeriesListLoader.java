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

/**
 * Fetches page 1 of the portal's ordered series list for one category. It reads the cache first
 * and writes fetched data back to it.
 */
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
            HashMap map = new HashMap();
            HttpUrl.Builder urlBuilder = androidx.datastore.preferences.protobuf.t0_2.i(
                    new StringBuilder().append(this.portalClient.baseUrl), this.portalClient.apiPath, "type", "series");
            urlBuilder.a("action", "get_ordered_list");
            urlBuilder.a("movie_id", "2746:2746");
            urlBuilder.a("season_id", "0");
            urlBuilder.a("episode_id", "0");
            urlBuilder.a("row", "0");
            urlBuilder.a("category", "2162");
            urlBuilder.a("p", String.valueOf(1));
            urlBuilder.a("sortby", "added");
            urlBuilder.a("fav", "0");
            urlBuilder.a("hd", "0");
            HttpUrl url = android.support.v4.media.session.a_2.j(urlBuilder, "not_ended", "0", "JsHttpRequest", "1-xml");
            Request.Builder builder = new Request.Builder();
            String url2 = url.i;
            builder.f(url2);
            Request request = builder.b();
            String str = this.portalClient.cacheKey;
            CacheManager cacheManager = this.portalClient.cacheManager;
            // A cache hit is parsed into a map and the method returns without a network call; a
            // parse failure also returns.
            obj = CacheManager.readCacheObject(str, url2, false);
            if (obj != null) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.k = true;
                gsonBuilder.j = false;
                gsonBuilder.l = true;
                gsonBuilder.g = true;
                Gson gson = gsonBuilder.a();
                try {
                    HashMap hashMap = (HashMap) gson.d(obj.toString(), new StringIntMapType().getType());
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            try {
                Response execute = this.portalClient.getHttpClient().a(request).execute();
                try {
                    // Only a 200 response is kept. A null body or a read failure counts as "".
                    if (execute.d == 200) {
                        try {
                            responseBody = execute.g;
                            body = responseBody != null ? responseBody.string() : "";
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            body = "";
                        }
                        // Bodies of 150 characters or fewer are dropped. Longer ones get a closing
                        // "}" if their last character is not one; the length check also keeps
                        // substring in range.
                        if (body.length() > 150) {
                            if (!body.substring(body.length() - 1).equals("}")) {
                                body = body + "}";
                            }
                            map.put(1, body);
                        }
                    }
                } catch (Throwable th) {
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
            if (map.size() <= 1) {
                return;
            }
            try {
                String json = new Gson().i(map);
                cacheManager.writeCache(10080, this.portalClient.cacheKey, url2, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to an erased type parameter lets a checked exception escape undeclared. The
        // return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
