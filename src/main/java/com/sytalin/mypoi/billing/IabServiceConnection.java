package com.sytalin.mypoi.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connection to the Play Store billing service: hands the service (null when the binder is not one) to
 * its IabHelper.
 */
public class IabServiceConnection implements ServiceConnection {
    private final IabHelper mHelper;

    IabServiceConnection(IabHelper helper) {
        mHelper = helper;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // QueryListener checks mService, so results that arrive after a disconnect are dropped.
        mHelper.mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mHelper.onServiceConnected(IInAppBillingService.Stub.asInterface(service));
    }
}
