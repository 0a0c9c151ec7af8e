/**
 * Stand-in for the Play Store's In-app Billing v3 AIDL interface (IInAppBillingService), written as plain
 * Java with the calls IabHelper makes; Stub works in-process only (no IPC proxy).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** The service behind a bound binder; null when the binder is not one (or null). */
        public static IInAppBillingService asInterface(IBinder obj) {
            // A binder from another process gives null here. The AIDL Stub returns a proxy for it.
            return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
