/*
 * Binds the Play Store billing service, checks that v3 "inapp" billing is supported, and then
 * reads owned items and product details or runs a purchase. startSetup starts the bind, and
 * IabServiceConnection later calls onServiceConnected, which keeps the binder in mService and
 * tells the setup listener. The other calls need mService to be non-null: queryInventory throws
 * IllegalStateException without it, and launchPurchaseFlow reports billing as unavailable.
 * queryInventoryAsync and launchPurchaseFlow share the mAsyncOperation flag through flagStartAsync
 * and flagEndAsync. A purchase is started by launchPurchaseFlow and finished by
 * handleActivityResult, which the activity must forward its result to. safeDispose unbinds and
 * drops the listeners.
 */
package com.sytalin.mypoi.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's In-app Billing v3 client for one-time products ("inapp") against the Play Store's
 * IInAppBillingService. Only one asynchronous operation (inventory query or purchase) runs at a time.
 * Purchase signatures are not verified: the app carries no real public key.
 */
public class IabHelper {

    /**
     * Play Store response codes are zero or positive, while the helper's own codes start at -1001,
     * so the two sets do not collide inside an IabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;

    /**
     * Passed as the API version on every service call; setup only succeeds when isBillingSupported
     * accepts this version for "inapp".
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** The bound Play Store service; null until setup connects and after safeDispose. */
    volatile IInAppBillingService mService;

