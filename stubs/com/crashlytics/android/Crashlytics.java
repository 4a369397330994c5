/*
 * Stand-in for the Crashlytics SDK (a crash-reporting service that can't be had here). Started
 * by Fabric, it marks an uncaught crash in a file and, on the next start, tells its listener that
 * the previous run crashed. Logged exceptions go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsListener;

import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.IOException;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";
    private CrashlyticsListener mListener;

    public static class Builder {
        private CrashlyticsListener mListener;

        public Builder listener(CrashlyticsListener listener) {
            mListener = listener;
            return this;
        }

        public Crashlytics build() {
            Crashlytics crashlytics = new Crashlytics();
            crashlytics.mListener = mListener;
            return crashlytics;
        }
    }

    @Override
    protected Void doInBackground() {
        final File marker = new File(context.getFilesDir(), ".crashlytics_crashed");
        if (marker.delete() && mListener != null) {
            mListener.crashlyticsDidDetectCrashDuringPreviousExecution();
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    marker.createNewFile();
                } catch (IOException ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        return null;
    }

    /**
     * Crashlytics records this as a non-fatal report; this stub only writes it to the log.
     */
    public static void logException(Throwable e) {
        Log.w(TAG, "logException", e);
    }

    public static void setUserIdentifier(String id) {
        Log.d(TAG, "user " + id);
    }
}
