package discovery;

import app.billing.BillingManager;
import app.billing.PurchaseUpdateListener;
import app.playlist.PurchaseFragment2;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import org.jellyfin.sdk.compatibility.JavaFlow;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;

/**
 * One class serves two callback roles, and target and argument are cast differently in each, so
 * an instance must be built with the pair that matches the interface it is called through. (The
 * transport-library lambda R8 had merged in as well runs from the real library.)
 */
public final class DiscoveryResultHandler implements JavaFlow.ResultCallback, AcknowledgePurchaseResponseListener {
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
    public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        PurchaseUpdateListener purchaseListener = (PurchaseUpdateListener) target;
        BillingResult billingResult = (BillingResult) argument;

        int responseCode = billingResult.getResponseCode();
        // only a successful response is passed on
        if (responseCode == 0) {
            // The listener is assumed to be a PurchaseFragment2; any other implementation would
            // fail the cast below.
            BillingManager.PurchaseCallback listener = purchaseListener.owner.listener;
            if (listener != null) {
                ((PurchaseFragment2) listener).showResult(responseCode, true);
            }
        }
    }

    public DiscoveryResultHandler(Object target, Object argument) {
        this.target = target;
        this.argument = argument;
    }
}