    private final Context mContext;
    /**
     * Posts the results of asynchronous queries to the main thread, so listeners run where they
     * can touch the UI.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IabServiceConnection mServiceConn;
    private OnIabSetupFinishedListener mSetupListener;
    /**
     * Name of the running asynchronous operation, or null when none runs; it is only read and
     * written inside the synchronized flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation;
    /**
     * Request code of the running purchase; handleActivityResult ignores any result whose code
     * differs from it.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper holds no reference to the activity that
        // made it.
        mContext = context.getApplicationContext();
    }

    /** Binds the Play Store billing service; the listener hears once it is connected and checked. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Stored before binding because the answer comes later, through onServiceConnected.
        mSetupListener = listener;
        mServiceConn = new IabServiceConnection(this);
        // The explicit package makes the intent resolve only to the Play Store, and Android
        // requires an explicit intent for bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means nothing was bound, so the connection is dropped and the listener
        // hears at once with response 3.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Called by IabServiceConnection with the bound service (null when none answered the bind). */
    void onServiceConnected(IInAppBillingService service) {
        // Stored even when null, so later calls see the service as not connected.
        mService = service;
        IabResult result;
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        } else {
            try {
                // Any response other than 0 is passed on unchanged as the result code, so a return
                // of 3 gives a failure result with code 3.
                int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
                        : "In-app billing v3 not supported (response: " + response + ")");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
            }
        }
        // Null after safeDispose, so a connection that arrives late reports to nobody.
        if (mSetupListener != null) {
            mSetupListener.onIabSetupFinished(result);
        }
    }

    public void safeDispose() {
        // A second call finds the connection already null and skips unbindService, which throws
        // IllegalArgumentException for a connection that is not registered.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mSetupListener = null;
        mPurchaseListener = null;
    }

    public Inventory queryInventory() throws IabException {
        // Reads the owned items only; mSkuMap stays empty.
        return queryInventory(false, null, null);
    }

    /**
     * Reads the owned items and, when querySkuDetails, the details of those and of moreItemSkus.
     * The app sells no subscriptions, so moreSubsSkus is not asked for.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Read into a local once, so a safeDispose that nulls the volatile field during the query
        // does not cause a NullPointerException mid-loop.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        String packageName = mContext.getPackageName();
        Inventory inventory = new Inventory();
        try {
            String continuationToken = null;
            // Reads owned items page by page: the first call sends a null token, and each reply
            // may carry a token for the next page. For example, null leads to a reply with "t1",
            // and "t1" leads to a reply without a token, which ends the loop.
            do {
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
                // A non-zero code on any page throws an IabException carrying that code, which
                // discards the items read from earlier pages.
                checkResponse(owned, "Error refreshing inventory (querying owned items).");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The signature list is read in parallel with the data list by index; a reply
                // without a data list adds nothing.
                for (int i = 0; data != null && i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures == null ? null : signatures.get(i));
                    // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails) {
                // Owned SKUs come first, then those extra SKUs not already present. For example,
                // owned [a] and extra [a, b] give [a, b].
                ArrayList<String> skus = new ArrayList<>(inventory.mPurchaseMap.keySet());
                if (moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // With no SKUs to ask about, getSkuDetails is not called and mSkuMap stays empty.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    checkResponse(details, "Error refreshing inventory (querying prices of items).");
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    // A missing list is an error, but an empty one just adds nothing.
                    if (list == null) {
                        throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned no DETAILS_LIST.");
                    }
                    for (String json : list) {
                        SkuDetails skuDetails = new SkuDetails(json);
                        inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        } catch (RemoteException e) {
            // RemoteException maps to -1001; a JSONException from parsing a Purchase or a
            // SkuDetails maps to -1002.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /** Runs queryInventory on a worker thread and answers on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts, so a second call made while one is running fails at
        // once and its listener is never called.
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            // Starts as success and is replaced by the exception's result; on failure the
            // inventory passed on is null.
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            mMainHandler.post(() -> {
                // The flag is cleared on the main thread before the listener runs, so the listener
                // can start another operation, such as a purchase, from its callback.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, finalInventory);
            });
        }, "IabHelper").start();
    }

    /**
     * Asks the Play Store for a buy intent for sku and starts it for requestCode; handleActivityResult
     * ends the flow. When no buy intent is given the flow ends at once with a failure.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String payload) throws IabAsyncInProgressException {
        // The flag set here is cleared on every failure path below, or by handleActivityResult
        // once the intent has started.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        IInAppBillingService service = mService;
        try {
            if (service == null) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
            } else {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
                // Bundle.getInt gives 0 for a missing key, so a reply without a code reads as
                // success; that is why the buy intent is also checked.
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                    // Stored before the intent starts, because the activity result can only come
                    // after it.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // The flag stays set here; handleActivityResult clears it when the result
                    // comes back.
                    return;
                }
                // A code of 0 without a BUY_INTENT becomes -1002, so a failure never carries the
                // success code; a non-zero code such as 1 is kept as it is.
                failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Unable to buy item " + sku + " (response: " + response + ")");
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A SendIntentException from startIntentSenderForResult is also reported as -1001.
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent for " + sku + ": " + e);
        }
        // Cleared before the listener runs, so the listener can retry at once.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Ends a purchase flow with the Play Store's answer.
     *
     * @return false when the result is not the running purchase's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Also false when no purchase is running: before any purchase, after one has finished, or
        // after safeDispose.
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // Cleared first, so a second delivery of the same result returns false.
        mPurchaseListener = null;
        flagEndAsync();
        // With no data the result is -1002; a data intent without a RESPONSE_CODE extra counts as
        // success.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Checked before the response code, so a cancel is always reported as code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else if (response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                Log.e("MyPoi", "Bad purchase data: " + purchaseData, e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else {
            // As in launchPurchaseFlow, success without purchase data is reported as -1002 instead
            // of 0.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item (response: " + response + ")"), null);
        }
        // True means the result belonged to this helper, even when the purchase failed.
        return true;
    }

    private static void checkResponse(Bundle bundle, String message) throws IabException {
        // A bundle without RESPONSE_CODE reads as 0 and passes.
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message + " (response: " + response + ")");
        }
    }

    /**
     * synchronized makes the check and the set one atomic step for callers on different threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        // Clearing the flag when nothing is running has no effect.
        mAsyncOperation = null;
    }
}
