/*
 * Handles the end of a purchase flow. A null result is only logged and a failed one shown in a
 * dialog; on success it fetches the purchased SKU's file data, removes ads, sets the ads-free
 * flag, refreshes the facade's inventory, records the SKU locally, shows a dialog offering the
 * download window and reloads the map's saved content.
 */
package com.sytalin.mypoi.billing;

import android.content.DialogInterface;
import android.util.Log;

import com.sytalin.mypoi.AdsUtil;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.exceptions.ServerException;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.HelpDialogCreator;
import com.sytalin.mypoi.service.rest.RestClient;
import com.sytalin.mypoi.utils.drawer.MyPoiDrawer;

/**
 * Listener for a product purchase operation
 */
public class PurchaseFinishedListener implements OnIabPurchaseFinishedListener {

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result == null ) {
            Log.e("MyPoi", "IabResult is null!");
        } else if (result.isFailure()) {
            Dialogs.showMessageDialog(PoiApplication.getMapsActivity(), "Error purchasing: " + result);
        } else {
            String sku = info.getSku();
            try {
                RestClient.getInstance().getFileData(sku);
            } catch (ServerException e) {
                // the purchase is still recorded below
                Log.e("MyPoi", e.getMessage(), e);
                PoiApplication.showMessage(R.string.cannot_connect);
            }
            // These steps run even when the file data request failed.
            AdsUtil.getInstance().destroyAdView();
            ProductUtils.setAdsFree(true);
            IabFasade mIabFasade = PoiApplication.getMapsActivity().getMiabFasade();
            mIabFasade.updateInventory();
            // Recording the SKU lets checkIfOwn report it as owned regardless of what the
            // refreshed inventory contains.
            mIabFasade.addSku(sku);
            showPurchasedDialog(sku);
            PoiApplication.getMapsActivity().reloadSavedContent(null);
        }
    }

    private void showPurchasedDialog(String sku) {
        // Confirming the dialog opens the download screen; the other button only closes it.
        DialogInterface.OnClickListener listener = (dialog, which) -> MyPoiDrawer.startDownloadActivity();
        HelpDialogCreator.showDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.attention),
                PoiApplication.getResourceString(R.string.product_purchased, sku),
                PoiApplication.getResourceString(R.string.download_window), PoiApplication.getResourceString(R.string.ok), listener);
    }
}
