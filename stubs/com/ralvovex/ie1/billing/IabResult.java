/*
 * Stand-in for the Play billing helper (a result; Google Play billing can't be had here).
 */
package com.ralvovex.ie1.billing;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Shows the raw code, where the helper adds its text description.
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
