/*
 * A GuidedActionsStylist whose three overrides each return the superclass result unchanged, so its
 * actions use the default Leanback view types and layouts.
 */
package app.playlist;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

public final class ActionStylist extends GuidedActionsStylist {
  public ActionStylist() {
  }

  @Override
  public final int getItemViewType(GuidedAction action) {
    return super.getItemViewType(action);
  }

  @Override
  public final int onProvideItemLayoutId(int action) {
    return super.onProvideItemLayoutId(action);
  }

  @Override
  public final int onProvideLayoutId() {
    return super.onProvideLayoutId();
  }
}
