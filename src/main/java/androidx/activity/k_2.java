/*
 * Runs one of several deferred actions on a stored target, picked by the kind code given to the
 * constructor: a one-shot pending callback, track loading that captures errors, view preloading
 * for the main activity, toggling a recording on the current channel, clearing a TV view block and
 * reapplying overlay state. run casts b to the type its kind expects, so a mismatched pair throws
 * ClassCastException. Kind 4 has no case of its own and, like any code above 8, takes the default
 * branch.
 */
package androidx.activity;

import app.dvr.ui.DvrActions;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.w1_2;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import callbacks.RecordCallback;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.menu.MenuRowFactory;
import com.solrorio.tv.menu.PlayControlsRowView;
import com.solrorio.tv.ui.TunableTvView;
import com.solrorio.tv.util.ViewCache;

import controls.ControlsLayout;

import app.iptv.sync.RecordingManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import com.solrorio.tv.data.Channel;

import overlay.OverlayController;

import app.tv.playback.AppComponents;

import app.player.RecordingSampleSource;

import app.menu.rows.ChannelRemovalListener;

import sidepanel.BaseSidePanelFragment;

public final class k_2 implements Runnable {
    public final int a;
    public final Object b;

    public k_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        int kind = this.a;
        // Loop counter for the preload branch of kind 6, starting at the first layout.
        int index = 0;
        switch (kind) {
            case 0:
                ComponentActivity.f_2 pending = (ComponentActivity.f_2) this.b;
                // The stored runnable runs at most once, because b is cleared right after it
                // returns and a second run finds null. If the runnable throws, b stays set.
                Runnable runnable = pending.b;
                if (runnable != null) {
                    runnable.run();
                    pending.b = null;
                }

                return;
            case 1:
                ((w1_2) this.b).a();
                return;
            case 2:
                Fragment.l((Fragment) this.b);
                return;
            case 3:
                ((ControlsLayout) this.b).primaryAnimator.start();
                return;
            case 5:
                RecordingSampleSource source = (RecordingSampleSource) this.b;
                source.getClass();

                // An IOException is kept in loadError instead of leaving run; other exceptions
                // still propagate.
                try {
                    source.loadTrackInfo();
                } catch (IOException exception) {
                    source.loadError = exception;
                }

                return;
            case 6:
                MainActivity mainActivity = (MainActivity) this.b;
                // Preloading happens only while preloadPending is set; otherwise the branch
                // returns at once.
                if (mainActivity.preloadPending) {
                    OverlayController overlayController = mainActivity.overlayController;
                    overlayController.resetState();
                    overlayController.prepareViews();
                    mainActivity.menuController.menuView.prepare();
                    int[] layouts = BaseSidePanelFragment.preloadLayouts;
                    ViewCache viewCache = ViewCache.getInstance();
                    FrameLayout frame = new FrameLayout(mainActivity);
                    viewCache.getClass();
                    // Prefetches one option_fragment view, with a throwaway FrameLayout as its
                    // parent.
                    ViewCache.prefetch(mainActivity, R.layout.option_fragment, frame, 1);
                    VerticalGridView gridView = new VerticalGridView(mainActivity, null);

                    // Reads only the first five ids of preloadLayouts, so that array needs at
                    // least five entries. Each id's pool is capped at 7, and 7 views are
                    // prefetched with the VerticalGridView as parent.
                    for (layouts = BaseSidePanelFragment.preloadLayouts; index < 5; ++index) {
                        int layoutId = layouts[index];
                        BaseSidePanelFragment.viewPool.setMaxViews(layoutId, 7);
                        ViewCache.getInstance().getClass();
                        ViewCache.prefetch(mainActivity, layoutId, gridView, 7);
                    }

                    MenuRowFactory rowFactory = mainActivity.menuController.menuRows;
                    rowFactory.getClass();
                    Context context = rowFactory.context;
                    HorizontalGridView rowView = new HorizontalGridView(context, null);
                    HashMap counts = MenuRowFactory.preloadCounts;
                    Iterator keys = counts.keySet().iterator();

                    // For each layout key in preloadCounts, prefetches as many views as its count
                    // (a count of 3 gives three views), with a HorizontalGridView as parent. The
                    // outer loop runs once.
                    while(true) {
                        while(keys.hasNext()) {
                            Integer layoutKey = (Integer) keys.next();
                            ViewCache cache = ViewCache.getInstance();
                            int count = (Integer) counts.get(layoutKey);
                            cache.getClass();
                            ViewCache.prefetch(context, layoutKey, rowView, count);
                        }

                        return;
                    }
                }

                return;
            case 7:
                PlayControlsRowView controlsRow = (PlayControlsRowView) this.b;
                int defaultState = PlayControlsRowView.DEFAULT_STATE;
                Channel current = controlsRow.mainActivity.channelTuner.currentChannel;
                RecordingManager manager;
                int recording;
                // recording is 1 only when there is a current channel, a manager and a recording
                // for that channel's id. Short-circuit order keeps getRecording from being reached
                // with a null channel or manager.
                if (current != null && (manager = controlsRow.recordingManager) != null && manager.getRecording(current.getId()) != null) {
                    recording = 1;
                } else {
                    recording = 0;
                }

                MainActivity owner = controlsRow.mainActivity;
                Channel channel = owner.channelTuner.currentChannel;
                AppComponents.from(controlsRow.getContext()).getDvrManager().getClass();

                // When not recording, a recording starts if the manager exists and allows this
                // channel, and the channel's current program goes to the callback. Otherwise a
                // short toast (duration 0) is shown.
                if (recording == 0) {
                    RecordingManager recordingManager = controlsRow.recordingManager;
                    if (recordingManager != null) {
                        if (recordingManager.canRecord(channel)) {
                            Program program = AppComponents.from(owner).getProgramDataManager().getCurrentProgram(channel.getId());
                            DvrActions.startRecording(owner, channel.getInputId(), new RecordCallback(controlsRow, 1, channel, program));
                            return;
                        }
                    }

                    Toast.makeText(owner,
                            R.string.dvr_msg_cannot_record_channel,
                            0
                    ).show();
                    return;
                }

                // When recording, it is stopped only if a current channel is still set.
                if (channel != null) {
                    DvrActions.stopRecording(owner, channel.getId(), 1, new ChannelRemovalListener(controlsRow, channel));
                }

                return;
            case 8:
                TunableTvView tvView = (TunableTvView)this.b;
                // Clears the block state and hides blockView with GONE (8).
                tvView.blockState = 0;
                tvView.blockView.setVisibility(8);
                return;
            default:
                // Reapplies the controller's pending state and flags, with false as the third
                // argument.
                OverlayController controller = ((OverlayController.StateTask)this.b).owner;
                controller.applyState(controller.pendingState, controller.pendingFlags, false);
        }
    }
}
