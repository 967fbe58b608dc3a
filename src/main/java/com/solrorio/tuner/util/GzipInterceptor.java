package com.solrorio.tuner.util;

import app.wellafen.CommonUtils;
import bytestream.GunzipSource;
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
        if (ch.g != null) {
            Headers headers = ch.f;
            final String decoding = headers.get("Content-Encoding");
            // Only the exact value "gzip" triggers decompression. Any other encoding passes
            // through untouched.
            if (decoding != null && decoding.equals("gzip")) {
                final ResponseBody body = ch.g;
                Long l = body.contentLength();
                GunzipSource s = new GunzipSource(body.source());
                // Headers are copied unchanged, Content-Encoding included. The body is replaced by
                // a gunzipping source over the original one.
                final Headers ch_headers = headers.newBuilder().build();
                Response.Builder boody = new Response.Builder(ch);
                boody.headers( ch_headers );
                boody.g = new RealResponseBody(
                        body.contentType().a_5,
                        l,
                        CommonUtils.buffer(s));
                ch = boody.build();
            }
        }
        return ch;
    }
}
