/*
 * Uncaught-exception hook bound to an activity: it follows the throwable's cause chain to the
 * innermost cause, puts that cause's localized message into the error_message string and logs it
 * with the full throwable.
 */
package com.sytalin.mypoi.exceptions;

import android.app.Activity;
import android.util.Log;

import com.sytalin.mypoi.R;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;

    public ExceptionHandler(Activity act) {
        this.activity = act;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        Throwable cause = ex;
        // Stops at the first throwable whose getCause is null, so for A caused by B the message
        // comes from B.
        do {
            Throwable tmp = cause.getCause();
            if (tmp == null)
                break;
            cause = tmp;
        } while (true);
        String msg = cause.getLocalizedMessage();
        String message = activity.getResources().getString(R.string.error_message, msg);
        Log.e("MyPoi", message, ex);
    }
}
