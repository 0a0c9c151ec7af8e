/*
 * Holds the app's fixed product catalogue and static helpers that answer billing questions for the
 * UI, all reaching billing through the facade on the maps activity. isAdsFree and isOwn decide
 * ownership from the app-wide flag, a cached ads-free flag and the facade's checkIfOwn; getPrice
 * formats the store price; purchase asks for confirmation before starting the purchase flow.
 * startPremiumActivity either opens an activity or, when the user owns neither the given product
 * nor FULL, sends them to buy FULL.
 */
package com.sytalin.mypoi.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Product;
import com.sytalin.mypoi.data.model.ProductWithTranslation;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.service.HelpDialogCreator;
import com.sytalin.mypoi.ui.map.MapsActivity;

import java.util.Collection;

public class ProductUtils {

    /**
     * Cached once any owned SKU is found or a purchase completes; once true, isAdsFree returns
     * true without querying billing.
     */
    private static boolean adsFree = false;

    /**
     * Each constant pairs string resource ids with the store SKU; QueryListener queries details
     * for every constant's SKU.
     */
    public enum Products {
        FULL(new ProductWithTranslation(R.string.full_package, R.string.full_package_description, "poi_premium")),
        EXPORT(new ProductWithTranslation(R.string.export_title, R.string.export_subtitle, "poi_export")),
        SYNC(new ProductWithTranslation(R.string.google_sync, R.string.google_sync_subtitle, "poi_sync")),
        ALL_CONTENT(new ProductWithTranslation(R.string.all_content, R.string.all_content_description, "all_content")),
        NA_LIGHTHOUSES(new ProductWithTranslation(R.string.na_lighthouses, R.string.na_lighthouses_descr, "na_lighthouses"));

        private Product product;

        Products(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    public static boolean isAdsFree() {
//        true to hide ads (paid feature), false to show ads
        if (!adsFree && !PoiApplication.isOwn()) {
            try {
                // Any failure here, such as a missing activity or an inventory that cannot be
                // loaded, falls to the catch and counts as ads-free.
                IabFasade mIabFasade = PoiApplication.getMapsActivity().getMiabFasade();
                Inventory inventory = mIabFasade.getInventory();
                Collection<SkuDetails> allDetails = inventory.getAllDetails();
                for (SkuDetails details : allDetails) {
                    // The first owned SKU among the inventory's details sets the cache and stops
                    // the scan; no owned SKU returns false without caching.
                    if (mIabFasade.checkIfOwn(details.getSku())) {
                        adsFree = true;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return true; //return true in case of exception
            }
        } else {
            return true;
        }
    }


    /**
     * True when the app-wide flag is set or either SKU is owned; the checks short-circuit, so
     * parentProduct is only read when the first two are false. Any exception gives false.
     */
    public static boolean isOwn(Product product, Product parentProduct) {
        boolean result = false;
        try {
            IabFasade mIabFasade = PoiApplication.getMapsActivity().getMiabFasade();
            if (PoiApplication.isOwn() || mIabFasade.checkIfOwn(product.getSku()) || mIabFasade.checkIfOwn(parentProduct.getSku())) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getPrice(Product product) {
        try {
            Inventory inventory = PoiApplication.getMapsActivity().getMiabFasade().getInventory();
            SkuDetails skuDetails = null;
            if (inventory != null) {
                skuDetails = inventory.getSkuDetails(product.getSku());
            }
            if (skuDetails != null) {
                // The price text and currency code are joined with a space and passed into the
                // priceString resource; a missing SKU or inventory gives an empty string instead.
                return PoiApplication.getResourceString(R.string.priceString, skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
            } else {
                if (inventory != null) {
                    // Logs only when the inventory loaded but lacks this SKU, not when the
                    // inventory itself is absent.
                    Log.e("MyPoi", "Cannot find product with SKU: " + product.getSku());
                }
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static void purchase(final Product product) {
        final IabFasade mIabFasade = PoiApplication.getMapsActivity().getMiabFasade();
        MapsActivity mapsActivity = PoiApplication.getMapsActivity();
        Resources resources = mapsActivity.getResources();
        // The purchase flow starts only when the user confirms the dialog; its result returns to
        // the maps activity under the purchase request code's ordinal and is handled by a new
        // PurchaseFinishedListener.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            try {
                PurchaseFinishedListener mPurchaseFinishedListener = new PurchaseFinishedListener();
                mIabFasade.getmHelper().launchPurchaseFlow(PoiApplication.getMapsActivity(), product.getSku(),
                        MapsActivity.RequestCodes.purchase.ordinal(), mPurchaseFinishedListener, "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another billing operation in progress surfaces as a BaseException thrown from
                // the click handler.
                throw new BaseException("Cannot purchase package: " + product.getName(), e);
            }
        };
        HelpDialogCreator.showDialog(mapsActivity, resources.getString(R.string.attention), resources.getString(R.string.purchase_required,
                product.getName()), resources.getString(R.string.ok), resources.getString(R.string.cancel), listener);

    }

    public static void startPremiumActivity(Class activityClass, int requestCode, Product premiumProduct) {
        // The purchase offered is always FULL, not premiumProduct, even though owning either
        // product unlocks the activity.
        if (!ProductUtils.isOwn(premiumProduct, ProductUtils.Products.FULL.getProduct())) {
            ProductUtils.purchase(ProductUtils.Products.FULL.getProduct());
        } else {
            Intent intent = new Intent(PoiApplication.getMapsActivity(), activityClass);
            PoiApplication.getMapsActivity().startActivityForResult(intent, requestCode);
        }
    }

    public static void setAdsFree(boolean adsFree) {
        ProductUtils.adsFree = adsFree;
    }
}
