/*
 * Click listener whose kind 0 passes target to the static c_2.a. Its other kinds launch the Intent
 * of the clicked card through the presenter's main activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.solrorio.tv.menu.AppLinkCardView;
import com.solrorio.tv.menu.MenuPresenter;

public final class AppLinkClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public AppLinkClickHandler(Object target, int kind) {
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
        // The clicked view itself must be an AppLinkCardView, and a card with no intent is
        // ignored.
        Intent intent = ((AppLinkCardView) v).getIntent();
        if (intent != null) {
          presenter.mainActivity.launchIntent(intent);
        }
        break;
      }
    }
  }
}
