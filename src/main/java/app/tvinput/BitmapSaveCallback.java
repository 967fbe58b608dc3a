/*
 * Handles an OkHttp response for an image: a status 200 body is decoded into a Bitmap and written
 * to a content URI through the context's ContentResolver. A request failure only prints a stack
 * trace. Errors while decoding or writing are swallowed after a 20 ms pause, so nothing reports
 * back whether the file was written.
 */
package app.tvinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;


public final class BitmapSaveCallback
implements Callback {
    public final Context context;
    public final Uri uri;

    public BitmapSaveCallback(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        iOException.printStackTrace();
    }

    // Decodes the response body as a bitmap and writes it as PNG to the target uri.
    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the body on every exit, including the early return for codes
        // other than 200.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                response.close();
            }
            // Only status 200 is written; a 204, for example, counts as successful but still
            // returns here.
            if (response.code() != 200) {
                return;
            }
            InputStream input = null;
            try {
                input = body.byteStream();
                input.mark(65536);
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // Starting with a discarding stream means that if openOutputStream throws, the
                // finally block still closes something harmless and reaches input.close().
                OutputStream stream = new NullOutputStream();
                try {
                    stream = this.context.getContentResolver().openOutputStream(this.uri);
                    // A null stream skips writing; if decodeStream returned null, compress throws
                    // and the catch below absorbs it.
                    if (stream != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                    }
                }
                catch (Exception exception) {
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception ignored) {
                    }
                }
                finally {
                    // When the stream is null, input is closed by the outer finally instead.
                    if (stream != null) {
                        try {
                            stream.flush();
                            stream.close();
                        }
                        catch (IOException ignored) {
                        }
                        try {
                            input.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
            }
            catch (Exception exception) {
                try {
                    Thread.sleep(20L);
                }
                catch (Exception ignored) {
                }
            }
            finally {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
