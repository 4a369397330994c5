/*
 * Stand-in for the AdColony ad SDK (an ad service that can't be had here). A configured zone has
 * a video to show; its listeners are called on the main thread as the SDK does.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony {

    static final List<String> sZones = new ArrayList<String>();
    static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();
    static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    static boolean sPaused;

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        // Only records zones; availability listeners never fire here, unlike AdColony.
        sZones.addAll(Arrays.asList(zoneIds));
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.add(listener);
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume(Activity activity) {
        sPaused = false;
    }
}
