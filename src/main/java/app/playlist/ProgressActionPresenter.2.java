package app.playlist;

import androidx.leanback.widget.q0_2;

import com.solrorio.tv.R;

/**
 * Presenter for MacLoadingFragment's processing row, drawn with R.layout.progress_action_item.
 */
public final class ProgressActionPresenter extends q0_2 {
    @Override
    public int l() {
        return R.layout.progress_action_item;
    }
}
