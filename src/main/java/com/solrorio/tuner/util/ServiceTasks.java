/*
 * Holds the task run when a service is removed. DeleteServiceTask adds no behaviour; it only
 * passes the context, input id and service hash to the channel-program deletion task it extends.
 */
package com.solrorio.tuner.util;

import android.content.Context;

/**
 * Background tasks run when a service is removed.
 */
public final class ServiceTasks {

    private ServiceTasks() {
    }

    /** Deletes the channels and programs of the service with the given hash (see ChannelUtil). */
    public static final class DeleteServiceTask extends ChannelUtil.DeleteChannelProgramsTask {
        public DeleteServiceTask(Context context, String inputId, long serviceHash) {
            super(context, inputId, serviceHash);
        }
    }
}
