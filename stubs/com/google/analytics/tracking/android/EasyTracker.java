/*
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service that can't be had here):
 * one tracker that also counts activity starts and stops.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker sInstance;
    private int mActiveActivities;

    private EasyTracker(String trackingId) {
        super(trackingId);
    }

    /**
     * Ignores context; EasyTracker reads its settings from resources.
     */
    public static EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker("easy_tracker");
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        mActiveActivities++;
        set("&cd", activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        mActiveActivities--;
    }
}
