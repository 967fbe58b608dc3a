/*
 * Checks the Level 2 status on EntitlementMainActivity against purchase responses. These are fed
 * straight into an EntitlementListener bound to the activity's entitlementManager, as the store's
 * callback would deliver them. Robolectric instruments the com.amazon. packages so the IAP SDK's
 * internal builders can create responses. After each step, idle() runs the queued work so the
 * status text is current before it is read. The second half shows that the entitlement outlives
 * the activity and is kept per user.
 */
package com.solrorio.tuner.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;


import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.solrorio.tuner.amazon.iap.entitlement.EntitlementMainActivity;
import com.solrorio.tv.R;

import entitlement.EntitlementListener;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 21, Amazon screens: nothing is owned until the store reports a receipt of the screen's SKU. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "com.amazon.")
public class AmazonStoreTest {

    @Test
    public void entitlementScreenShowsNotPurchasedThenTheStoresReceipt() {
        // setup() takes the activity to resumed; its views are read only after idle lets the
        // start-up work run.
        ActivityController<EntitlementMainActivity> controller = Robolectric.buildActivity(EntitlementMainActivity.class).setup();
        EntitlementMainActivity activity = controller.get();
        idle();
        assertEquals(activity.getString(R.string.level2_disabled), activity.level2StatusText.getText().toString());
        assertFalse(activity.buyLevel2Button.isEnabled());

        // A fresh listener over the same entitlementManager plays the store's part; responses go
        // in synchronously and their effects show after idle.
        EntitlementListener listener = new EntitlementListener(activity.entitlementManager);
        // A receipt of another screen's SKU does not count here.
        listener.onPurchaseResponse(purchase("user-1", "sub.ctv.month"));
        idle();
        assertEquals(activity.getString(R.string.level2_disabled), activity.level2StatusText.getText().toString());
        // With this screen's SKU the same kind of successful response flips the text to
        // level2_enabled.
        listener.onPurchaseResponse(purchase("user-1", "ctv.premium"));
        idle();
        assertEquals(activity.getString(R.string.level2_enabled), activity.level2StatusText.getText().toString());

        // Kept on the device: a new screen for the same user shows it once the user is known.
        controller.pause().stop().destroy();
        // The first activity is torn down, so the new one can only show what was kept after it.
        EntitlementMainActivity again = Robolectric.buildActivity(EntitlementMainActivity.class).setup().get();
        idle();
        // Until setUser names the buyer, the new screen has no user to match the stored receipt
        // against.
        again.entitlementManager.setUser("user-1");
        idle();
        assertEquals(again.getString(R.string.level2_enabled), again.level2StatusText.getText().toString());
        // A user with no receipt sees level2_disabled again, so the stored entitlement is tied to
        // the user id.
        again.entitlementManager.setUser("user-2");
        idle();
        assertEquals(again.getString(R.string.level2_disabled), again.level2StatusText.getText().toString());
    }

    /**
     * Builds a SUCCESSFUL response for user and sku with an ENTITLED receipt dated now. The
     * receipt id joins both, e.g. "r-user-1-ctv.premium", so each user and SKU pair gets a
     * distinct id.
     */
    private static PurchaseResponse purchase(String user, String sku) {
        return new PurchaseResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId(user).setMarketplace("US").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("r-" + user + "-" + sku).setSku(sku)
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
                .build();
    }
}
