/*
 * Stand-in for the AdColony ad SDK's reward (an ad service that can't be had here).
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final boolean mSuccess;
    private final String mName;
    private final int mAmount;

    AdColonyV4VCReward(boolean success, String name, int amount) {
        mSuccess = success;
        mName = name;
        mAmount = amount;
    }

    public boolean success() {
        return mSuccess;
    }
}
