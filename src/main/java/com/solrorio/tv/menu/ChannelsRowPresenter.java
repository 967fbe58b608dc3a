/*
 * Wires the channels row together. It builds a MenuPresenter adapter for the activity, a
 * PosterPrefetcher that uses the app's ProgramDataManager and that adapter, and a Recommender
 * whose listener is a RecommendationListener on this presenter. update only forwards to the
 * recommender, which forwards to that listener.
 */
package com.solrorio.tv.menu;

import app.menu.rows.PosterPrefetcher;
import app.menu.rows.RecommendationListener;
import app.tv.playback.AppComponents;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.recommendation.Recommender;

/** The channels row: its cards (adapter) and the prefetcher of their posters. */
public final class ChannelsRowPresenter {
    public final MenuPresenter adapter;
    public final PosterPrefetcher prefetcher;
    public final Recommender recommender;

    public ChannelsRowPresenter(MainActivity activity) {
        adapter = new MenuPresenter(activity);
        prefetcher = new PosterPrefetcher(activity, AppComponents.from(activity).getProgramDataManager(), adapter);
        recommender = new Recommender(new RecommendationListener(this));
    }

    /** Rebuilds the cards and prefetches their posters. */
    public void update() {
        recommender.onRecommendationsUpdated();
    }
}
