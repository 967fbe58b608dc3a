/*
 * Forwards each frame of a Float ValueAnimator to a target chosen by kind. Kind 0 stores the value
 * in field F of a b_2 view and invalidates it. Kind 1 passes it to
 * ControlsLayoutManager.setAnimationValue. Other kinds use it as the alpha of the target's d.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
  public final int kind;
  public final Object target;

  public AnimatorUpdateHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    switch (kind) {
      case 0: {
        androidx.media3.ui.b_2 view = (androidx.media3.ui.b_2) target;
        view.F = ((Float) animation.getAnimatedValue()).floatValue();
        view.invalidate(view.a);
        break;
      }
      case 1: {
        ControlsLayoutManager layoutManager = (ControlsLayoutManager) target;
        layoutManager.setAnimationValue(((Float) animation.getAnimatedValue()).floatValue());
        break;
      }
      default: {
        ra.n_2 holder = (ra.m_2) target;
        float alpha = ((Float) animation.getAnimatedValue()).floatValue();
        holder.d.setAlpha(alpha);
        break;
      }
    }
  }
}
