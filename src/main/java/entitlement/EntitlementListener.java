package entitlement;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the Amazon store answers for the entitlement screen and hands them to the manager.
 */
public final class EntitlementListener implements PurchasingListener {
    public final EntitlementManager manager;

    public EntitlementListener(EntitlementManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            manager.setUser(response.getUserData().getUserId());
        } else {
            manager.setUser(null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        boolean available = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL
                && response.getProductData().containsKey(EntitlementSku.LIFE_TIME.getSku());
        manager.setAvailable(available);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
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
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
