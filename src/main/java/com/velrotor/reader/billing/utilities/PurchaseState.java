package com.velrotor.reader.billing.utilities;

/**
 * The state of a purchase as the billing service reports it: 0 purchased, 1 canceled, 2 refunded.
 */
public enum PurchaseState {
    PURCHASED("purchased"),
    CANCELED("canceled"),
    REFUNDED("refunded");

    private final String name;

    private PurchaseState(String name) {
        this.name = name;
    }

    /** The state for the billing service's number. */
    public static PurchaseState valueOf(int index) {
        return values()[index];
    }

    /** The name sent to the order update. */
    public String getName() {
        return name;
    }
}
