/*
 * Queues each SKU query until the billing client is connected, starting at most one connection at
 * a time. It then queries in-app details and splits the requested SKUs into found and missing for
 * the static listener. loadSkus remembers the list so refresh can repeat it, and every query
 * passes through whenConnected.
 */
package app.iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the store's details of a list of SKUs through the Play Billing client and hands the
 * result to the static {@link #listener}: the SKUs the store knows and the ones it doesn't.
 * {@link #refresh()} asks the store again for the last list. Nothing is bought here.
 */
public final class SkuLoader {

    public interface SkuListener {
        /** skus: the SKUs the store returned details for; unavailableSkus: the rest asked for. */
        void onSkusLoaded(String[] skus, String[] unavailableSkus);
    }

    /**
     * Static and read when results arrive, so every loader reports to whichever listener is set at
     * that moment; results are dropped while it is null.
     */
    public static SkuListener listener;

    private final BillingClient billingClient;
    /**
     * pending holds queries waiting for setup, and connecting stops a second startConnection while
     * one is under way.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private boolean connecting;
    private String[] lastSkus;

    public SkuLoader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> { })
                .enablePendingPurchases()
                .build();
    }

    public void loadSkus(String[] skus) {
        // lastSkus is stored even for null or empty input, so a later refresh with nothing to ask
        // is a no-op.
        lastSkus = skus;
        if (skus == null || skus.length == 0) {
            return;
        }
        // A copy, so changes to the caller's array after this call don't alter what is asked or
        // which SKUs count as missing.
        final List<String> skuList = new ArrayList<>(Arrays.asList(skus));
        whenConnected(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, details) -> {
                // A failed query calls nothing, so the listener hears only about successful ones.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                List<String> found = new ArrayList<>();
                if (details != null) {
                    for (SkuDetails d : details) {
                        found.add(d.getSku());
                    }
                }
                // Missing is the requested list minus the found one: asking for A, B and C and
                // getting details for A and C gives found [A, C] and missing [B].
                List<String> missing = new ArrayList<>(skuList);
                missing.removeAll(found);
                SkuListener l = listener;
                if (l != null) {
                    l.onSkusLoaded(found.toArray(new String[0]), missing.toArray(new String[0]));
                }
            });
        });
    }

    public void refresh() {
        loadSkus(lastSkus);
    }

    /** Runs task once the client is connected; tasks asked for while connecting wait for it. */
    private void whenConnected(Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        pending.add(task);
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                // Pending is copied and cleared before the tasks run, so the queue is empty for
                // any task that queues more. When setup fails, the queued queries are dropped and
                // not retried.
                List<Runnable> tasks = new ArrayList<>(pending);
                pending.clear();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable t : tasks) {
                        t.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag lets the next query start a fresh connection.
                connecting = false;
            }
        });
    }
}
