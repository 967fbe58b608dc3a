/*
 * Runs one of eight deferred actions on a stored target, chosen by kind; the constructor takes the
 * target first. Each case casts the target, so its type must match the kind. Any kind outside 0 to
 * 6 falls to the default case.
 */
package app.dispatch;

import com.solrorio.tv.guide.GuideController;
import com.solrorio.tv.menu.PlayControlsRowView;
import com.solrorio.tv.ui.SceneTransitionHelper;

import playback.PlaybackControls;

public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final u1.p0_2 af = (u1.p0_2) target;
                u1.b_2.a_2 lastFormat = af.C();
                // The result of C() goes to H both directly and inside a new o0_2, together with
                // 1028, before f.c() is called.
                af.H(lastFormat, 1028, new androidx.media3.exoplayer.o0_2(lastFormat, 1));
                af.f.c();
                return;
            }
            case 1: {
                final androidx.media3.exoplayer.hls.n_2 hlsWrapper = (androidx.media3.exoplayer.hls.n_2) target;
                // B is set before y() is called, so y() runs with it already true.
                hlsWrapper.B = true;
                hlsWrapper.y();
                return;
            }
            case 2: {
                final e2.z period = (e2.z) target;
                if (!period.T) period.r.c(period);
                return;
            }
            case 3: {
                final androidx.media3.ui.b_2 pv = (androidx.media3.ui.b_2) target;
                int i = androidx.media3.ui.b_2.W;
                pv.g(false);
                return;
            }
            case 4: {
                ((GuideController) target).update();
                return;
            }
            case 5: {
                final PlayControlsRowView vw = (PlayControlsRowView) target;
                final PlaybackControls c = vw.controls;
                final PlaybackControls.State s = c.state;
                // A disabled state returns early, so neither playback nor the controls view
                // changes.
                if (!s.enabled) return;
                // Toggles between the two playback states.
                if (s.status != 0) {
                    // Any nonzero status counts as playing: it resets both speeds, pauses and
                    // records the pause request, while status 0 also clears direction before
                    // resuming.
                    s.speed = 1;
                    s.displayedSpeed = 1;
                    s.tvView.pausePlayback();
                    s.setStatus(0);
                    s.pauseRequested = true;
                } else {
                    s.speed = 1;
                    s.displayedSpeed = 1;
                    s.direction = 0;
                    s.tvView.resumePlayback();
                    s.setStatus(1);
                }
                // The view is refreshed in both branches, after the state is updated.
                vw.updateControls();
                return;
            }
            case 6: {
                int i = SceneTransitionHelper.currentScene;
                ((SceneTransitionHelper) target).runTransition();
                return;
            }
            default: {
                j9.l_2 initializer = (j9.l_2) target;
                initializer.getClass();
                // A new i0_2 built from the initializer and 3 is handed to d.g rather than run
                // here.
                final androidx.media3.exoplayer.i0_2 task = new androidx.media3.exoplayer.i0_2(initializer, 3);
                initializer.d.g(task);
                return;
            }
        }
    }

    public TaskDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
