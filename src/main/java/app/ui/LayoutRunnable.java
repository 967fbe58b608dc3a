/*
 * Deferred layout work for a ControlsLayoutManager, posted from layout-change handling. Kind 0
 * calls updateLayout. Other kinds rebalance buttons between the primary and overflow rows. Views
 * are first pulled back into the primary row with the overflow button hidden. If that row is then
 * too wide for the root's content width, the button is shown and views from the front of the
 * primary row move to the overflow row until it fits. Otherwise the hide animator is started for
 * visible extra controls.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class LayoutRunnable implements Runnable{
  public final int kind;
  public final ControlsLayoutManager target;

  public LayoutRunnable(ControlsLayoutManager target, int kind){
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        ControlsLayoutManager stack = target;
        stack.updateLayout();
        break;
      }
      default: {
        ControlsLayoutManager stack = target;
        ViewGroup primary = stack.primaryRow;
        if (primary != null) {
          ViewGroup overflow = stack.overflowRow;
          if (overflow != null) {
            View rootView = stack.rootView;
            int rootContentWidth = rootView.getWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight();

            // Move views from the overflow row back into the primary row.
            while (overflow.getChildCount() > 1) {
              // Each row's last child is never moved: the loop stops at one overflow child and
              // always takes the next-to-last, inserting at index 0 so A, B, C arrive in their
              // original order.
              View fromOverflow = overflow.getChildAt(overflow.getChildCount() - 2);
              overflow.removeViewAt(overflow.getChildCount() - 2);
              primary.addView(fromOverflow, 0);
            }

            // Hide the overflow button.
            View hidden = stack.overflowButton;
            if (hidden != null) {
              // 8 is View.GONE, and 0 below is View.VISIBLE.
              hidden.setVisibility(8);
            }

            // Width needed by the primary row.
            int requiredWidth = ControlsLayoutManager.getWidthWithMargins(stack.leadingView);
            // The bound skips the primary row's last child, the same child the move loop leaves in
            // place.
            for (int i = 0; i < primary.getChildCount() - 1; ++i) {
              requiredWidth += ControlsLayoutManager.getWidthWithMargins(primary.getChildAt(i));
            }

            if (requiredWidth > rootContentWidth) {
              if (hidden != null) {
                hidden.setVisibility(0);
                requiredWidth += ControlsLayoutManager.getWidthWithMargins(hidden);
              }
              // Remove views from the primary row if there isn't enough room.
              ArrayList<View> movedViews = new ArrayList<View>();
              // Views are taken from the front until the rest fits. With room 500 and a need of
              // 700 including the button, removing 150 and then 100 leaves 450, so two views are
              // moved.
              for (int j = 0; j < primary.getChildCount() - 1; ++j) {
                View childView = primary.getChildAt(j);
                requiredWidth -= ControlsLayoutManager.getWidthWithMargins(childView);
                movedViews.add(childView);
                if (requiredWidth <= rootContentWidth) {
                  break;
                }
              }

              // Add all views into the overflow row.
              if (!movedViews.isEmpty()) {
                // Removing them as one block and then inserting each before the overflow row's
                // last child keeps their order and keeps that child at the end.
                primary.removeViews(0, movedViews.size());
                for (int k = 0; k < movedViews.size(); ++k) {
                  overflow.addView(movedViews.get(k), overflow.getChildCount() - 1);
                }
              }
            } else {
              View extra = stack.extraControls;
              if (extra != null && extra.getVisibility() == 0) {
                ValueAnimator animator = stack.hideAnimator;
                // A running hide is left alone; otherwise any show animation is cancelled first so
                // the two don't run together.
                if (!animator.isStarted()) {
                  stack.showAnimator.cancel();
                  animator.start();
                }
              }
            }
          }
        }
        break;
      }
    }
  }
}
