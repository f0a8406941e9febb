/*
 * When run, checks whether in-app billing can be set up, reports the outcome to a callback and, on
 * success, queries inventory for the regular and provisional product IDs together. The activity is
 * held through a soft reference, so if it has already been reclaimed nothing happens and the
 * callback is never called. Setup and the inventory query both finish through listeners rather
 * than returning results directly.
 */
package com.velrotor.reader.billing.utilities;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.QueryInventoryListener;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.lang.ref.SoftReference;

public class CheckBillingSupported implements Runnable {
    /**
     * A soft reference lets the activity be reclaimed while this task is pending.
     */
    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final BillingSupportedCallback callback;

    public CheckBillingSupported(AbstractServerActivity activity, BillingSupportedCallback callback) {
        this.activitySoftReference = new SoftReference<>(activity);
        this.callback = callback;
    }

    @Override
    public void run() {
        final AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            final Context context = activity.getApplicationContext();
            // The helper is built from the application context and handed on to the inventory
            // listener.
            final IabHelper mHelper = new IabHelper(context, context.getString(R.string.base64_encoded_public_key));

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    final boolean billingSupported = result.isSuccess();
                    // The callback hears the result whether setup succeeded or failed.
                    callback.setBillingSupported(billingSupported);
                    if (billingSupported) {
                        String[] productIDs1 = activity.getResources().getStringArray(R.array.buy_product_ids);
                        String[] productIDs2 = activity.getResources().getStringArray(R.array.buy_product_ids_provisional);
                        // Regular IDs come first, followed by the provisional ones, in one array.
                        queryProductIds(StringHelper.concat(productIDs1, productIDs2));
                    }
                }

                private void queryProductIds(String[] productIDs) {
                    // A null or empty list skips the query and no listener is created.
                    if ((productIDs != null) && (productIDs.length > 0)) {
                        final QueryInventoryListener listener = new QueryInventoryListener(activity, mHelper, productIDs, null);

                        mHelper.queryInventoryAsync(listener);
                    }
                }
            });
        }
    }
}
