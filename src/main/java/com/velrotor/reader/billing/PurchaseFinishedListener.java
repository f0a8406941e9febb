/*
 * Handles the end of a purchase flow. It logs the billing response, and if the purchase failed or
 * fails verification against sku, it clears the wait screen and stops. Otherwise it asks the
 * helper to consume the purchase, passing a new ConsumeFinishedListener that carries the same
 * activity, helper, sku and subscription.
 */
package com.velrotor.reader.billing;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class PurchaseFinishedListener extends BillingListener implements
        IabHelper.OnIabPurchaseFinishedListener {

    private static String TAG = PurchaseFinishedListener.class.toString();

    private ISubscription subscription;

    public PurchaseFinishedListener(AbstractServerActivity activity, IabHelper iabHelper,
            String inventoryCategory, ISubscription subscription) {
        super(activity, iabHelper, inventoryCategory);
        this.subscription = subscription;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + ", message: "
                + result.getMessage());

        // May be null; logPurchaseResponse then logs nothing, and the consume listener is given
        // the null activity.
        AbstractServerActivity activity = activitySoftReference.get();

        logPurchaseResponse(activity, result, purchase);

        // A failed result returns before verification, so purchase, which may be null here, is not
        // dereferenced.
        if (result.isFailure()) {
            complain("Error purchasing: " + result);
            setWaitScreen(false);
            return;
        }
        // check developer payload
        else if (!verifyDeveloperPayload(purchase)) {
            complain("Error purchasing. Authenticity verification failed.");
            setWaitScreen(false);
            return;
        }

        Log.d(TAG, "Purchase successful - Stock Keeping Unit: " + purchase.getSku());

        // The wait screen stays on here; ConsumeFinishedListener clears it when consumption ends.
        mHelper.consumeAsync(purchase, new ConsumeFinishedListener(activity, mHelper,
                sku, subscription));
    }
}
