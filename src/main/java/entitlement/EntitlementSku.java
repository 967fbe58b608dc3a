/*
 * Maps each entitlement constant to its store SKU string, and fromSku maps a string back by
 * scanning the constants in declaration order.
 */
package entitlement;

/**
 * The Amazon entitlement SKUs the entitlement screen asks for.
 */
public enum EntitlementSku {
    LIFE_TIME("ctv.premium");

    private final String sku;

    EntitlementSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The SKU whose string is sku, or null. */
    public static EntitlementSku fromSku(String sku) {
        // An unknown sku matches no constant and yields null, and so does a null sku, because
        // String.equals(null) is false.
        for (EntitlementSku value : values()) {
            if (value.sku.equals(sku)) {
                return value;
            }
        }
        return null;
    }
}
