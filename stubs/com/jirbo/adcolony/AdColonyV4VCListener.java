/*
 * Stand-in for the AdColony ad SDK's listener (an ad service that can't be had here).
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
