/*
 * Unmarks the current channel as a favorite when the billing check passes, refreshes the favorite
 * buttons, and starts ChannelIconLoader on a new thread.
 */
package app.menu.rows;

import android.view.View;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.menu.MenuPresenter;

/** A listener for the favorite remove button. */
public final class FavoriteRemoveClickListener implements View.OnClickListener {
    public final MenuPresenter presenter;

    /** Constructor. */
    public FavoriteRemoveClickListener(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        if (TvUtils.ensureBilling(presenter.context)) {
            Long channelId = presenter.activity.channelTuner.currentChannel.getId();
            // The favorite flag is updated before the buttons are refreshed, so the buttons
            // reflect the new state.
            presenter.favoriteManager.updateFavorite(channelId,false);
            presenter.updateFavoriteButtons();
            new Thread(new ChannelIconLoader(presenter)).start();
        }
    }
}
