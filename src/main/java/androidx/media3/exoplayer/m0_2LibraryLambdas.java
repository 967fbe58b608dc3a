// First-commit text of m0_2 as R8 had merged it: the project callbacks, which m0_2
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package androidx.media3.exoplayer;

import android.database.Cursor;
import android.util.Log;

import app.backend.TransportBackend;
import app.bundle.MediaPlayer;
import app.functional.Consumer2;
import app.listeners.ListenerSet;
import app.log.LogUtil;
import app.parse.ResponseParser;
import app.retry.RetryPolicy;
import app.store.EventStore;
import app.tasks.TaskCallback;
import transport.Encoding;

import com.android.billingclient.api.c_2;
import com.solrorio.tv.MainActivity;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each method casts b to a different type. An instance must be used only through the interface
 * that matches the target it was built with, or the cast throws ClassCastException.
 */
public final class m0_2LibraryLambdas implements ListenerSet.EventInvoker, TaskCallback, Consumer2, EventStore.RowHandler, Continuation {
    /**
     * Picks the branch in apply: 3 sends the transport request, and any other value handles the
     * event-store cursor. The other methods ignore it.
     */
    public final int a;
    /**
     * The single target. It is a c_2, MainActivity, o1_2, Task, TransportBackend or EventStore,
     * depending on which method is called.
     */
    public final Object b;

