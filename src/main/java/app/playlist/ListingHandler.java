/*
 * Holds the screen and the saved service's position for a lineup-save completion callback;
 * subclasses supply the callback methods themselves.
 */
package app.playlist;

import androidx.fragment.app.Fragment;

import com.solrorio.tuner.util.CacheManager;

/**
 * Completion callback of a lineup save on a genre set-up screen. It keeps the screen and the
 * position of the saved service, which the follow-up task on the UI thread needs to open the
 * service activation step.
 */
public abstract class ListingHandler implements CacheManager.CacheCallback {
    public final Fragment fragment;
    public final int serviceIndex;

    public ListingHandler(Fragment fragment, int serviceIndex) {
        this.fragment = fragment;
        this.serviceIndex = serviceIndex;
    }
}
