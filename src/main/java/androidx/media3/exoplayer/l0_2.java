/*
 * Defers one listener callback: the constructor stores an index, a kind and a payload, and invoke
 * later casts the given listener and payload by kind, calling the media-item transition callback
 * for kind 0 and both DRM-session-acquired overloads for any other kind.
 */
package androidx.media3.exoplayer;

import app.bundle.MediaItem;
import app.bundle.MediaPlayer;
import app.dispatch.DrmSessionManager;
import app.listeners.ListenerSet;

public final class l0_2 implements ListenerSet.EventInvoker {
    public final int a;
    public final Object c;
    public final int b;

    public l0_2(int index, int kind, Object value) {
        this.a = kind;
        this.c = value;
        this.b = index;
    }

    @Override
    public final void invoke(Object listener) {
        int kind = this.a;
        int index = this.b;
        Object value = this.c;

        switch (kind) {
            case 0: {
                MediaItem mediaItem = (MediaItem) value;
                MediaPlayer.Listener callback = (MediaPlayer.Listener) listener;
                callback.onMediaItemTransition(mediaItem, index);
                return;
            }
            // Any kind other than 0 lands here, so the payload must be a DrmSession and the
            // listener a DrmSessionManager, or the casts throw ClassCastException.
            default: {
                DrmSessionManager.DrmSession session = (DrmSessionManager.DrmSession) value;
                DrmSessionManager callback = (DrmSessionManager) listener;
                callback.onDrmSessionAcquired(session);
                callback.onDrmSessionAcquired(session, index);
            }
        }
    }
}
