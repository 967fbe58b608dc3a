/*
 * Runs one OkHttp request synchronously when call() is invoked, so it blocks the calling thread
 * until the response arrives. Any exception is printed and null is returned in place of the
 * Response.
 */
package app.playlist;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ExecuteRequestCallable implements Callable<Object> {
    public final OkHttpClient client;

    public final Request request;

    public ExecuteRequestCallable(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public Object call() {
        OkHttpClient c = client;
        Request r = request;
        Response response;
        try {
            response = c.newCall(r).execute();
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }
}
