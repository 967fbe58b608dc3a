package app.playlist;

import androidx.leanback.widget.q0_2;

import com.solrorio.tv.R;

/**
 * Shows guided actions with the progress item layout instead of the default.
 */
public final class ProgressActionPresenter extends q0_2 {
    @Override
    public final int l() {
        return R.layout.progress_action_item;
    }
}
