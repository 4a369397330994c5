/*
 * Stand-in for Google Analytics v3 (an analytics service that can't be had here): a tracker keeps
 * its fields and logs every hit it sends.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        // Only logs the hit, unlike Google Analytics, which queues it to be sent.
        Log.d("GAv3", "hit " + hit);
    }
}
