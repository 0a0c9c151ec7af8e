package com.sytalin.mypoi;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import org.robolectric.Shadows;

/**
 * Does the device's part for billing: registers the Play Store stand-in as the answer to IabHelper's bind.
 */
public class PlayStore {

    public static PlayStoreStandIn register(Application app) {
        PlayStoreStandIn store = new PlayStoreStandIn();
        // The action and package must match IabHelper's bind intent exactly, or the bind finds no
        // service and setup fails as billing unavailable.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }
}
