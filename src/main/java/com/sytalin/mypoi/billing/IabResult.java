package com.sytalin.mypoi.billing;

/**
 * Outcome of a billing operation: a Play Store response code (0 is success, IabHelper's own codes are
 * negative) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only 0 is success, so a user cancel (1) also counts as a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Shows only the message; the response code is left out.
        return "IabResult: " + mMessage;
    }
}
