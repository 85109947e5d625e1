/*
 * Stand-in for the store behind the billing client: it holds the SKU prices and the bought
 * subscriptions that a test registers with its own calls, and nothing else. The app never calls
 * the register methods.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreStandIn {
    private static final Map<String, SkuDetails> skus = new HashMap<>();
    private static final List<Purchase> bought = new ArrayList<>();
    private static final List<String> flows = new ArrayList<>();

    public static void registerSku(String sku, String price, String currencyCode) {
        skus.put(sku, new SkuDetails(sku, price, currencyCode));
    }

    public static void registerSubscription(String sku) {
        bought.add(new Purchase(sku));
    }

    /** The SKUs whose purchase flows were launched, in order. */
    public static List<String> launchedFlows() {
        return new ArrayList<>(flows);
    }

    public static void reset() {
        skus.clear();
        bought.clear();
        flows.clear();
    }

    static SkuDetails skuDetails(String sku) {
        return skus.get(sku);
    }

    static List<Purchase> purchases() {
        return new ArrayList<>(bought);
    }

    static void flowLaunched(String sku) {
        flows.add(sku);
    }
}
