/*
 * Click listener dispatching on kind. Kind 0 applies changed parameters to the c_2 view's o0 and
 * dismisses k. Kind 1 calls MainActivity.onActionClick. Kind 2 opens a QuickChannelFragment
 * through the side fragment manager. Other kinds call u() on an m_2.
 */
package app.ui;

import android.view.View;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.menu.MenuPresenter;

import app.bundle.o0_2;
import app.bundle.x0_2;

import sidepanel.QuickChannelFragment;

public final class MenuClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public MenuClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0: {
        androidx.media3.ui.c_2 playerControlView = ((androidx.media3.ui.c_2.i_2) target).this$0$;
        o0_2 player = playerControlView.o0;
        // Nothing changes and k stays open when o0 is null or N(29) is false.
        if (player != null && player.N(29)) {
          x0_2 parameters = playerControlView.o0.X();
          playerControlView.o0.Z(parameters
              .a()
              .b(3)
              .d()
              .a());
          playerControlView.k.dismiss();
        }
        break;
      }
      case 1: {
        MainActivity activity = (MainActivity) target;
        activity.onActionClick();
        break;
      }
      case 2: {
        MenuPresenter presenter = (MenuPresenter) target;
        presenter.mainActivity.overlayManager.sideFragmentManager.show(new QuickChannelFragment(), true);
        break;
      }
      default: {
        ra.m_2 delegate = (ra.m_2) target;
        delegate.u();
        break;
      }
    }
  }
}
