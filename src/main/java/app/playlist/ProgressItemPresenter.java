/*
 * Guided-actions stylist that lays out every action row with the progress_action_item layout.
 */
package app.playlist;

import androidx.leanback.widget.GuidedActionsStylist;
import com.solrorio.tv.R;

public class ProgressItemPresenter extends GuidedActionsStylist {

    @Override
    public int onProvideItemLayoutId() {
        return R.layout.progress_action_item;
    }

}
