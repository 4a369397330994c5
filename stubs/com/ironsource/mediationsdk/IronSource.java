/*
 * Stand-in for the IronSource ad SDK (an ad service that can't be had here). Once initialised,
 * its video and offerwall count as loaded; a shown video plays through and rewards its
 * placement, calling the listeners on the main thread as the SDK does.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Every listener call is posted to the main looper and all state is static; nothing is loaded, so
 * availability here only reflects whether init ran, unlike the real SDK.
 */
public class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, OFFERWALL }

    private static RewardedVideoListener sVideoListener;
    private static OfferwallListener sOfferwallListener;
    private static boolean sInitialized;
    private static String sUserId;
    private static IronSourceSegment sSegment;
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        sOfferwallListener = listener;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setDynamicUserId(String userId) {
        sUserId = userId;
    }

    public static void setSegment(IronSourceSegment segment) {
        sSegment = segment;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        sInitialized = true;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                sVideoListener.onRewardedVideoAvailabilityChanged(true);
                sOfferwallListener.onOfferwallAvailable(true);
            }
        });
    }

    /**
     * Empty here, while the real SDK needs these lifecycle calls from the activity.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isRewardedVideoAvailable() {
        return sInitialized;
    }

    /**
     * Always false here, whereas the real SDK reports the capping set up for the placement.
     */
    public static boolean isRewardedVideoPlacementCapped(String placement) {
        return false;
    }

    public static boolean isOfferwallAvailable() {
        return sInitialized;
    }

    public static void showRewardedVideo(final String placement) {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized) {
                    sVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                    return;
                }
                sVideoListener.onRewardedVideoAdOpened();
                sVideoListener.onRewardedVideoAdStarted();
                sVideoListener.onRewardedVideoAdEnded();
                sVideoListener.onRewardedVideoAdRewarded(new Placement(placement, "reward", 1));
                sVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void showOfferwall(String placement) {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized) {
                    sOfferwallListener.onOfferwallShowFailed(new IronSourceError(509, "No offers to show"));
                    return;
                }
                sOfferwallListener.onOfferwallOpened();
                sOfferwallListener.onOfferwallClosed();
            }
        });
    }
}
