/*
 * Turns the store's asynchronous answers into calls on one SubscriptionManager. The user answer
 * sets whose receipts count, product data decides whether buying is possible, and purchase and
 * purchase-update answers feed receipts in one at a time. Unsuccessful answers are ignored, except
 * the user answer, which clears the user.
 */
package subscription;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;

/**
 * Receives the Amazon store answers for a store screen and hands them to its manager.
 */
public class SubscriptionListener implements PurchasingListener {
    public final SubscriptionManager manager;

    public SubscriptionListener(SubscriptionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // On failure the user becomes null, so the manager reports nothing active.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            manager.setUser(response.getUserData().getUserId());
        } else {
            manager.setUser(null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Available only when the request succeeded and the returned products include at least one
        // SKU of the manager's set, e.g. keys containing "sub.ctv.month" for the subscription
        // screen.
        boolean available = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL
                && !Collections.disjoint(response.getProductData().keySet(), manager.skus);
        manager.setAvailable(available);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // userId is set without refreshStatus, because handleReceipt refreshes the screen once
            // the receipt turns out to belong to it.
            manager.userId = response.getUserData().getUserId();
            manager.handleReceipt(response.getReceipt());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            manager.userId = response.getUserData().getUserId();
            for (Receipt receipt : response.getReceipts()) {
                manager.handleReceipt(receipt);
            }
            // The store pages its answer. Asking again with false continues instead of restarting,
            // and the next page returns through this method until hasMore is false.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
