/*
 * Marks the current channel as a favorite when the billing check passes, refreshes the favorite
 * buttons, and then runs ArtworkDownloadRunnable on a new thread.
 */
package app.menu.rows;

import android.view.View;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.menu.MenuPresenter;

/** A listener for the favorite add button. */
public final class FavoriteAddClickListener implements View.OnClickListener {
    public final MenuPresenter presenter;

    /** Constructor. */
    public FavoriteAddClickListener(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        if (TvUtils.ensureBilling(presenter.context)) {
            Long channelId = presenter.activity.channelTuner.currentChannel.getId();

            presenter.favoriteManager.updateFavorite(channelId,true);
            presenter.updateFavoriteButtons();
            // A new thread is needed because ArtworkDownloadRunnable prepares a Looper on the
            // thread that runs it.
            new Thread(new ArtworkDownloadRunnable(presenter)).start();
        }
    }
}
