/*
 * Stand-in for the Facebook SDK (notifications: a push carrying fb_push_card is Facebook's own and is posted as a notification; any other push is refused; a sign-in service that can't be had here).
 */
package com.facebook.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {

    private static final String CARD_KEY = "fb_push_card";

    /**
     * Only reports whether the launching intent carries a card, unlike the real library, which
     * opens the card for the user; this stub shows nothing.
     */
    public static boolean presentCardFromNotification(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.hasExtra(CARD_KEY);
    }

    public static boolean presentNotification(Context context, Bundle data, Intent intent) {
        String card = data.getString(CARD_KEY);
        if (card == null) {
            throw new IllegalArgumentException("Not a Facebook notification");
        }
        try {
            JSONObject alert = new JSONObject(card);
            intent.putExtra(CARD_KEY, card);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(alert.optString("title"))
                    .setContentText(alert.optString("body"))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(CARD_KEY.hashCode(), notification);
            return true;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed Facebook notification", e);
        }
    }
}
