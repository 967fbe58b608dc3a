/*
 * Opens the side panel through the activity's overlay manager when the view is clicked, and holds
 * no state beyond the presenter.
 */
package app.menu.rows;

import android.view.View;

import com.solrorio.tv.menu.MenuPresenter;

/** A listener to show the side panel. */
public final class ShowPanelClickListener implements View.OnClickListener {
    public final MenuPresenter presenter;

    public ShowPanelClickListener(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        presenter.activity.overlayManager.showSidePanel();
    }
}
