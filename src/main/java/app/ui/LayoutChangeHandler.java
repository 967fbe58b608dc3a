/*
 * Reacts to layout changes in one of two ways, chosen by kind. Kind 0 repositions the c_2 view's k
 * window, when it is showing, after the view's size changes. Other kinds measure a
 * ControlsLayoutManager's root, center, leading, overflow and bottom views to decide whether the
 * minimal layout is needed. They post a runnable when that mode flips, and post LayoutRunnable
 * kind 1 to redistribute buttons when the width changed in normal mode.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
  public final int kind;
  public final Object target;

  public LayoutChangeHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    switch (kind) {
      case 0: {
        androidx.media3.ui.c_2 playerControlView = (androidx.media3.ui.c_2) target;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        int newWidth = right - left;
        int newHeight = bottom - top;
        // Only a size change matters; a move that keeps width and height leaves the window alone.
        if (newWidth != oldWidth || newHeight != oldHeight) {
          PopupWindow settingsWindow = playerControlView.k;
          if (settingsWindow.isShowing()) {
            playerControlView.q();
            // The window is aligned to the view's right edge and placed above it, each offset by
            // l. For example, a 1000-wide view, a 300x200 window and l of 10 give x 690 and y
            // -210, and -1 keeps the window's own width and height.
            int popupWidth = playerControlView.getWidth() - settingsWindow.getWidth();
            int popupY = -settingsWindow.getHeight() - playerControlView.l;
            settingsWindow.update(v, popupWidth - playerControlView.l, popupY, -1, -1);
          }
        }
        break;
      }
      default: {
        ControlsLayoutManager stack = (ControlsLayoutManager) target;
        View rootView = stack.rootView;
        int rootContentWidth = rootView.getWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight();
        int rootContentHeight = rootView.getHeight() - rootView.getPaddingBottom() - rootView.getPaddingTop();
        View center = stack.centerView;
        // centerWidth starts from getWidthWithMargins and then drops the center's left and right
        // padding; the height below is built the same way.
        int centerWidth = ControlsLayoutManager.getWidthWithMargins(center);
        if (center != null) {
          centerWidth -= center.getPaddingLeft() + center.getPaddingRight();
        }
        int centerHeight = 0;
        if (center != null) {
          centerHeight = center.getHeight();
          ViewGroup.LayoutParams p = center.getLayoutParams();
          if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) p;
            centerHeight += mlp.topMargin + mlp.bottomMargin;
          }
          centerHeight -= center.getPaddingTop() + center.getPaddingBottom();
        }
        int leadingWidth = ControlsLayoutManager.getWidthWithMargins(stack.leadingView);
        // The needed width is the larger of the center width and the overflow button plus the
        // leading view; a 400 center against 150 plus 300 gives 450.
        int spaceW = Math.max(centerWidth,
            ControlsLayoutManager.getWidthWithMargins(stack.overflowButton) + leadingWidth);
        View bottomBar = stack.bottomBar;
        int bottomHeight = 0;
        if (bottomBar != null) {
          bottomHeight = bottomBar.getHeight();
          ViewGroup.LayoutParams p = bottomBar.getLayoutParams();
          if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) p;
            bottomHeight += mlp.topMargin + mlp.bottomMargin;
          }
        }
        // Switch to the minimal layout when the controls no longer fit.
        boolean minimal = !(rootContentWidth > spaceW && rootContentHeight > bottomHeight * 2 + centerHeight);
        // The runnable is posted only when the mode actually flips, so repeated layouts in the
        // same mode queue no work.
        if (stack.minimalMode != minimal) {
          stack.minimalMode = minimal;
          v.post(new androidx.activity.e(stack, 4));
        }
        boolean widthChanged = right - left != oldRight - oldLeft;
        // Redistribution is skipped in minimal mode and when only the height changed.
        if (!stack.minimalMode && widthChanged) {
          v.post(new LayoutRunnable(stack, 1));
        }
        break;
      }
    }
  }
}
