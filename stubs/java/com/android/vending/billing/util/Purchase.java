/*
 * Stand-in for the in-app billing helper's purchase (com.android.vending.billing.util), written
 * from the calls in com.velrotor.reader.billing. Only IabHelper.reportPurchaseForTest makes one.
 * The purchase state is the store's number: 0 purchased, 1 cancelled, 2 refunded.
 */
package com.android.vending.billing.util;

public class Purchase {
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;

    Purchase(String orderId, String sku, long purchaseTime, int purchaseState, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase " + orderId + " of " + sku + " (state " + purchaseState + ", payload " + developerPayload + ")";
    }
}
