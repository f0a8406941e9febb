/*
 * Shared base for the in-app billing callbacks: it holds the billing helper, the activity behind a
 * soft reference and the product identifier being bought. Subclasses check a purchase with
 * verifyDeveloperPayload and log the billing response. Once consumption succeeds they call
 * purchaseResponse, which reports the order to the subscription web service. If the reply carries
 * a quantity and no error, purchaseResponse starts the catalog download and opens the spread view.
 * The wait-screen and dialog helpers read the activity from the soft reference and do nothing once
 * it has been cleared.
 */
package com.velrotor.reader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class BillingListener {
    protected final IabHelper mHelper;
    /**
     * The activity can be reclaimed while a billing call is outstanding, so get() may return null
     * and readers must allow for that.
     */
    protected SoftReference<AbstractServerActivity> activitySoftReference;
    /**
     * Product identifier that the one-argument verification and the fallback logging use;
     * QueryInventoryListener passes null here.
     */
    protected String sku;

    public BillingListener(AbstractServerActivity activity, IabHelper iabHelper, String sku) {
        this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        this.mHelper = iabHelper;
        this.sku = sku;
    }

    /**
     * Replaces the identifier used by later verification and logging calls on this listener.
     */
    public void setProductId(String productId) {
        this.sku = productId;
    }

    /**
     * Checks against the field sku; when sku is null, purchase.getSku().equals(null) is false, so
     * every purchase fails.
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        return verifyDeveloperPayload(purchase, sku);
    }

    /** Checks that the purchase is in the purchased state and matches the given SKU. */
    boolean verifyDeveloperPayload(Purchase purchase, String sku) {
        // A null purchase skips the block and returns false.
        boolean verificationPassed = false;
        if (purchase != null) {
            String payload = purchase.getDeveloperPayload();

            Log.d(getTag(), "Payload (" + payload + ") - Stock Keeping Unit (" + sku + ") vs. GA SKU Response (" + purchase.getSku()
                    + ")");

            // Both conditions must hold: a purchase for "x" checked against "y" fails, and a
            // purchase for "x" checked against "x" also fails unless its state maps to PURCHASED.
            if (PurchaseState.valueOf(purchase.getPurchaseState()) == PurchaseState.PURCHASED && purchase.getSku().equals(sku))
                verificationPassed = true;
        }
        return verificationPassed;
    }

    /**
     * Logs nothing when either activity or result is null; response codes not matched below get
     * only the first log line.
     */
    protected void logPurchaseResponse(Activity activity, IabResult result, Purchase purchase) {
        if (activity != null && result != null) {
            // Use product identifier provided by GA if possible
            String sku = this.sku;
            // The helper's SKU is preferred over the field, which may be null or stale.
            if (purchase != null)
                sku = purchase.getSku();

            Log.i(getTag(),
                    activity.getString(R.string.log_info_request_purchase_response, sku,
                            result.getResponse()));

            switch (result.getResponse()) {
                case IabHelper.BILLING_RESPONSE_RESULT_OK:
                    Log.i(getTag(),
                            activity.getString(R.string.log_info_billing_purchase_response_ok));
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                    Log.i(getTag(), activity
                            .getString(R.string.log_info_billing_purchase_response_cancelled));
                    break;

                // The only response with a visible effect: a warning dialog, shown only if the
                // soft reference still holds the activity.
                case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    Log.i(getTag(), activity.getString(R.string.log_info_billing_unavailable));
                    this.showDialog(R.string.buy_market_not_available_title,
                            R.string.buy_market_not_available_message,
                            "MARKET_NOT_AVAILABLE_DIALOG");
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
                    Log.e(getTag(), activity.getString(R.string.log_error_billing_error));
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    Log.e(getTag(), activity.getString(R.string.log_error_billing_item_unavailable));
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    Log.e(getTag(),
                            activity.getString(R.string.log_error_billing_developer_error));
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                    Log.i(getTag(), activity.getString(R.string.log_info_billing_item_already_owned));
                    break;

                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                    Log.i(getTag(), activity.getString(R.string.log_info_billing_item_not_owned));
                    break;
            }
        }
    }

    /**
     * Does blocking network I/O, so callers run it off the UI thread, as ConsumeFinishedListener
     * does. It dereferences purchase without a check, so purchase must be non-null. Every
     * exception after the URL is built is caught and logged, and it returns false on every path.
     */
    public boolean purchaseResponse(Context context, ISubscription subscription, Purchase purchase) {
        // With no subscription the customer id goes into the URL as an empty string.
        String customerId = "";
        if (subscription != null)
            customerId = subscription.getEmail();

        // Get unique identifier for this installation
        SharedPreferences preferences =
                context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // Null if no id has been stored; it is passed to the template as is.
        String reference = preferences.getString("preference_unique_id", null);

        // Encode the developer payload (for use in a URL)
        String developerPayload = null;
        // A null payload stays null in the URL. The encoded form is used only in the URL, and the
        // raw payload is used for the catalog lookups below.
        if (purchase.getDeveloperPayload() != null) {
            try {
                developerPayload = URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new IllegalArgumentException("Error with encoding", e);
            }
        }

        String orderId = purchase.getOrderId();
        String productId = purchase.getSku();
        PurchaseState state = PurchaseState.valueOf(purchase.getPurchaseState());
        long time = purchase.getPurchaseTime();

        // Create the URL from resource string template
        String url =
                context.getString(R.string.url_update_order, orderId, productId, state.getName(),
                        time, developerPayload, reference, customerId);

        // The full URL, including the customer id, is logged only when the debug resource flag is
        // true.
        if (context.getResources().getBoolean(R.bool.debug)) {
            Log.d(getTag(), context.getString(R.string.log_debug_update_order_url, url));
        }

        try {
            // Send data to the subscription webservice
            InputStream inputStream = URLHelper.getInputStream(url);
            JSONObject json = new JSONObject(StreamHandling.getContent(inputStream));
            AbstractServerActivity activity = activitySoftReference.get();
            // Success needs a "quantity" key and no "error" key; {"quantity":1} proceeds, while
            // {"error":"x","quantity":1} or {} starts the database work and throws, so the catch
            // logs the reply.
            if (json.has("error") || !json.has("quantity")) {
                deleteCatalog(activity, purchase.getDeveloperPayload());
                throw new IOException("Error message '" + json.toString() + "'");
            }
            // Start downloading the current catalog and display SpreadActivity
            startDownloadCatalogAndShow(activity, purchase.getDeveloperPayload());
        } catch (Exception e) {
            // Network, parse and server errors all end here and are not rethrown, so the caller
            // cannot tell success from failure.
            Log.e(
                    getTag(),
                    context.getString(R.string.log_error_handling_subscription, orderId, state,
                            e));
        }
        return false;
    }

    /**
     * DownloadUtilities splits the raw payload into a customer id and a catalog number, which
     * select the Provisional to download. The spinner goes on before the download service starts,
     * and SpreadActivity is opened with that Provisional. Any exception is logged with its cause
     * and not rethrown.
     */
    private void startDownloadCatalogAndShow(AbstractServerActivity activity, String productIDWithDate) {
        try {
            Log.d(getTag(), activity.getString(R.string.log_debug_start_downloading));

            String customerID = DownloadUtilities.getCustomer(productIDWithDate);
            int catalog = DownloadUtilities.getCatalog(productIDWithDate);
            Provisional provisional = Provisional.getProvisional(activity, customerID, catalog);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.setSpinnerState(true);
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            DownloadUtilities.startDownloadService(activity, provisional);

            Log.d(getTag(), activity.getString(R.string.log_debug_start_spread_activity));
            SpreadActivity.startSpreadViewActivity(activity, provisional, 1, ActivityUtility.ActivityAction.FINISH);

        } catch (Exception e) {
            String msg = activity.getString(R.string.log_error_observed, e.getCause());
            Log.e(getTag(), msg, e);
        }
    }

    /**
     * Parses the same customer and catalog pair as startDownloadCatalogAndShow and looks that
     * catalog up through DatabaseHelper on a new thread; the caller does not wait for it to
     * finish.
     */
    private void deleteCatalog(final AbstractServerActivity activity, final String developerPayload) {
        // Runs the database access on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                String customerID = DownloadUtilities.getCustomer(developerPayload);
                int catalog = DownloadUtilities.getCatalog(developerPayload);
                DatabaseHelper helper =
                        DatabaseHelper.getDatabaseHelper(activity.getApplicationContext());
                helper.getCatalog(customerID, catalog);
            }
        }).start();
    }

    /**
     * The helper is passed on to the listeners that PurchaseFinishedListener creates, so disposing
     * it here also affects them.
     */
    protected void cleanup() {
        this.mHelper.dispose();
    }

    /**
     * Called from billing callbacks; it is a no-op once the activity has been reclaimed.
     */
    void setWaitScreen(boolean set) {
        AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            activity.setSpinnerState(set);
        }
    }

    /**
     * dialogName serves as both the dialog's name and its fragment tag.
     */
    protected void showDialog(int title, int message, String dialogName) {
        AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            AlertDialogFragment dialog =
                    AlertDialogFragment.newInstance(dialogName, title, message, false,
                            android.R.drawable.stat_sys_warning, R.string.ok,
                            R.string.buy_learn_more);
            dialog.show(activity.getSupportFragmentManager(), dialogName);
        }
    }

    void complain(String message) {
        Log.e(getTag(), "**** Error: " + message);
    }

    /**
     * Posts to the activity's handler, so the dialog is built on that handler's thread even when
     * alert is called from a background callback.
     */
    void alert(String message) {
        Activity activity = activitySoftReference.get();
        if (activity != null) {
            ((AbstractServerActivity) activity).getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    Log.d(getTag(), "Showing alert dialog: " + message);
                    bld.create().show();
                }
            });
        }
    }

    /**
     * Each subclass supplies the tag that every log call in this class uses.
     */
    protected abstract String getTag();

}
