/*
 * Receives the async inventory result the facade started during setup. If the helper was disposed
 * or its service is gone it stops at once; on failure it complains. On success it synchronously
 * re-queries details for every catalogue SKU, stores that inventory in the facade and rebuilds the
 * drawer, falling back to the async result if the re-query fails; either way it then initialises
 * the ad view.
 */
package com.sytalin.mypoi.billing;

import android.util.Log;

import com.sytalin.mypoi.AdsUtil;
import com.sytalin.mypoi.PoiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for the end of an inventory query
 */
public class QueryListener implements IabHelper.QueryInventoryFinishedListener {

    private IabFasade miabFasade;

    public QueryListener(IabFasade miabFasade) {
        this.miabFasade = miabFasade;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // Have we been disposed of in the meantime? If so, quit.
        Log.d("MyPoi", "Query inventory finished.");
        IabHelper mHelper = miabFasade.getmHelper();
        if (mHelper == null || mHelper.mService == null) return;

        if (result.isFailure()) {
            miabFasade.complain("Failed to query inventory: " + result);
            Log.e("MyPoi", result.toString());
            return;
        } else {
            Log.d("MyPoi", "Query inventory was successful.");

            List<String> productIds = new ArrayList<>();
            try {
                for (ProductUtils.Products products : ProductUtils.Products.values()) {
                    productIds.add(products.getProduct().getSku());
                }
                // The async query covered only the SKUs given to the facade; this query covers
                // every Products constant so prices and details exist for the whole catalogue.
                Inventory newInventory = mHelper.queryInventory(true, productIds, null);
                miabFasade.setInventory(newInventory);
                PoiApplication.getMapsActivity().rebuildDrawer();
            } catch (IabException e) {
                Log.e("MyPoi", e.getMessage());
                // Keeps the less complete async inventory so ownership checks still have data; the
                // drawer is not rebuilt on this path.
                miabFasade.setInventory(inventory);
            }
            AdsUtil.getInstance().initAdView(PoiApplication.getMapsActivity());
        }
    }
}
