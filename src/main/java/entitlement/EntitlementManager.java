/*
 * Configures a SubscriptionManager for the entitlement screen with its own database file, the
 * screen's level 2 status text and buy button, the enabled and disabled strings, and a set holding
 * only the lifetime SKU.
 */
package entitlement;

import com.solrorio.tuner.amazon.iap.entitlement.EntitlementMainActivity;
import com.solrorio.tv.R;

import subscription.SubscriptionDbHelper;
import subscription.SubscriptionManager;

import java.util.Collections;

/**
 * The entitlement screen's receipt keeper: SubscriptionManager, on its own database, for the
 * lifetime SKU and the screen's level 2 views.
 */
public final class EntitlementManager extends SubscriptionManager {

    public EntitlementManager(EntitlementMainActivity activity) {
        super(activity, new SubscriptionDbHelper(activity, "amazon_entitlements.db"), activity.level2StatusText,
                activity.buyLevel2Button, R.string.level2_enabled, R.string.level2_disabled,
                Collections.singleton(EntitlementSku.LIFE_TIME.getSku()));
    }
}
