package com.velrotor.reader.billing.utilities;

/**
 * Told by CheckBillingSupported whether in-app billing could be set up.
 */
public interface BillingSupportedCallback {
    public void setBillingSupported(boolean billingSupported);
}
