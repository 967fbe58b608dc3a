package app.menu.rows;

import android.view.View;

import com.solrorio.tv.menu.MenuPresenter;

/** A listener to reload the channel data from the menu UI. */
public final class ReloadClickListener implements View.OnClickListener {
    public final MenuPresenter presenter;

    public ReloadClickListener(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View view) {
        // The reload work is delegated to the presenter's callbacks.
        presenter.callbacks.reload();
    }
}