    /**
     * The parameter order is target then kind, the reverse of the field order.
     */
    public m0_2LibraryLambdas(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void checkClient() {
        // getClass() only forces a NullPointerException when b is null. Nothing else is done with
        // it.
        c_2 client = (c_2) this.b;
        client.getClass();
    }

    @Override
    public final Object get() {
        // The settings are read from the activity's component when get is called, not when this
        // instance was built.
        return ((MainActivity) this.b).component.settings;
    }

    @Override
    public final void invoke(Object listener) {
        o1_2 state = (o1_2) this.b;
        MediaPlayer.Listener callback = (MediaPlayer.Listener) listener;
        // Each listener gets the value of state.i.d as it is when invoke runs.
        callback.onTracksChanged(state.i.d);
    }

    @Override
    public final Object then(Task task) {
        // The stored Task and the completed one both go to FirebaseRemoteConfig.h, and its result
        // is returned unchanged.
        return FirebaseRemoteConfig.h((Task) this.b, task);
    }

    @Override
    public final Object apply(Object argument) {
        try {
            // Kind 3 sends a transport request. Every other kind is handled as the event-store
            // cursor handler.
            switch (this.a) {
                case 3: {
                    // In this branch b must be a TransportBackend and argument a
                    // TransportBackend.Request.
                    TransportBackend backend = (TransportBackend) this.b;
                    TransportBackend.Request request = (TransportBackend.Request) argument;
                    // Throws NullPointerException before any network work when b is null.
                    backend.getClass();

                    URL url = request.url;
                    // Level 4 is Log.INFO.
                    String logTag = LogUtil.tag("CctTransportBackend");

                    if (Log.isLoggable(logTag, 4)) {
                        String.format("Making request to: %s", new Object[]{url});
                    }

                    // openConnection does not connect yet. Every setting below must be made before
                    // getOutputStream, which starts the request.
                    HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
                    // The connect timeout is fixed at 30 seconds. The read timeout comes from the
                    // backend.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(backend.readTimeout);
                    // Without setDoOutput(true), getOutputStream would refuse to write the body.
                    connection.setDoOutput(true);
                    // Redirects are not followed here. 301, 302 and 307 are returned to the caller
                    // together with the Location URL.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent",
                            String.format("datatransport/%s android/", new Object[]{"3.1.9"}));
                    // The body below is always gzip-compressed, so this header must match the
                    // GZIPOutputStream.
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // gzip is asked for, but the response is decompressed below only when the
                    // server declares gzip.
                    connection.setRequestProperty("Accept-Encoding", "gzip");

                    String apiKey = request.apiKey;
                    // The API key header is sent only when the request carries one.
                    if (apiKey != null) {
                        connection.setRequestProperty("X-Goog-Api-Key", apiKey);
                    }

                    // Only failures while sending the body are mapped to 500/400 responses.
                    try (OutputStream outputStream = connection.getOutputStream();
                         GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                        // Leaving this block closes the gzip stream, which completes the
                        // compressed body before the response code is read.
                        backend.encoder.encode(request.body,
                                new BufferedWriter(new OutputStreamWriter(gzipOutputStream)));
                    } catch (ConnectException | UnknownHostException exception) {
                        String logTag3 = LogUtil.tag("CctTransportBackend");
                        Log.isLoggable(logTag3, 6);
                        // An unreachable or unknown host maps to 500, with no redirect URL and no
                        // wait.
                        return new TransportBackend.Response(500, null, 0L);
                    } catch (EncodingException | IOException exception) {
                        String logTag3 = LogUtil.tag("CctTransportBackend");
                        Log.isLoggable(logTag3, 6);
                        // Encoder failures and other I/O errors while sending map to 400.
                        // ConnectException and UnknownHostException are also IOExceptions, but the
                        // earlier catch takes them first, so they stay at 500.
                        return new TransportBackend.Response(400, null, 0L);
                    }

                    // Failures from here on are not mapped to a status. They reach the outer catch
                    // and are rethrown unchanged.
                    int responseCode = connection.getResponseCode();
                    Integer statusCode = Integer.valueOf(responseCode);
                    String logTag2 = LogUtil.tag("CctTransportBackend");

                    if (Log.isLoggable(logTag2, 4)) {
                        String.format("Status Code: %d", new Object[]{statusCode});
                    }

                    // An absent header gives null, which is passed on as it is.
                    LogUtil.logHeader(connection.getHeaderField("Content-Type"),
                            "CctTransportBackend",
                            "Content-Type: %s");
                    LogUtil.logHeader(connection.getHeaderField("Content-Encoding"),
                            "CctTransportBackend",
                            "Content-Encoding: %s");

                    // For example, a 307 returns (307, the Location URL, 0). A missing or relative
                    // Location makes new URL throw MalformedURLException, which the outer catch
                    // rethrows.
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        String location = connection.getHeaderField("Location");
                        return new TransportBackend.Response(responseCode, new URL(location), 0L);
                    }

                    // Any other non-200 code, including other 3xx codes, is returned with no URL
                    // and a zero wait.
                    if (responseCode != 200) {
                        return new TransportBackend.Response(responseCode, null, 0L);
                    }

                    // The response is decompressed only when the server declares gzip encoding.
                    try (InputStream inputStream = connection.getInputStream();
                         InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                                 ? new GZIPInputStream(inputStream)
                                 : inputStream) {
                        // With no charset given, InputStreamReader uses the default charset, which
                        // is UTF-8 on Android.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
                        // Only the wait hint is kept from the parsed body.
                        long nextRequestWaitMillis = ResponseParser.parse(bufferedReader).nextRequestWaitMillis;
                        // The caller gets only the 200 code and the parsed wait. No URL is kept.
                        return new TransportBackend.Response(responseCode, null, nextRequestWaitMillis);
                    }
                }
                default: {
                    // In this branch b must be an EventStore and argument a Cursor. Closing the
                    // cursor is left to the caller.
                    EventStore store = (EventStore) this.b;
                    Cursor cursor = (Cursor) argument;

                    Encoding encoding = EventStore.encoding;
                    // Throws NullPointerException before the cursor is read when b is null.
                    store.getClass();

                    // Column 0 is read as the row id and column 1 as the message. Every row is
                    // marked MAX_RETRIES_REACHED, and an empty cursor changes nothing.
                    while (cursor.moveToNext()) {
                        int rowId = cursor.getInt(0);
                        String message = cursor.getString(1);
                        store.updateStatus(rowId, RetryPolicy.Reason.MAX_RETRIES_REACHED, message);
                    }
                    return null;
                }
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns. The throw is there only so the compiler accepts this
            // path as one that exits.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions from the request code without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the same Throwable is thrown, checked or not,
        // with no RuntimeException around it.
        throw (T) thrown;
    }
}
