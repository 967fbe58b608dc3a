package com.solrorio.tuner.util;

import okio.GzipSource;
import okio.Okio;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RealResponseBody;

import java.io.IOException;

/**
 * An OkHttp interceptor for handling gzip encoded responses.
 *
 * - Proceeds with the request to get the original response.
 * - Checks if the Content-Encoding header is gzip.
 * - Wraps the response body in a decompressing source.
 */

public final class GzipInterceptor implements Interceptor {

    @Override
    public final Response intercept(final Interceptor.Chain in) throws IOException {
        Response ch = in.proceed(in.request());
        if (ch.body() != null) {
            Headers headers = ch.headers();
            final String decoding = headers.get("Content-Encoding");
            // Only the exact value "gzip" triggers decompression. Any other encoding passes
            // through untouched.
            if (decoding != null && decoding.equals("gzip")) {
                final ResponseBody body = ch.body();
                Long l = body.contentLength();
                GzipSource s = new GzipSource(body.source());
                // Headers are copied unchanged, Content-Encoding included. The body is replaced by
                // a gunzipping source over the original one.
                final Headers ch_headers = headers.newBuilder().build();
                Response.Builder boody = ch.newBuilder();
                boody.headers( ch_headers );
                boody.body(new RealResponseBody(
                        body.contentType() != null ? body.contentType().toString() : null,
                        -1L,
                        Okio.buffer(s)));
                ch = boody.build();
            }
        }
        return ch;
    }
}
