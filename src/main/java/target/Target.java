package target;

import android.graphics.drawable.Drawable;

import b5.c_2;
import y4.j_2;

/** 概述: 目标 target */
public interface Target<R> extends j_2 {
  void onLoadStarted(Drawable loading);
  void onLoadFailed(Drawable loadFailed);
  /**
   * Takes Object rather than R, so implementations cast to their own resource type.
   */
  void onResourceReady( Object loadedResource);
  void onLoadCleared(Drawable errorDrawable);
  // 通过 Callback 的 onSizeReady 返回 width 和 height
  void getSize(SizeReadyCallback cb);
  void removeCallback(SizeReadyCallback cb);
  void setRequest(c_2 request);
  c_2 getRequest();
}
