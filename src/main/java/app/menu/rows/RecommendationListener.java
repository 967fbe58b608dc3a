/*
 * Reacts the same way to updated and to cleared recommendations: it refreshes the channel row
 * adapter and then asks the prefetcher for a new pass. PosterPrefetcher delays that pass by 500 ms
 * and merges it with any pending request.
 */
package app.menu.rows;

import com.solrorio.tv.menu.ChannelsRowPresenter;
import com.solrorio.tv.recommendation.Recommender;

/** A recommender listener that refreshes the channel rows. */
public final class RecommendationListener implements Recommender.Listener {
    public final ChannelsRowPresenter presenter;

    /** Constructor. */
    public RecommendationListener(ChannelsRowPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onRecommendationsUpdated() {
        presenter.adapter.refresh();
        presenter.prefetcher.prefetch();
    }

    @Override
    public void onRecommendationsCleared() {
        presenter.adapter.refresh();
        presenter.prefetcher.prefetch();
    }
}
