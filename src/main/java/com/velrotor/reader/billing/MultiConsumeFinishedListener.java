/*
 * Finishes a batch consumption from the billing helper. Each purchase and its result go to the
 * single-purchase handler of ConsumeFinishedListener, and the wait screen is cleared once for the
 * whole batch.
 */
package com.velrotor.reader.billing;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.List;

/**
 * Reports every purchase whose consumption succeeded, as ConsumeFinishedListener does for one.
 */
public class MultiConsumeFinishedListener extends ConsumeFinishedListener implements IabHelper.OnConsumeMultiFinishedListener {

    public MultiConsumeFinishedListener(AbstractServerActivity activity, IabHelper iabHelper,
            String inventoryCategory, ISubscription subscription) {
        super(activity, iabHelper, inventoryCategory, subscription);
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        // Purchases and results are paired by index, so results must hold at least as many entries
        // as purchases.
        for (int i = 0; i < purchases.size(); i++) {
            onConsumeFinished(purchases.get(i), results.get(i));
        }
        // Also when there was nothing to consume.
        setWaitScreen(false);
    }
}
