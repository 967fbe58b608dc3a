/*
 * One click listener shared by several views, with the action chosen by kind. Kind 0 passes target
 * to the static c_2.a. Any other kind treats target as a MenuPresenter and starts VodMainActivity
 * from that presenter's main activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.solrorio.tuner.vod.VodMainActivity;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.menu.MenuPresenter;

public final class ActivityClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ActivityClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        androidx.media3.ui.c_2.a((androidx.media3.ui.c_2) target);
        break;
      default: {
        MenuPresenter presenter = (MenuPresenter) target;
        MainActivity activity = presenter.mainActivity;
        Intent intent = new Intent(activity, VodMainActivity.class);
        activity.launchIntent(intent);
        break;
      }
    }
  }
}
