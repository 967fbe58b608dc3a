package app.playlist;

import com.solrorio.tuner.sync.HttpClientFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds an OkHttpClient.Builder from the shared client and sets a 30-second value on it. It
 * returns null instead of throwing if that fails.
 */
public final class ClientBuilderCallable implements Callable<Object> {
    public final PlaylistSetupFragment2.WebViewStepFragment.ServiceClientOwner source;

    public ClientBuilderCallable(PlaylistSetupFragment2.WebViewStepFragment.ServiceClientOwner source) {
        this.source = source;
    }

    @Override
    public Object call() {
        PlaylistSetupFragment2.WebViewStepFragment.ServiceClientOwner s = source;
        OkHttpClient.Builder builder;
        try {
            OkHttpClient client = HttpClientFactory.getInstance().getClient(s.this$0.getActivity());
            builder = new OkHttpClient.Builder(client);
            builder.d(30L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            builder = null;
        }
        return builder;
    }
}
