/*
 * Stand-in for the AdColony ad SDK's listener (an ad service that can't be had here).
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
