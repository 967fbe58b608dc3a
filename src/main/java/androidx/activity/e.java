/*
 * Runs one of nine deferred actions on a stored target, picked by the kind code given to the
 * constructor: menu invalidation, toolbar collapse, media and loading calls, a controls layout
 * update, a lazy data manager start, a play control refresh, menu opening and frame positioning.
 * run casts b to the type its kind expects, so a target that does not match its kind throws
 * ClassCastException. Any kind above 7 or below 0 takes the default branch.
 */
package androidx.activity;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.h_2;
import androidx.appcompat.widget.Toolbar;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.ProgramDataManager;
import com.solrorio.tv.menu.PlayControlsRowView;
import com.solrorio.tv.ui.InputBannerView;
import com.solrorio.tv.ui.SceneTransitionHelper;

import controls.ControlsLayout;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import loading.LoadingPeriod;

import playback.PlayController;
import app.tv.playback.TvApplication;

public final class e implements Runnable {
    /**
     * Chooses the branch in run; set once at construction.
     */
    public final int a;
    /**
     * Target object, whose type must match a.
     */
    public final Object b;

    public e(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                ComponentActivity componentActivity = (ComponentActivity) this.b;
                componentActivity.invalidateMenu();
                return;
            case 1:
                Toolbar toolbar = (Toolbar) this.b;
                // The expanded item is reached through the presenter, and either may be null; in
                // that case nothing is collapsed.
                Toolbar.f_2 presenter = toolbar.S;
                h_2 item;
                if (presenter == null) {
                    item = null;
                } else {
                    item = presenter.b;
                }

                if (item != null) {
                    item.collapseActionView();
                }

                return;
            case 2:
                androidx.media3.exoplayer.hls.n_2 hlsTarget = (androidx.media3.exoplayer.hls.n_2) this.b;
                Set<Integer> hlsIds = androidx.media3.exoplayer.hls.n_2.e0;
                hlsTarget.y();
                return;
            case 3:
                LoadingPeriod period = (LoadingPeriod) this.b;
                Map<String, String> headers = LoadingPeriod.HEADERS;
                period.resume();
                return;
            case 4:
                ControlsLayout layout = (ControlsLayout) this.b;
                // The header is VISIBLE (0) in compact mode and INVISIBLE (4) otherwise, so it
                // still takes up its space.
                View header = layout.headerView;
                if (header != null) {
                    int headerVisibility;
                    if (layout.compact) {
                        headerVisibility = 0;
                    } else {
                        headerVisibility = 4;
                    }

                    header.setVisibility(headerVisibility);
                }

                View timeBarView = layout.timeBar;
                if (timeBarView != null) {
                    // Compact mode sets the time bar's bottom margin to 0; otherwise the margin is
                    // the exo_styled_progress_margin_bottom dimension in pixels.
                    int marginBottom = layout.container.getResources().getDimensionPixelSize(R.dimen.exo_styled_progress_margin_bottom);
                    ViewGroup.MarginLayoutParams timeBarParams = (ViewGroup.MarginLayoutParams) timeBarView.getLayoutParams();
                    if (timeBarParams != null) {
                        int bottomMargin;
                        if (layout.compact) {
                            bottomMargin = 0;
                        } else {
                            bottomMargin = marginBottom;
                        }

                        timeBarParams.bottomMargin = bottomMargin;
                        timeBarView.setLayoutParams(timeBarParams);
                    }

                    if (timeBarView instanceof androidx.media3.ui.b_2) {
                        androidx.media3.ui.b_2 timeBar = (androidx.media3.ui.b_2) timeBarView;
                        // In compact mode any running animation on E is cancelled, then G becomes
                        // true, F becomes 0 and the bar redraws region a.
                        if (layout.compact) {
                            ValueAnimator compactAnimator = timeBar.E;
                            if (compactAnimator.isStarted()) {
                                compactAnimator.cancel();
                            }

                            timeBar.G = true;
                            timeBar.F = 0.0F;
                            timeBar.invalidate(timeBar.a);
                        } else {
                            // When not compact, state 1 sets F to 0, state 3 leaves the bar alone,
                            // and every other state sets F to 1. Both changed cases cancel E first
                            // and clear G.
                            int state = layout.state;
                            ValueAnimator scrubberAnimator;
                            if (state != 1) {
                                if (state != 3) {
                                    scrubberAnimator = timeBar.E;
                                    if (scrubberAnimator.isStarted()) {
                                        scrubberAnimator.cancel();
                                    }

                                    timeBar.G = false;
                                    timeBar.F = 1.0F;
                                    timeBar.invalidate(timeBar.a);
                                }
                            } else {
                                scrubberAnimator = timeBar.E;
                                if (scrubberAnimator.isStarted()) {
                                    scrubberAnimator.cancel();
                                }

                                timeBar.G = false;
                                timeBar.F = 0.0F;
                                timeBar.invalidate(timeBar.a);
                            }
                        }
                    }
                }

                Iterator iterator = layout.views.iterator();

                // The outer loop runs only once and returns when the iterator is exhausted.
                while (true) {
                    while (iterator.hasNext()) {
                        View child = (View) iterator.next();
                        int childVisibility;
                        // A view becomes INVISIBLE only in compact mode and only if isHideable
                        // accepts it. All others are made VISIBLE, so leaving compact mode shows
                        // them again.
                        if (layout.compact && ControlsLayout.isHideable(child)) {
                            childVisibility = 4;
                        } else {
                            childVisibility = 0;
                        }

                        child.setVisibility(childVisibility);
                    }

                    return;
                }
            case 5:
                TvApplication application = (TvApplication) this.b;
                // The manager is created and started only on the first run; later runs find the
                // field set and do nothing.
                if (application.programDataManager == null) {
                    application.programDataManager = new ProgramDataManager(application);
                    application.programDataManager.start();
                }

                return;
            case 6:
                PlayControlsRowView rowView = (PlayControlsRowView) this.b;
                PlayController controller = rowView.playController;
                // Refresh and redraw happen only while the controller state is active.
                if (controller.state.active) {
                    controller.refresh();
                    rowView.updateAll();
                }

                return;
            case 7:
                // bannerView's context must be a MainActivity for the menu call below, or the cast
                // throws ClassCastException.
                InputBannerView bannerView = (InputBannerView) this.b;
                int mode = InputBannerView.displayMode;
                ((MainActivity) bannerView.getContext()).menuController.show(472);
                return;
            default:
                // Places the frame over anchorView: top margin from its top, start margin copied,
                // size from its current width and height. E.g. an anchor at top 120 sized 300 by
                // 200 gives topMargin 120, width 300, height 200. These come from the last layout
                // pass, so they are 0 before layout.
                SceneTransitionHelper helper = (SceneTransitionHelper) this.b;
                FrameLayout frame = helper.frame;
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) frame.getLayoutParams();
                ViewGroup.MarginLayoutParams anchorParams = (ViewGroup.MarginLayoutParams) helper.anchorView.getLayoutParams();
                frameParams.topMargin = helper.anchorView.getTop();
                frameParams.setMarginStart(anchorParams.getMarginStart());
                frameParams.height = helper.anchorView.getHeight();
                frameParams.width = helper.anchorView.getWidth();
                frame.setLayoutParams(frameParams);
                // content is attached only after frame has its new layout params.
                helper.attach(helper.content, frame);
        }
    }
}
