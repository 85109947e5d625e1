/* Stand-in for the billing client's Purchase (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only a SKU, with no purchase token or JSON.
 */
public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
