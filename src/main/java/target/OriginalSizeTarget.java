/*
 * Target that gives Integer.MIN_VALUE for both width and height to every size callback. It answers
 * at once and keeps no reference to the callback. It stores the request it is given, and its
 * load-failed and lifecycle callbacks do nothing. Concrete subclasses still have to implement
 * onResourceReady and onLoadCleared.
 */
package target;

import android.graphics.drawable.Drawable;

import b5.c_2;
import f5.j_2;

/** 概述: 原始尺寸 Target */
public abstract class OriginalSizeTarget<T> implements Target<T> {
  public final int width;
  public final int height;
  public c_2 request;
  public OriginalSizeTarget() {
    // The fixed pair is checked with j_2.g before being stored, and a rejection throws
    // IllegalArgumentException.
    if (!j_2.g(Integer.MIN_VALUE, Integer.MIN_VALUE)) {
      throw new IllegalArgumentException(
        "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: -2147483648 and height: -2147483648");
    }
    width = Integer.MIN_VALUE;
    height = Integer.MIN_VALUE;
  }
  @Override
  public void onLoadStarted(Drawable placeholder) {}
  @Override
  public final void onLoadFailed(Drawable errorDrawable) {}
  @Override
  public final void getSize(SizeReadyCallback cb) {
    cb.onSizeReady(width, height);
  }
  @Override
  public final void removeCallback(SizeReadyCallback cb) {
    // Do nothing, we don't retain a reference to our SizeReadyCallback.
  }
  @Override
  public final void setRequest(c_2 request) {
    this.request = request;
  }
  @Override
  public final c_2 getRequest() {
    return request;
  }
  @Override
  public final void onDestroy() {}
  @Override
  public final void onStart() {}
  @Override
  public final void onStop() {}
}
