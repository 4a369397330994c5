/*
 * Stand-in for the Adjust attribution SDK (a service that can't be had here). It keeps the
 * config; a deep link carrying adjust_tracker reattributes the install, and the listener hears
 * of it on the main thread once Adjust's server would have answered, a moment later.
 */
package com.adjust.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Adjust {

    private static AdjustConfig sConfig;
    private static String sPushToken;
    private static final long SERVER_ANSWER_MS = 1000;

    public static void onCreate(AdjustConfig config) {
        sConfig = config;
    }

    /**
     * Adjust asks its server; this stub builds the attribution from the link's query instead.
     */
    public static void appWillOpenUrl(Uri url) {
        if (url == null || sConfig == null || url.getQueryParameter("adjust_tracker") == null) {
            return;
        }
        final AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = url.getQueryParameter("adjust_tracker");
        attribution.trackerName = attribution.trackerToken;
        attribution.campaign = url.getQueryParameter("adjust_campaign");
        final OnAttributionChangedListener listener = sConfig.listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAttributionChanged(attribution);
                }
            }, SERVER_ANSWER_MS);
        }
    }

    public static void onResume() {
        Log.d("Adjust", "session resumed");
    }

    public static void onPause() {
        Log.d("Adjust", "session paused");
    }

    public static void setPushToken(String token) {
        sPushToken = token;
    }
}
