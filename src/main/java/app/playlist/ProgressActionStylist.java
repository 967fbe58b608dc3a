package app.playlist;

import com.solrorio.tv.R;

/**
 * Changes only the item layout, to progress_action_item, for the validation screen.
 */
public final class ProgressActionStylist extends androidx.leanback.widget.q0_2 {

  @Override
  public final int l() {
    return R.layout.progress_action_item;
  }
}
