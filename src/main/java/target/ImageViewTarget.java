/*
 * Shows a load's progress in an ImageView. Start, failure and clear first drop the current
 * resource through setResource(null), then display the drawable they are given. A ready resource
 * goes to the subclass's setResource. An Animatable resource is kept and started, and onStart and
 * onStop restart or stop it along with the lifecycle.
 */
package target;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** 概述: ImageView 目标 */
public abstract class ImageViewTarget<Z> extends ViewTarget<ImageView, Z> {
  public Animatable animatable;
  public abstract void setResource(Z resource);
  public ImageViewTarget(ImageView view) {
    super(view);
  }
  @Override
  public final void onLoadStarted(Drawable placeholder) {
    this.setResource(null);
    this.animatable = null;
    ((ImageView)this.view).setImageDrawable(placeholder);
  }
  @Override
  public final void onLoadFailed(Drawable errorDrawable) {
    this.setResource(null);
    this.animatable = null;
    ((ImageView)this.view).setImageDrawable(errorDrawable);
  }
  @Override
  public final void onResourceReady(Object resource) {
    this.setResource((Z) resource);
    if (resource instanceof Animatable) {
      this.animatable = (Animatable)resource;
      this.animatable.start();
    } else
      this.animatable = null;
  }
  @Override
  public final void onLoadCleared(Drawable placeholder) {
    // Stops any running animation before setResource(null), so a cleared resource does not keep
    // animating.
    super.onLoadCleared(placeholder);
    if (this.animatable != null)
      this.animatable.stop();
    this.setResource(null);
    this.animatable = null;
    ((ImageView)this.view).setImageDrawable(placeholder);
  }
  @Override public final void onStart() {
    if (this.animatable != null)
      this.animatable.start();
  }
  @Override public final void onStop() {
    if (this.animatable != null)
      this.animatable.stop();
  }
}
