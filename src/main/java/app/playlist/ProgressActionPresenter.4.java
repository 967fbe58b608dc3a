package app.playlist;

import androidx.leanback.widget.GuidedActionsStylist;

import com.solrorio.tv.R;

/**
 * Progress actions are drawn with the progress_action_item layout.
 */
public final class ProgressActionPresenter extends GuidedActionsStylist {

    @Override
    public final int l() {
        return R.layout.progress_action_item;
    }

}
