package com.sytalin.mypoi.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item (an INAPP_PURCHASE_DATA JSON). The signature is not checked: the app carries no real
 * public key.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String json, String signature) throws JSONException {
        // Only productId is read. A missing productId throws JSONException.
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
