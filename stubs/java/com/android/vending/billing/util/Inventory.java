/*
 * Stand-in for the in-app billing helper's inventory (com.android.vending.billing.util), written
 * from the calls in com.velrotor.reader.billing: the purchases owned, by SKU.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory(Map<String, Purchase> owned) {
        purchases.putAll(owned);
    }

    /** The purchase of this SKU, or null when it isn't owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
