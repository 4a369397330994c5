/*
 * Stand-in for the AdX attribution SDK (a service that can't be had here). It keeps the launch
 * flag and the events it was given in its own preferences; a deep-link launch's AdX id is the
 * referral it attributes the install to.
 */
package com.AdX.tag;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdXConnect {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AdXConnect", Context.MODE_PRIVATE);
    }

    public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
        prefs(context).edit().putBoolean("update", update).apply();
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        Log.d("AdXConnect", "event " + event + " " + data + " " + currency);
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putString("events", prefs.getString("events", "") + event + ";");
        if ("DeepLinkLaunch".equals(event)) {
            editor.putString("referral", data);
        }
        editor.apply();
    }

    public static String getAdXReferral(Context context, int timeout) {
        return prefs(context).getString("referral", "");
    }
}
