/*
 * ImageViewTarget for drawables: each resource passed to setResource goes to setImageDrawable,
 * including the null sent on start, failure and clear.
 */
package target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** 概述: Drawable ImageView 目标 */
public final class DrawableImageViewTarget extends ImageViewTarget<Drawable> {
  public DrawableImageViewTarget(ImageView view) {
    super(view);
  }
  @Override
  public final void setResource(Drawable drawable) {
    ((ImageView)this.view).setImageDrawable(drawable);
  }
}
