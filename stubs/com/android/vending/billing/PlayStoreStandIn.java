/**
 * Stand-in for the Play Store's billing service behind IInAppBillingService: it lists the app's products
 * (a fixed table of SKU, title, description and price), answers unpaid (owns nothing, gives no buy intent,
 * so every purchase fails) and owns only what a test marks bought with markBought.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    /** Nothing can be paid here. */
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** sku, title, description, price (USD). */
    private static final String[][] PRODUCTS = {
            {"poi_premium", "Full version", "All premium features, no ads.", "4.99"},
            {"poi_export", "Export", "Share collections as KMZ files", "1.99"},
            {"poi_sync", "Google Drive backup", "Back up and restore your points.", "1.99"},
            {"all_content", "All content", "Every POI file on the server.", "9.99"},
            {"na_lighthouses", "North American lighthouses", "Lighthouses of North America.", "0.99"}};

    private final Set<String> owned = new CopyOnWriteArraySet<>();

    /** A test's own call: from now on the sku is owned. */
    public void markBought(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String[] product : PRODUCTS) {
                if (skus != null && skus.contains(product[0])) {
                    details.add(new JSONObject().put("productId", product[0]).put("type", type)
                            .put("price", product[3]).put("price_currency_code", "USD")
                            .put("title", product[1]).put("description", product[2]).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Always fails here. Google Play gives a buy intent for a product that is not yet owned.
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(owned);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : skus) {
            data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
            // The signature is empty here. Google Play signs each purchase.
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
