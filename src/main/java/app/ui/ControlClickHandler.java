/*
 * Click listener that acts on its target according to kind. Kind 0 resets a selection on the c_2
 * view's o0 and stores the auto label. Kind 1 delegates to ControlsLayoutManager.handleClick. Kind
 * 2 calls showProgramGuide on the main activity's overlay manager. Other kinds clear the text of
 * an f_2 dialog's field i and then call its q().
 */
package app.ui;

import android.text.Editable;
import android.view.View;

import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuPresenter;

import app.bundle.o0_2;
import app.bundle.x0_2;

public final class ControlClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ControlClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0: {
        // Reset the audio track selection to automatic.
        androidx.media3.ui.c_2 playerControlView = ((androidx.media3.ui.c_2.a_2) target).this$0$;
        o0_2 player = playerControlView.o0;
        // o0 may be null, and N(29) must also hold; otherwise the click is ignored and k stays
        // open.
        if (player != null && player.N(29)) {
          x0_2 parameters = playerControlView.o0.X();
          o0_2 currentPlayer = playerControlView.o0;
          currentPlayer.Z(parameters.a().b(1).g(1).a());
          String autoLabel = playerControlView.getResources().getString(R.string.exo_track_selection_auto);
          // Slot 1 of f.e receives the localized auto label so the stored text matches the reset,
          // and k is dismissed only after both steps.
          playerControlView.f.e[1] = autoLabel;
          playerControlView.k.dismiss();
        }
        break;
      }
      case 1:
        ControlsLayoutManager.handleClick((ControlsLayoutManager) target, v);
        break;
      case 2: {
        MenuPresenter presenter = (MenuPresenter) target;
        presenter.mainActivity.overlayManager.showProgramGuide();
        break;
      }
      default: {
        ra.f_2 controlsDialog = (ra.f_2) target;
        // q() runs only when field i exists; a null Editable skips the clearing but still reaches
        // q().
        if (controlsDialog.i != null) {
          Editable controlsEdit = controlsDialog.i.getText();
          if (controlsEdit != null) {
            controlsEdit.clear();
          }
          controlsDialog.q();
        }
        break;
      }
    }
  }
}
