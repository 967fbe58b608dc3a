/*
 * A Runnable that adds a session to BaseTvInputService.sessions, the collection of live sessions,
 * or removes it from there. One instance is posted when a session is made and another when it is
 * released, so the collection reflects sessions that exist.
 */
package com.galmetix.media.tv;

import tvinput.BaseTvInputService;

/**
 * Adds a session to the service's list of live sessions (attach true, posted when the session is
 * made) or takes it out again (false, posted when it is released).
 */
public final class ServiceTask implements Runnable {
    public final BaseTvInputService.Session session;
    public final boolean attach;

    public ServiceTask(BaseTvInputService.Session session, boolean attach) {
        this.session = session;
        this.attach = attach;
    }

    @Override
    public void run() {
        if (attach) {
            // The collection is static, so every instance of the service shares it.
            BaseTvInputService.sessions.add(session);
        } else {
            // Removing a session that is not in the collection leaves it unchanged.
            BaseTvInputService.sessions.remove(session);
        }
    }
}
