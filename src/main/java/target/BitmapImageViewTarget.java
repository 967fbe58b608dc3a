/*
 * ImageViewTarget for bitmaps: each resource passed to setResource goes to setImageBitmap,
 * including the null sent on start, failure and clear.
 */
package target;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** 概述: ImageView 目标  */
public final class BitmapImageViewTarget extends ImageViewTarget<Bitmap> {
  public BitmapImageViewTarget(ImageView view) {
    super(view);
  }
  @Override
  public final void setResource(Bitmap bitmap) {
    ((ImageView)this.view).setImageBitmap(bitmap);
  }
}
