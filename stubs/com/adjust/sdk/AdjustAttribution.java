/*
 * Stand-in for the Adjust attribution SDK's attribution (a service that can't be had here).
 */
package com.adjust.sdk;

public class AdjustAttribution {

    public String trackerToken;
    public String trackerName;
    public String campaign;

    @Override
    public String toString() {
        return "tt:" + trackerToken + " tn:" + trackerName + " cp:" + campaign;
    }
}
