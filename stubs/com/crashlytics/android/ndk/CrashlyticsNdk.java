/*
 * Stand-in for the Crashlytics NDK kit (a crash-reporting service that can't be had here). The
 * native stand-in never crashes, so there is no native crash data.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit<Void> {

    @Override
    protected Void doInBackground() {
        return null;
    }

    protected Object getCrashEventData() {
        return null;
    }
}
