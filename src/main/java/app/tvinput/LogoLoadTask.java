/*
 * Fetches one image from sourceUrl and stores it at targetUri through the content resolver.
 * Nothing happens unless the URL is non-empty and both the target and the context are set, and
 * android.resource URIs are skipped. A data URI is handled inline: DataUriDecoder extracts the
 * base64 payload on AsyncTask2 with a timeout argument of 60, and the decoded bitmap is written as
 * PNG. Any other URL is requested through the ArtworkCache's OkHttp client, and BitmapSaveCallback
 * receives the response.
 */
package app.tvinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import async.AsyncTask2;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.Request;

public final class LogoLoadTask implements Callable {
    public final MediaExecutor service;
    public final Context context;
    public final ArtworkCache client;
    public final Uri targetUri;
    public final String sourceUrl;

    public final Object call() {
        service.getClass();
        String url = sourceUrl;
        if (url != null && !TextUtils.isEmpty(url) && targetUri != null && context != null) {
            Uri parse;
            try {
                parse = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
                // An unparsable URL ends the task with the same true that a completed download
                // returns.
                return true;
            }
            if (parse != null && !"android.resource".equals(parse.getScheme())) {
                // A URL with no scheme also takes the network branch; only a data scheme, in any
                // letter case, is decoded here.
                if (parse.getScheme() == null || !parse.getScheme().equalsIgnoreCase("data")) {
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.addHeader("Connection", "keep-alive");
                    builder.addHeader("Accept", "*/*");
                    // enqueue is asynchronous, so call returns before the response arrives;
                    // BitmapSaveCallback gets the context and target Uri for the result.
                    this.client.httpClient.newCall(builder.build()).enqueue(new BitmapSaveCallback(context, targetUri));
                } else {
                    // Inline data URI: decode the base64 payload and write it as PNG
                    String str = "";
                    try {
                        // If extraction fails, str stays empty and Base64.decode yields no bytes;
                        // decodeStream then returns null, and the compress call fails inside the
                        // try below, so no bitmap is written.
                        str = (String) AsyncTask2.runAsync(new DataUriDecoder(service, parse.toString())).getWithTimeout(60);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    byte[] decode = Base64.decode(str, Base64.DEFAULT);
                    long sleepMillis = 100;
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    Bitmap decodeStream = BitmapFactory.decodeStream(new ByteArrayInputStream(decode));
                    try {
                        OutputStream openOutputStream = context.getContentResolver().openOutputStream(targetUri);
                        if (openOutputStream != null) {
                            decodeStream.compress(Bitmap.CompressFormat.PNG, 100, openOutputStream);
                            openOutputStream.flush();
                            openOutputStream.close();
                        }
                    } catch (Exception e4) {
                        String uri = targetUri.toString();
                    }
                }
            }
        }
        return true;
    }

    public LogoLoadTask(MediaExecutor mediaExecutor, Context context, ArtworkCache bitmapCache, Uri targetUri, String sourceUrl) {
        this.service = mediaExecutor;
        this.context = context;
        this.client = bitmapCache;
        this.targetUri = targetUri;
        this.sourceUrl = sourceUrl;
    }
}
