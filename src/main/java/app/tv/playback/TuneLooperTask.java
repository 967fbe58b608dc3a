/*
 * Tunes a playback session to the given input and channel without the tuner checks in
 * TuneSession.tune. It records the input and URI, marks the session tuned, passes no extra
 * parameters and notifies the manager's listeners. Looper.prepare throws if the running thread
 * already has a Looper, so this must run on a thread without one.
 */
package app.tv.playback;

import android.net.Uri;
import android.os.Looper;

import app.tv.playback.ChannelSessionManager.TuneSession;

public final class TuneLooperTask implements Runnable {
    public final TuneSession session;
    public final String inputId;
    public final Uri channelUri;

    public TuneLooperTask(TuneSession session, String inputId, Uri channelUri) {
        this.session = session;
        this.inputId = inputId;
        this.channelUri = channelUri;
    }

    @Override
    public final void run() {
        Looper.prepare();
        TuneSession session = this.session;
        String inputId = this.inputId;
        session.inputId = inputId;
        Uri uri = channelUri;
        session.channelUri = uri;
        session.tuned = true;
        session.pendingTune = false;
        session.session.tune(inputId, uri, null);
        session.outer().notifyUriChanged(uri);
    }
}
