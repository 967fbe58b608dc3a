/*
 * Abstract Target whose load and lifecycle callbacks do nothing by default. It only stores the
 * request given to setRequest and returns it from getRequest. Subclasses override the callbacks
 * they need, though onDestroy is final and stays empty.
 */
package target;

import android.graphics.drawable.Drawable;

import b5.c_2;

/** 概述: 基本目标 */
@Deprecated
public abstract class BaseTarget<Z> implements Target<Z> {
  public c_2 request;
  @Override
  public void onLoadStarted(Drawable placeholder) {}
  @Override
  public void onLoadFailed(Drawable errorDrawable) {}
  @Override
  public void onLoadCleared(Drawable placeholder) {}
  @Override
  public final void onDestroy() {}
  @Override
  public void onStart() {}
  @Override
  public void onStop() {}
  @Override
  public void setRequest(c_2 request) {
    this.request = request;
  }
  @Override
  public c_2 getRequest() {
    return request;
  }
}
