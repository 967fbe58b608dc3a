/*
 * Event invoker that reports a DRM session change to each DrmSessionManager listener, choosing the
 * event kind from an integer code.
 */
package app.dispatch;

import p1.ListenerSet;

public final class DrmSessionEvent implements ListenerSet.EventInvoker {
    public final int eventType;
    public final DrmSessionManager.DrmSession eventTime;

    @Override
    public final void invoke(Object obj) {
        // Only 0 means keys restored. Every other value, including negatives, is delivered as a
        // session release.
        switch (this.eventType) {
            case 0:
                ((DrmSessionManager) obj).onDrmKeysRestored(this.eventTime);
                return;
            default:
                ((DrmSessionManager) obj).onDrmSessionReleased(this.eventTime);
                return;
        }
    }

    public DrmSessionEvent(DrmSessionManager.DrmSession drmSession, int i) {
        this.eventType = i;
        this.eventTime = drmSession;
    }
}
