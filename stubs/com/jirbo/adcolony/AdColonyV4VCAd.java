/*
 * Stand-in for the AdColony ad SDK's rewarded video (an ad service that can't be had here). A
 * zone that was configured plays through and rewards; any other zone has no fill.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd extends AdColonyAd {

    private final String mZoneId;
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        // No dialog here, unlike AdColony, which shows the reward result after the video.
        return this;
    }

    public int getAvailableViews() {
        return AdColony.sZones.contains(mZoneId) ? 1 : 0;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mNoFill = getAvailableViews() == 0;
                mShown = !mNoFill;
                if (mShown) {
                    mListener.onAdColonyAdStarted(AdColonyV4VCAd.this);
                    for (AdColonyV4VCListener listener : AdColony.sV4VCListeners) {
                        listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, "reward", 1));
                    }
                }
                mListener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
            }
        });
    }
}
