/*
 * Stand-in for the Adjust attribution SDK's listener (a service that can't be had here).
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
