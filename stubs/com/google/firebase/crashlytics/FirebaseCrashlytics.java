/*
 * Stand-in for Firebase Crashlytics (a crash-reporting service that can't be had here): records
 * go to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable e) {
        // Only logged, unlike Crashlytics, which uploads it as a non-fatal report.
        Log.w("FirebaseCrashlytics", "recordException", e);
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", message);
    }
}
