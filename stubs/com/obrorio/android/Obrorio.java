/*
 * Stand-in for the offer SDK's facade (the SDK entry: events, listeners and the session; the SDK's servers can't be had here).
 */
package com.obrorio.android;

import android.content.Context;
import android.util.Log;

public class Obrorio {

    public interface RewardsListener {
        void onRewardAvailable();

        void onReward(String rewardName, int amount);
    }

    public interface EventListener {
        boolean shouldOpen(ObrorioEvent event);

        void onClosed(ObrorioEvent event);

        void onUnavailable(ObrorioEvent event);

        void openFlow(ObrorioEvent event, String flow);
    }

    static EventListener sEventListener;
    static RewardsListener sRewardsListener;
    private static String sAppKey;
    private static String sSid;
    private static boolean sResumed;

    public static void initApp(Context context, String appKey, String sid) {
        sAppKey = appKey;
        sSid = sid;
        Log.d("Obrorio", "initApp " + appKey + " sid " + sid);
    }

    public static void setSid(String sid) {
        sSid = sid;
        Log.d("Obrorio", "setSid " + sid);
    }

    public static void setRewardsListener(RewardsListener listener) {
        sRewardsListener = listener;
    }

    public static void setEventListener(EventListener listener) {
        sEventListener = listener;
    }

    public static void onResume(Context context) {
        sResumed = true;
    }

    public static void onPause() {
        sResumed = false;
    }

    /** The event of that name; the SDK's server reports its offers through setStatus. */
    public static ObrorioEvent createEvent(String name) {
        return new ObrorioEvent(name);
    }
}
