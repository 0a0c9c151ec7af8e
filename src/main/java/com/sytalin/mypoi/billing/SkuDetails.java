/*
 * Parses one product's JSON once at construction into fixed strings. Every field is read with
 * optString, so a missing key gives an empty string instead of an exception; only JSON that is not
 * a valid object throws.
 */
package com.sytalin.mypoi.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the Play Store lists it (an entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // IabHelper.queryInventory keys its map by this value, so two entries without a productId
        // share one key and the later one wins.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // Kept as the text the Play Store sent; it is never parsed into a number.
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
