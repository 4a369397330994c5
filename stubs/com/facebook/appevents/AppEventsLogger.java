/*
 * Stand-in for the Facebook SDK (app events: each event goes to the log under the tag AppEventsLogger; a sign-in service that can't be had here).
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Facebook reports an app launch; this stub only logs.
     */
    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp");
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        Log.d(TAG, "push registration id " + registrationId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.d(TAG, "purchase " + amount + " " + currency);
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        Log.d(TAG, "push opened " + action + " " + payload);
    }
}
