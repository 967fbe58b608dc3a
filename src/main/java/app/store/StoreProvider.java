/*
 * Static pass-through to HttpClientFactory. getInstance returns that factory's singleton, and
 * getStore asks it for the watched-position store of the given activity; this class adds no state
 * or caching of its own.
 */
package app.store;

import androidx.fragment.app.FragmentActivity;

import app.elbelix.WatchedPositionStore;
import network.HttpClientFactory;

/**
 * The VOD screens' access to the one watched-position store kept by {@link HttpClientFactory}.
 */
public final class StoreProvider {

    private StoreProvider() {
    }

    public static HttpClientFactory getInstance() {
        return HttpClientFactory.getInstance();
    }

    public static WatchedPositionStore getStore(FragmentActivity activity) {
        return HttpClientFactory.getWatchedPositionStore(activity);
    }
}
