/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util.IabHelper), written
 * from the calls in com.velrotor.reader.billing. There is no store here: setup succeeds, the
 * inventory holds no purchases and a purchase flow ends unpaid (the user cancelled). Only a test's
 * own call to reportPurchaseForTest makes the store own a purchase: the inventory then reports it
 * and a purchase flow for its SKU ends paid with it, until it is consumed. Results reach the
 * listeners on the main thread, as the store's do.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The purchases the store owns, by SKU: only ever filled by reportPurchaseForTest. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // no store to connect to, so neither is needed
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (owned) {
            inventory = new Inventory(owned);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Ends at once: paid with the store's purchase of this SKU if a test reported one, otherwise
     * cancelled without a purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
            String extraData) {
        final Purchase purchase;
        synchronized (owned) {
            purchase = owned.get(sku);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            results.add(consume(purchase));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * For tests only: the store owns a paid purchase of this SKU (the developer payload being
     * "customer/catalog" for an issue), as if the user had bought it.
     */
    public static void reportPurchaseForTest(String sku, String developerPayload) {
        synchronized (owned) {
            owned.put(sku, new Purchase("test-order-" + System.currentTimeMillis(), sku, System.currentTimeMillis(), 0, developerPayload));
        }
    }

    private static IabResult consume(Purchase purchase) {
        synchronized (owned) {
            if (purchase != null && owned.get(purchase.getSku()) == purchase) {
                owned.remove(purchase.getSku());
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
    }

    private void post(Runnable runnable) {
        if (!disposed) {
            handler.post(runnable);
        }
    }
}
