package discovery;

import app.billing.BillingManager;
import app.billing.PurchaseUpdateListener;
import app.model.StoreKey;
import app.playlist.PurchaseFragment2;
import app.storage.StoreTask;
import app.sync.SyncGuard;
import app.tasks.TaskCallback;

import com.android.billingclient.api.c_2;

import org.jellyfin.sdk.compatibility.JavaFlow;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;

/**
 * One class serves three callback roles, and target and argument are cast differently in each, so
 * an instance must be built with the pair that matches the interface it is called through.
 */
public final class DiscoveryResultHandler implements JavaFlow.ResultCallback, TaskCallback, SyncGuard.Section {
    public final Object target;
    public final Object argument;

    @Override
    public void onResult(Object value) {
        ServerDiscoveryInfo server = (ServerDiscoveryInfo)value;
        ServerDiscovery.Listener listener = (ServerDiscovery.Listener)argument;
        ServerDiscovery sd = (ServerDiscovery)target;
        if (server != null) {
            server.getId();
            server.getName();
            server.getAddress();
            if (listener != null) {
                listener.onServerFound(server);
            }
            // Each non-null result is kept in the servers list even when no listener was given;
            // null results are dropped without notice.
            sd.servers.add(server);
        }
    }

    @Override
    public Object execute() {
        StoreTask task = (StoreTask) target;
        return task.store.load((StoreKey) argument);
    }

    @Override
    public void notifySuccess() {
        PurchaseUpdateListener purchaseListener = (PurchaseUpdateListener) target;
        c_2 billingResult = (c_2) argument;

        int responseCode = billingResult.a;
        // only a successful response is passed on
        if (responseCode == 0) {
            // The listener is assumed to be a PurchaseFragment2; any other implementation would
            // fail the cast below.
            BillingManager.Listener listener = purchaseListener.manager.listener;
            if (listener != null) {
                ((PurchaseFragment2) listener).onBillingResponse(responseCode, true);
            }
        }
    }

    public DiscoveryResultHandler(Object target, Object argument) {
        this.target = target;
        this.argument = argument;
    }
}
