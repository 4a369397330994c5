/*
 * Stand-in for the Nanigans analytics SDK (a service that can't be had here): it logs the
 * events it is given.
 */
package com.nanigans.android.sdk;

import android.content.Context;
import android.util.Log;

public class NanigansEventManager {

    private static final NanigansEventManager sInstance = new NanigansEventManager();
    private String mUserId;
    private String mAppId;

    public static NanigansEventManager getInstance() {
        return sInstance;
    }

    public void onApplicationCreate(Context context, String facebookAppId, int nanigansAppId) {
        mAppId = facebookAppId + "/" + nanigansAppId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void trackAppLaunch() {
        Log.d("Nanigans", "app launch " + mAppId + " user " + mUserId);
    }
}
