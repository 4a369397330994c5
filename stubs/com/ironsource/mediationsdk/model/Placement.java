/*
 * Stand-in for the IronSource ad SDK's placement (an ad service that can't be had here).
 */
package com.ironsource.mediationsdk.model;

public class Placement {

    private final String mName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String name, String rewardName, int rewardAmount) {
        mName = name;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getPlacementName() {
        return mName;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }

    @Override
    public String toString() {
        return "placement name: " + mName + ", reward name: " + mRewardName + ", reward amount: " + mRewardAmount;
    }
}
