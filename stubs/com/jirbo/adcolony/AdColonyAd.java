/*
 * Stand-in for the AdColony ad SDK's ad (an ad service that can't be had here): the outcome of
 * one attempt to show a video.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    boolean mShown;
    boolean mNoFill;

    public boolean notShown() {
        return !mShown;
    }

    public boolean noFill() {
        return mNoFill;
    }

    public boolean skipped() {
        // Fixed here; AdColony reports real skips.
        return false;
    }

    public boolean canceled() {
        return false;
    }
}
