package app.playlist;

import androidx.leanback.widget.q0_2;
import com.solrorio.tv.R;

/**
 * Uses the same layout as ProgressItemPresenter.
 */
public class ProgressActionPresenter extends q0_2 {
    
    @Override
    public int l() {
        return R.layout.progress_action_item;
    }
}
