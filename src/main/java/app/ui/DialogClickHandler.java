/*
 * Click listener whose behavior depends on kind. Kind 1 casts target to a platform DialogFragment
 * and dismisses it, and every other kind does nothing. Whenever kind is 1, target must be a
 * DialogFragment, or the cast throws on click.
 */
package app.ui;

import android.app.DialogFragment;
import android.view.View;

/**
 * Click handler of a dialog's buttons; kind 1 is Cancel: the dialog closes and nothing changes.
 */
public final class DialogClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public DialogClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    if (kind == 1) {
      ((DialogFragment) target).dismiss();
    }
  }
}
