/*
 * A thin relay: each public method forwards to the single listener given at construction, which
 * must not be null.
 */
package com.solrorio.tv.recommendation;

/** Tells its listener when the recommended (recent) channels change. */
public final class Recommender {
    public interface Listener {
        void onRecommendationsUpdated();

        void onRecommendationsCleared();
    }

    public final Listener listener;

    public Recommender(Listener listener) {
        this.listener = listener;
    }

    public void onRecommendationsUpdated() {
        listener.onRecommendationsUpdated();
    }

    public void onRecommendationsCleared() {
        listener.onRecommendationsCleared();
    }
}
