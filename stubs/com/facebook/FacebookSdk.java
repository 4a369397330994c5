/*
 * Stand-in for the Facebook SDK (SDK entry; a sign-in service that can't be had here).
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    /**
     * Only logs; Facebook sets up the SDK.
     */
    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "initialized for " + context.getPackageName());
    }
}
