/*
 * Captures a media item transition so a ListenerSet can replay it on each DrmSessionManager
 * listener, passing the session, item and reason code through unchanged.
 */
package app.dispatch;

import app.bundle.MediaItem;
import p1.ListenerSet;

public final class MediaItemTransitionEvent implements ListenerSet.EventInvoker {
    public final DrmSessionManager.DrmSession eventTime;
    public final int reason;
    public final MediaItem mediaItem;

    public MediaItemTransitionEvent(DrmSessionManager.DrmSession eventTime, MediaItem mediaItem, int i) {
        this.eventTime = eventTime;
        this.mediaItem = mediaItem;
        this.reason = i;
    }

    @Override
    public final void invoke(Object obj) {
        ((DrmSessionManager) obj).onMediaItemTransition(this.eventTime, this.mediaItem, this.reason);
    }
}
