/*
 * Stand-in for the Crashlytics SDK's listener (a crash-reporting service that can't be had here).
 */
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
