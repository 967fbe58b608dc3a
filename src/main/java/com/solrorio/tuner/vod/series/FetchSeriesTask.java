/*
 * Background loader that pages through a portal's ordered series list for the activity's category
 * and hands the merged result to the UI thread. run() waits one second, then for each page posts a
 * PageLoadingRunnable, reads the page from CacheManager by its full URL or else downloads,
 * repairs, parses and caches it, and merges the entries by a SHA-256 of the title. Paging stops at
 * the first missing or empty page, or after a page once SeriesActivity.backPressed is set. It then
 * finishes the activity after a back press, or stores the list in SeriesActivity.vodList and posts
 * ShowSeriesRunnable, or posts ShowErrorRunnable when nothing was found.
 */
package com.solrorio.tuner.vod.series;

import android.os.Looper;
import android.text.TextUtils;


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

import app.json.PortalClient;
import app.json.VodListResponseTypeC;
import app.json.VodListResponseTypeD;

public final class FetchSeriesTask implements Runnable {
    public final SeriesActivity seriesActivity;

    public FetchSeriesTask(SeriesActivity seriesActivity) {
        this.seriesActivity = seriesActivity;
    }

    @Override
    public final void run() {
        TunerModels.SvrResponse vodResp;
        // Looper.prepare throws if called twice on one thread, so each run needs a fresh thread,
        // as SeriesActivity provides.
        Looper.prepare();
        // Keyed by the SHA-256 hex of the title, so a title repeated across pages keeps only the
        // first entry seen.
        HashMap<String, TunerModels.Vod> vods = new HashMap<>();
        new ArrayList<>();
        try {
            Thread.currentThread();
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Pages are requested one after another until a page comes back empty.
        for (int page = 0; ; page++) {
            this.seriesActivity.runOnUiThread(new PageLoadingRunnable(this, page));
            PortalClient pc = this.seriesActivity.portalSession;
            String categoryId = this.seriesActivity.category.getStudioId();
            vodResp = null;
            new ArrayList<>();
            new HashMap<>();
            categoryId.equals("*");
            // The finished URL is also the cache key, so each category and page number gets its
            // own entry.
            HttpUrl.Builder httpBuilder = HttpUrl.get(new StringBuilder().append(pc.baseUrl).append(pc.endpointPath).toString()).newBuilder().addQueryParameter("type", "series");
            httpBuilder.addQueryParameter("action", "get_ordered_list");
            httpBuilder.addQueryParameter("category", categoryId);
            httpBuilder.addQueryParameter("p", String.valueOf(page));
            HttpUrl httpUrl = httpBuilder.addQueryParameter("sortby", "added").addQueryParameter("JsHttpRequest", "1-xml").build();
            Request.Builder builder = new Request.Builder();
            String cacheKey = httpUrl.toString();
            builder.url(cacheKey);
            Request request = builder.build();
            // Cache lifetime grows for deep pages: pages 0 to 6 pass 24 * 60 = 1440 to
            // writeCacheAsync, page 10 passes (10 + 24) * 60 = 2040.
            int expiration = 24;
            if (page > 6) {
                expiration = page + 24;
            }
            String cacheFolder = pc.cacheDirectory;
            CacheManager cm = pc.cacheHelper;
            JSONObject cachedObject = CacheManager.readCacheObject(cacheFolder, cacheKey, false);
            try {
                // A cache hit skips the network and is parsed with VodListResponseTypeC; a parse
                // failure leaves vodResp null, which ends paging.
                if (cachedObject != null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.enableComplexMapKeySerialization();
                    gsonBuilder.disableHtmlEscaping();
                    gsonBuilder.setLenient();
                    gsonBuilder.serializeNulls();
                    Gson gson = gsonBuilder.create();
                    TunerModels.SvrResponse cachedResp;
                    try {
                        cachedResp = (TunerModels.SvrResponse) gson.fromJson(cachedObject.toString(), new VodListResponseTypeC().getType());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        cachedResp = null;
                    }
                    if (cachedResp != null) {
                        vodResp = cachedResp;
                    }
                } else {
                    TunerModels.SvrResponse fetchedResp = null;
                    try (Response response = pc.buildHttpClient().newCall(request).execute()) {
                        // Non-200 responses and empty or unreadable bodies all leave fetchedResp
                        // null.
                        if (response.code() == 200) {
                            String jsonData;
                            try {
                                ResponseBody jsonResponse = response.body();
                                jsonData = jsonResponse != null ? jsonResponse.string() : "";
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                jsonData = "";
                            }
                            if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
                                // A body not ending in a closing brace gets one appended before
                                // parsing, and that repaired text is what is cached.
                                String lastChar = jsonData.substring(jsonData.length() - 1);
                                if (!lastChar.equals("}")) {
                                    jsonData = jsonData.concat("}");
                                }
                                TunerModels.SvrResponse parsedResp;
                                try {
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    gsonBuilder.enableComplexMapKeySerialization();
                                    gsonBuilder.disableHtmlEscaping();
                                    gsonBuilder.setLenient();
                                    gsonBuilder.serializeNulls();
                                    parsedResp = (TunerModels.SvrResponse) gsonBuilder.create().fromJson(jsonData, new VodListResponseTypeD().getType());
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                    parsedResp = null;
                                }
                                // Only pages with at least one entry are cached, so the empty page
                                // that ends paging is requested again on every load.
                                if (parsedResp != null && ((TunerModels.VodList) parsedResp.js).data.length > 0) {
                                    try {
                                        cm.writeCacheAsync(expiration * 60, pc.cacheDirectory, cacheKey, jsonData);
                                    } catch (Exception e6) {
                                        e6.printStackTrace();
                                    }
                                    fetchedResp = parsedResp;
                                }
                            }
                        }
                    }
                    vodResp = fetchedResp;
                }
            } catch (Exception e5) {
                // Any exception from the request lands here with vodResp still null, so a network
                // failure ends paging at that page.
                e5.printStackTrace();
            }
            // A page with entries is merged and paging continues; a null or empty page ends the
            // loop, and backPressed is checked only after a merged page.
            if (vodResp != null && ((TunerModels.VodList) vodResp.js).data.length > 0) {
                TunerModels.Vod[] vodArr = ((TunerModels.VodList) vodResp.js).data;
                for (TunerModels.Vod vod : vodArr) {
                    if (!vods.containsKey(AppUtils.sha256Hex(vod.name))) {
                        vods.put(AppUtils.sha256Hex(vod.name), vod);
                    }
                }
                if (SeriesActivity.backPressed) {
                    break;
                }
            } else {
                break;
            }
        }
        // After a back press the activity is finished and neither result nor error is shown.
        if (SeriesActivity.backPressed) {
            this.seriesActivity.finish();
            return;
        }
        Runnable runnable;
        if (vods.size() > 0) {
            // The list follows HashMap order, not page order, and is assigned before
            // ShowSeriesRunnable is posted.
            SeriesActivity.vodList = new ArrayList<>(vods.values());
            runnable = new ShowSeriesRunnable(this);
        } else {
            runnable = new ShowErrorRunnable(this);
        }
        this.seriesActivity.runOnUiThread(runnable);
    }
}
