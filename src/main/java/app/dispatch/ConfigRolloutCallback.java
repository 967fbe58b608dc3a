/*
 * Serves two unrelated callback roles over the same three untyped fields. As a ListenerSet event
 * invoker it reports a completed load to a DrmSessionManager. As a task success listener it passes
 * a fetched ConfigContainer, after the three fields, to the rollouts subscription handler's static
 * c method. An instance's field types must match the role its caller uses, or the casts fail.
 */
package app.dispatch;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.rollouts.RolloutsStateSubscriptionsHandler;
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber;

import e2.LoadEventInfo;
import e2.MediaLoadData;
import p1.ListenerSet;

public final class ConfigRolloutCallback implements ListenerSet.EventInvoker, OnSuccessListener {
    public final Object handler;
    public final Object task;
    public final Object subscriber;

    public ConfigRolloutCallback(Object dataLoadArgument, Object dataSource, Object dataSourceException) {
        this.handler = dataLoadArgument;
        this.task = dataSource;
        this.subscriber = dataSourceException;
    }

    @Override
    public final void invoke(Object obj) {
        ((DrmSessionManager) obj).onLoadCompleted((DrmSessionManager.DrmSession) this.handler, (LoadEventInfo) this.task, (MediaLoadData) this.subscriber);
    }

    @Override
    public final void onSuccess(Object obj) {
        RolloutsStateSubscriptionsHandler.c((RolloutsStateSubscriptionsHandler) this.handler, (Task) this.task, (RolloutsStateSubscriber) this.subscriber, (ConfigContainer) obj);
    }
}
