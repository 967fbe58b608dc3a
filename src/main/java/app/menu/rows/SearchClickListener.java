package app.menu.rows;

import android.view.View;
import android.widget.Toast;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuPresenter;

/** A listener for the search button. */
public final class SearchClickListener implements View.OnClickListener {
    public final MenuPresenter presenter;

    /** Constructor. */
    public SearchClickListener(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        // Search is not offered while a sync is running.
        if (TvUtils.isSyncRunning()) {
            Toast.makeText(presenter.activity, R.string.search_temp_unavailable, Toast.LENGTH_LONG)
                    .show();
        } else {
            // The menu closes first, as for the channel list panel.
            presenter.activity.menuController.hide();
            // The transaction is added to the back stack so Back returns to the previous fragment.
            // The same searchFragment instance is reused each time search opens.
            presenter.activity.getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, presenter.activity.searchFragment)
                    .addToBackStack(null).commit();
        }
    }
}
