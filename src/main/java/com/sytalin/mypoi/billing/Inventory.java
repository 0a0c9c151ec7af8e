package com.sytalin.mypoi.billing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SKU details and the owned items read by IabHelper.queryInventory, keyed by SKU.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps the order in which the items were read, and getAllDetails lists them in
     * that order.
     */
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Collection<SkuDetails> getAllDetails() {
        return mSkuMap.values();
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
