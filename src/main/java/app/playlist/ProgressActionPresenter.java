package app.playlist;

import androidx.leanback.widget.GuidedActionsStylist;

import com.solrorio.tv.R;

/**
 * Shows guided actions with the progress item layout instead of the default.
 * Used for MacLoadingFragment's processing row and the other loading steps; it uses the same
 * layout as ProgressItemPresenter.
 */
public final class ProgressActionPresenter extends GuidedActionsStylist {
    @Override
    public final int onProvideItemLayoutId() {
        return R.layout.progress_action_item;
    }
}
