/*
 * Final step of a single-item purchase. After consumption succeeds, the order is sent to the
 * server through purchaseResponse on a new thread. The wait screen is cleared whatever the
 * outcome.
 */
package com.velrotor.reader.billing;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class ConsumeFinishedListener extends BillingListener implements IabHelper.OnConsumeFinishedListener {

    /**
     * class.toString() gives "class " followed by the fully qualified name.
     */
    private static String TAG = ConsumeFinishedListener.class.toString();

    private ISubscription subscription;

    public ConsumeFinishedListener(AbstractServerActivity activity, IabHelper iabHelper,
            String inventoryCategory, ISubscription subscription) {
        super(activity, iabHelper, inventoryCategory);
        this.subscription = subscription;
    }

    @Override
    public void onConsumeFinished(final Purchase purchase, IabResult result) {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // A failed consumption is only logged; the server gets no report.
        if (result.isSuccess()) {
            Log.d(TAG, "Consumption successful. Provisioning.");

            // If the activity is gone, the successful consumption is never reported.
            final Activity activity = activitySoftReference.get();
            if (activity != null) {
                // Report the purchase on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseResponse(activity.getApplicationContext(), subscription, purchase);
                    }
                }).start();
            }
        }
        // Runs right after the thread starts, so the spinner goes off before the server has
        // replied.
        setWaitScreen(false);
        Log.d(TAG, "End consumption flow.");
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
