/*
 * Receives callbacks from the billing broadcast receiver, keeping the activity it was given; the
 * callback itself does nothing.
 */
package com.sytalin.mypoi.billing;

import android.app.Activity;

public class BroadcastListener implements IabBroadcastReceiver.IabBroadcastListener {

    Activity context;

    public BroadcastListener(Activity context) {
        this.context = context;
    }

    @Override
    public void receivedBroadcast() {
    }

}
