package com.sytalin.mypoi.service;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialogs {

    /**
     * A plain message with an OK button that only closes it.
     */
    public static AlertDialog showMessageDialog(Activity activity, String message) {
        // show() also returns the dialog, so callers can dismiss it.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
