/*
 * Runs one of eleven deferred actions on a stored target, picked by the kind code given to the
 * constructor: media source and view calls, a one-time session handle release, animator and menu
 * updates, a server refresh, button drawable resets, recommendation setup and an overlay
 * background color. run casts b to the type its kind expects, so a mismatched pair throws
 * ClassCastException. Any code above 9 takes the default branch.
 */
package androidx.activity;

import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.guide.ServerSession;
import com.solrorio.tv.menu.PlayControlsRowView;
import com.solrorio.tv.recommendation.RecommendationManager;

import controls.ControlsLayout;

import overlay.OverlayController;

import session.SessionListener;
import session.SessionManager;

public final class l_2 implements Runnable {
    public final int a;
    public final Object b;

    public l_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        int kind = this.a;
        Object target = this.b;
        switch (kind) {
            case 0:
                m_2.d((m_2)target);
                return;
            case 1:
                DashMediaSource source = (DashMediaSource)target;
                int constant = DashMediaSource.Y;
                source.z();
                return;
            case 2:
                SessionManager.Handle handle = (SessionManager.Handle)target;
                // The release happens once: the listener, if any, gets the key, the handle leaves
                // its owner's handles, and released is set, so later runs do nothing.
                if (!handle.released) {
                    SessionListener listener = handle.listener;
                    if (listener != null) {
                        listener.onRelease(handle.key);
                    }

                    handle.owner.handles.remove(handle);
                    handle.released = true;
                }

                return;
            case 3:
                SphericalGLSurfaceView.a((SphericalGLSurfaceView)target);
                return;
            case 4:
                androidx.media3.ui.c_2 controlView = (androidx.media3.ui.c_2)target;
                float[] speeds = androidx.media3.ui.c_2.F0;
                controlView.o();
                return;
            case 5:
                ((ControlsLayout)target).secondaryAnimator.start();
                return;
            case 6:
                ((MainActivity)target).menuController.update();
                return;
            case 7:
                ((ServerSession)target).refresh();
                return;
            case 8:
                PlayControlsRowView rowView = (PlayControlsRowView) target;
                // Each of the five buttons' drawables jumps to its current state, ending any
                // running state transition.
                rowView.previousButton.icon.getDrawable().jumpToCurrentState();
                rowView.rewindButton.icon.getDrawable().jumpToCurrentState();
                rowView.playPauseButton.icon.getDrawable().jumpToCurrentState();
                rowView.fastForwardButton.icon.getDrawable().jumpToCurrentState();
                rowView.nextButton.icon.getDrawable().jumpToCurrentState();
                return;
            case 9:
                RecommendationManager manager = (RecommendationManager)target;
                // Sends message 1000 to the manager's handler, then registers channelListener. If
                // the channel database has already finished loading, onChannelsReady is also
                // called right away.
                manager.handler.sendEmptyMessage(1000);
                ChannelDataManager dataManager = manager.channelDataManager;
                dataManager.addListener(manager.channelListener);
                if (dataManager.isDbLoadFinished()) {
                    manager.onChannelsReady();
                }

                return;
            default:
                OverlayController controller = ((OverlayController.BackgroundTask)target).owner;
                // Paints the root view with the controller's stored backgroundColor.
                controller.rootView.setBackgroundColor(controller.backgroundColor);
        }
    }
}
