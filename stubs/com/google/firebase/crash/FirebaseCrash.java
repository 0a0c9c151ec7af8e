/** Stand-in for Firebase Crash Reporting: a report is only logged, nothing is sent. */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("MyPoi", "FirebaseCrash report", throwable);
    }
}
