package com.velrotor.reader.billing;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.List;

/**
 * Reports every purchase whose consumption succeeded, as ConsumeFinishedListener does for one.
 */
public class MultiConsumeFinishedListener extends BillingListener implements IabHelper.OnConsumeMultiFinishedListener {

    private static String TAG = MultiConsumeFinishedListener.class.toString();

    private ISubscription subscription;

    public MultiConsumeFinishedListener(AbstractServerActivity activity, IabHelper iabHelper,
            String inventoryCategory, ISubscription subscription) {
        super(activity, iabHelper, inventoryCategory);
        this.subscription = subscription;
    }

    @Override
    public void onConsumeMultiFinished(final List<Purchase> purchases, List<IabResult> results) {
        Log.d(TAG, "Consumption finished. Purchases: " + purchases + ", results: " + results);

        final Activity activity = activitySoftReference.get();
        for (int i = 0; i < purchases.size(); i++) {
            final Purchase purchase = purchases.get(i);
            if (results.get(i).isSuccess() && activity != null) {
                // Report the purchase on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseResponse(activity.getApplicationContext(), subscription, purchase);
                    }
                }).start();
            }
        }
        setWaitScreen(false);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
