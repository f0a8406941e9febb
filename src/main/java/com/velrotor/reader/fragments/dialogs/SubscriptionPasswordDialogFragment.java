package com.velrotor.reader.fragments.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.CancelButtonListener;
import com.velrotor.reader.billing.ISubscription;
import com.velrotor.reader.billing.PurchaseFinishedListener;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * Buying the issue in "catalog_id_key": asks for the subscriber's e-mail, hands it to the host
 * (SubscriptionPasswordDialogCallback.updateEmail), then runs the purchase of the first
 * product through the billing helper. The purchase is reported to the server with that e-mail
 * (BillingListener.purchaseResponse) once the store says it is paid.
 */
public class SubscriptionPasswordDialogFragment extends DialogFragment implements ISubscription {

    private static final int PURCHASE_REQUEST = 10031;

    private Provisional provisional;
    private IabHelper iabHelper;
    private EditText emailView;
    private String email = "";

    public static SubscriptionPasswordDialogFragment newInstance(Provisional provisional) {
        SubscriptionPasswordDialogFragment fragment = new SubscriptionPasswordDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("catalog_id_key", provisional);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provisional = ActivityUtility.get(getActivity().getIntent(), getArguments(), "catalog_id_key");
        email = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("user_email", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(R.string.buy_subscription_dialog_title);
        }
        View view = inflater.inflate(R.layout.password_dialog_view, container, false);
        emailView = (EditText) view.findViewById(R.id.password_dialog_email);
        emailView.setText(email);
        if (provisional != null) {
            ((TextView) view.findViewById(R.id.subscription_dialog_message_password)).setText(provisional.getTitle(getActivity()));
        }
        view.findViewById(R.id.buy_buttons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailView.getText().toString();
                if (getActivity() instanceof SubscriptionPasswordDialogCallback) {
                    ((SubscriptionPasswordDialogCallback) getActivity()).updateEmail(email);
                }
                purchase();
            }
        });
        view.findViewById(R.id.buy_cancel).setOnClickListener(new CancelButtonListener(getActivity()));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            iabHelper.dispose();
        }
    }

    @Override
    public String getEmail() {
        return email;
    }

    /**
     * Starts the purchase of the first product. False when there is nothing to buy.
     */
    private boolean purchase() {
        final AbstractServerActivity activity = (AbstractServerActivity) getActivity();
        if (activity == null || provisional == null || provisional.getProducts().isEmpty()) {
            return false;
        }
        final String sku = provisional.getProducts().get(0).getProductId();
        final String payload = provisional.getCustomer() + "/" + provisional.getCatalog();
        activity.setSpinnerState(true);
        iabHelper = new IabHelper(activity.getApplicationContext(), getString(R.string.base64_encoded_public_key));
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    iabHelper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST,
                            new PurchaseFinishedListener(activity, iabHelper, sku, SubscriptionPasswordDialogFragment.this), payload);
                } else {
                    activity.setSpinnerState(false);
                }
            }
        });
        return true;
    }

    /**
     * The host of the dialog: it hears the subscriber's e-mail, and hands the purchase request and
     * its result on to the fragments it holds.
     */
    public static interface SubscriptionPasswordDialogCallback {
        public void updateEmail(String email);

        public boolean requestPurchase();

        public boolean requestPurchase(int requestCode, int resultCode, Intent data);
    }
}
