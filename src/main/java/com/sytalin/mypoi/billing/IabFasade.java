/*
 * Wraps an IabHelper so the app can set up billing, load the product inventory and check
 * ownership. The constructor starts setup asynchronously; when setup succeeds it registers the
 * shared purchases-updated receiver and starts an async inventory query whose QueryListener later
 * stores the inventory here through setInventory. After that, callers read ownership through
 * checkIfOwn, which checks SKUs recorded locally with addSku and then the inventory, loaded on
 * first use. destroy disposes the helper and nulls it, and the pending callbacks test for that
 * null.
 */
package com.sytalin.mypoi.billing;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.data.model.Product;
import com.sytalin.mypoi.exceptions.ServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabFasade {

    public static final int MAX_ATTEMPTS_TO_QUERY_INVENTORY = 5;

    private static IabBroadcastReceiver mBroadcastReceiver;

    Inventory inventory;
    private IabHelper mHelper;
    private Set<String> skuSet = new HashSet<>();

    private QueryListener queryListener;
    private Activity context;

    /**
     * With no items passed, the varargs array is empty rather than null, so setup still runs an
     * inventory query, with an empty SKU list.
     */
    public IabFasade(Activity context, final Product... items) {
        this.context = context;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("MyPoi", "Problem setting up In-app Billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;
                registerBroadcastReceiver(context);
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (items != null) {
                    Log.d("MyPoi", "Setup successful. Querying inventory.");
                    try {
                        List<String> productIds = new ArrayList<>(items.length);
                        for (Product product : items) {
                            productIds.add(product.getSku());
                        }
                        // The listener is kept in a field and handed this facade, so its result
                        // lands in inventory via setInventory.
                        queryListener = new QueryListener(IabFasade.this);
                        mHelper.queryInventoryAsync(true, productIds, null, queryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * Builds one Product per SkuDetails, in the collection's iteration order, parsing the price
     * text as a double; the array length equals the number of details.
     */
    public Product[] getProducts(Inventory inventory) {
        Collection<SkuDetails> allDetails = inventory.getAllDetails();
        Product[] products = new Product[allDetails.size()];
        int i = 0;
        for (SkuDetails details : allDetails) {
            products[i] = new Product(details.getTitle(), details.getDescription(), details.getSku(), Double.parseDouble(details.getPrice()));
            i++;
        }
        return products;
    }

    /**
     * Static and synchronized, so one receiver exists per process: only the first call with a
     * non-null context registers it. If registration throws, the receiver field stays set, so
     * later calls do not retry.
     */
    protected synchronized static void registerBroadcastReceiver(Activity context) {
        if (mBroadcastReceiver == null && context != null) {
            mBroadcastReceiver = new IabBroadcastReceiver(new BroadcastListener(context));
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            try {
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulling mHelper is what the setup callback and QueryListener check to detect disposal; a
     * second call does nothing.
     */
    public synchronized void destroy() {
        if (mHelper != null) {
            mHelper.safeDispose();
            mHelper = null;
            if (mBroadcastReceiver != null && context != null) {
                context.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        }
    }

    /**
     * SKUs added after a purchase count as owned even before the inventory reflects them; a failed
     * inventory load yields false.
     */
    public boolean checkIfOwn(String sku) {
        boolean result = false;
        try {
            result = skuSet.contains(sku) || getInventory().hasPurchase(sku);
        } catch (ServerException e) {
        }
        return result;
    }

    public void complain(String message) {
        Log.e("MyPoi", message);
        PoiApplication.showMessage("Error: " + message);
    }

    /**
     * Lazily loads the inventory on first use, blocking through updateInventory's retries; later
     * calls return the cached one until it is replaced.
     */
    public Inventory getInventory() {
        if (inventory == null) {
            updateInventory();
        }
        return inventory;
    }

    /**
     * Tries a synchronous query up to 5 times, sleeping 500 ms between failures (at most 4 sleeps,
     * about 2 s). If all fail, the last IabException is logged and wrapped; it is never null here
     * because the loop only ends after 5 failures.
     */
    public Inventory updateInventory() throws ServerException {
        IabException exception = null;
        for (int i = 0; i < MAX_ATTEMPTS_TO_QUERY_INVENTORY; i++) {
            try {
                inventory = mHelper.queryInventory();
                return inventory;
            } catch (IabException e) {
                exception = e;
                if (i < MAX_ATTEMPTS_TO_QUERY_INVENTORY - 1) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
        Log.e("MyPoi", exception.getMessage(), exception);
        throw new ServerException(exception);
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public void addSku(String sku) {
        skuSet.add(sku);
    }

}
