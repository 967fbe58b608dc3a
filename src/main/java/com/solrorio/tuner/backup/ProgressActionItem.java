/*
 * An actions stylist whose rows use the progress_action_item layout; ProgressStepFragment uses it
 * for its processing row.
 */
package com.solrorio.tuner.backup;

import androidx.leanback.widget.GuidedActionsStylist;

import com.solrorio.tv.R;

public final class ProgressActionItem extends GuidedActionsStylist {

    @Override
    public final int onProvideItemLayoutId() {
        return R.layout.progress_action_item;
    }

}
