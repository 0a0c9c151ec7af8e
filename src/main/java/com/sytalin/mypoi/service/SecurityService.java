package com.sytalin.mypoi.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class SecurityService {

    /**
     * Brings the security provider up to date before the first HTTPS call; a failure is only
     * logged, the app goes on with the provider it has.
     */
    public static void installServiceProviderIfNeeded(Context context) {
        try {
            // Runs synchronously: it returns once the provider is up to date, or it throws.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Repairable errors are only logged; the user is offered no dialog to fix them.
            Log.e("MyPoi", "Cannot update the security provider", e);
        }
    }
}
