/*
 * Saves the referrer extra of an incoming broadcast to private preferences, and later turns the
 * saved string into a map of the raw value and its utm_ parameters.
 */
package ru.meldato.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the install referrer that the store broadcasts (com.android.vending.INSTALL_REFERRER).
 */
public class TTReferralReceiver extends BroadcastReceiver {

    static final String sPrefFileName = "TTReferralReceiver";
    static final String sReferrerKey = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(sReferrerKey);
        if (referrer != null) {
            // commit writes synchronously, before onReceive returns; a broadcast without the extra
            // keeps the earlier value.
            prefs(context).edit().putString(sReferrerKey, referrer).commit();
        }
    }

    /**
     * The stored referrer as "rawIntent" plus each of its utm_* values; empty before any
     * referrer came.
     */
    public static Map<String, String> getAdSource(Context context) {
        Map<String, String> source = new HashMap<String, String>();
        String referrer = prefs(context).getString(sReferrerKey, null);
        if (referrer != null) {
            source.put("rawIntent", referrer);
            // The leading "?" makes the referrer parse as a query. For example, "utm_source=a&x=1"
            // yields utm_source=a beside rawIntent, and x is skipped.
            Uri parsed = Uri.parse("?" + referrer);
            for (String name : parsed.getQueryParameterNames()) {
                if (name.startsWith("utm_")) {
                    source.put(name, parsed.getQueryParameter(name));
                }
            }
        }
        return source;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
    }
}
