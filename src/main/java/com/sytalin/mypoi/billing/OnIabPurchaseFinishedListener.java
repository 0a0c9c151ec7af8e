package com.sytalin.mypoi.billing;

/**
 * Listener for the end of a product purchase operation
 */
public interface OnIabPurchaseFinishedListener {
    /**
     * Callers read info only when result succeeds, as PurchaseFinishedListener does.
     */
    void onIabPurchaseFinished(IabResult result, Purchase info);
}
