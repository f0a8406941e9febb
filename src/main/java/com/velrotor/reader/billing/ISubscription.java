package com.velrotor.reader.billing;

/**
 * The subscriber a purchase is reported for: its email goes into the order update.
 */
public interface ISubscription {
    public String getEmail();
}
