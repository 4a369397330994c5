/*
 * Stand-in for AdWords conversion tracking (an ad service that can't be had here): it logs the
 * conversions and keeps the referrer of a deep link.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AdWordsConversionReporter {

    /**
     * Only logs; AdWords would send the conversion ping.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
        Log.d("AdWords", "conversion " + conversionId + "/" + label + " " + value);
    }

    public static boolean registerReferrer(Context context, Uri uri) {
        if (uri == null || uri.getQueryParameter("referrer") == null) {
            return false;
        }
        context.getSharedPreferences("AdWordsConversion", Context.MODE_PRIVATE).edit()
                .putString("referrer", uri.getQueryParameter("referrer")).apply();
        return true;
    }
}
