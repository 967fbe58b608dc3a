/*
 * Supplies progress_action_item as the item layout for every guided action row it draws.
 */
package app.playlist;

import androidx.leanback.widget.GuidedActionsStylist;
import com.solrorio.tv.R;

public final class ProgressActionStylist extends androidx.leanback.widget.GuidedActionsStylist {

  @Override
  public final int onProvideItemLayoutId() {
    return R.layout.progress_action_item;
  }
}
