/*
 * Returns, from call(), an OkHttpClient.Builder derived from the client that HttpClientFactory
 * supplies for the fragment's activity, with a 30-second connect timeout. Any exception is printed
 * and null is returned, so a caller must check for null before calling build().
 */
package app.playlist;

import network.HttpClientFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class ClientBuilderCallable implements Callable<Object> {
    public final PlaylistSetupFragment2.PanelFetchFragment source;

    public ClientBuilderCallable(PlaylistSetupFragment2.PanelFetchFragment source) {
        this.source = source;
    }

    @Override
    public Object call() {
        PlaylistSetupFragment2.PanelFetchFragment s = source;
        OkHttpClient.Builder builder;
        try {
            OkHttpClient client = HttpClientFactory.getInstance().getClient(s.getActivity());
            builder = client.newBuilder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            builder = null;
        }
        return builder;
    }
}
