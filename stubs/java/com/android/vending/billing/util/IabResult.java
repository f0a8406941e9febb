/*
 * Stand-in for the in-app billing helper's result type (com.android.vending.billing.util), written
 * from the calls in com.velrotor.reader.billing: a response code of IabHelper's
 * BILLING_RESPONSE_RESULT_* and a message.
 */
package com.android.vending.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
