/*
 * Consumes owned items found by an inventory query. For each requested product id it takes the
 * inventory's purchase and keeps those whose SKU matches and whose state is PURCHASED. The kept
 * list goes to consumeAsync together with the single MultiConsumeFinishedListener built in the
 * constructor.
 */
package com.velrotor.reader.billing;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener that is invoked when we finish querying for inventory.
 */
public class QueryInventoryListener extends BillingListener implements
        IabHelper.QueryInventoryFinishedListener {

    private static String TAG = QueryInventoryListener.class.toString();
    
    private String[] productIds;
    private MultiConsumeFinishedListener multiConsumeFinishedListener;

    public QueryInventoryListener(
            AbstractServerActivity activity,
            IabHelper iabHelper, 
            String[] productIds, 
            ISubscription subscription) {
        // sku is null because each purchase is checked against its own product id in the loop
        // instead.
        super(activity, iabHelper, null);
        this.productIds = productIds;
        multiConsumeFinishedListener = new MultiConsumeFinishedListener(activity, iabHelper, null,
                subscription);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(TAG, "Query inventory finished.");

        // On failure it returns at once: nothing is consumed and the wait screen is left as it
        // was.
        if (result.isFailure()) {
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Get purchases
        List<Purchase> purchases = new ArrayList<Purchase>();

        for (String productId : productIds) {
            // A product the inventory does not hold comes back as null, fails verification, and is
            // skipped.
            Purchase purchase = inventory.getPurchase(productId);

            if (verifyDeveloperPayload(purchase, productId)) {
                purchases.add(purchase);
            }
        }

        // An empty list makes no consume call; with ids {a, b} and only a owned, a one-element
        // list is consumed.
        if (purchases.size() > 0) {
            mHelper.consumeAsync(purchases, this.multiConsumeFinishedListener);
        }

        // Cleared right away, even while consumption is still running.
        setWaitScreen(false);
        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    }
}
