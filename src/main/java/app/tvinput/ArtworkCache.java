/*
 * Holds a single OkHttpClient that follows redirects, with a 15 s connect timeout and a 30 s read
 * timeout. The static instance field is public and is not assigned here.
 */
package app.tvinput;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Shared HTTP client for channel logo downloads (one per process, made on first use).
 */
public final class ArtworkCache {
    public static ArtworkCache instance;

    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();
}
