/*
 * Stand-in for Google Analytics v3 (an analytics service that can't be had here): one tracker per
 * tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
