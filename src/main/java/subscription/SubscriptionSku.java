/*
 * Lists the subscription SKUs as enum constants, each holding its store string. fromSku maps a
 * store string back by a linear search over values().
 */
package subscription;

/**
 * The Amazon subscription SKUs the subscription screen asks for.
 */
public enum SubscriptionSku {
    MY_SUBS("sub.ctv.month");

    private final String sku;

    SubscriptionSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The SKU whose string is sku, or null. */
    public static SubscriptionSku fromSku(String sku) {
        for (SubscriptionSku value : values()) {
            // The comparison is value.sku.equals(sku), so a null or unknown string matches nothing
            // and the result is null.
            if (value.sku.equals(sku)) {
                return value;
            }
        }
        return null;
    }
}
