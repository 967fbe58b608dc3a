/*
 * Connects the entitlement screen's purchase answers to its manager by passing the manager
 * straight to the SubscriptionListener constructor.
 */
package entitlement;

import subscription.SubscriptionListener;

/**
 * The entitlement screen's store listener: SubscriptionListener handing the answers to the
 * entitlement manager.
 */
public final class EntitlementListener extends SubscriptionListener {

    public EntitlementListener(EntitlementManager manager) {
        super(manager);
    }
}
