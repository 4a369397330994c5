/*
 * Stand-in for the IronSource ad SDK's user segment (an ad service that can't be had here).
 */
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment {

    private boolean mIsPaying;
    private int mLevel;
    private final Map<String, String> mCustom = new HashMap<String, String>();

    public void setIsPaying(boolean isPaying) {
        mIsPaying = isPaying;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setCustom(String key, String value) {
        mCustom.put(key, value);
    }
}
