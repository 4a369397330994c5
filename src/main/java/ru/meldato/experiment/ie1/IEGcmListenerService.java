/*
 * Receives push messages and turns them into status-bar notifications that open the launch
 * activity. A message that carries neither message nor notification_id is first offered to the
 * Facebook notifications library. If that throws, the body and title keys are used instead and the
 * whole payload is attached to the intent. Each built notification is handed to LostAlarmManager
 * for posting, and any exception is logged to Crashlytics rather than thrown.
 */
package ru.meldato.experiment.ie1;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.gcm.GcmListenerService;

import ru.meldato.experiment.R;
import ru.meldato.experiment.ie1.alarm.LostAlarmManager;

public class IEGcmListenerService extends GcmListenerService {

    /**
     * Resolves the activity class by name at run time and returns null after logging when the
     * class cannot be found.
     */
    protected Class<?> launchActivityClass() {
        Class<?> clss = null;
        try {
            clss = Class.forName("ru.meldato.experiment.LaunchActivity");
        } catch (ClassNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return clss;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {

        try {
            String msg = data.getString("message");
            String n_id = data.getString("notification_id");

            Context context = getApplicationContext();
            Class<?> clss = launchActivityClass();
            Intent notificationIntent = new Intent(context, clss);

            String contentTitle;
            // With neither key present, the payload goes to the Facebook library, and a successful
            // presentation ends the method.
            if ( msg == null && n_id == null ) {
                try {
                    NotificationsManager.presentNotification(this, data, notificationIntent);
                    return;
                } catch (Exception  e) {
                    // This is the fallback when the library cannot present the payload; without a
                    // body, nothing is shown.
                    msg = data.getString("body");
                    if ( msg == null ) {
                        return;
                    }
                    contentTitle = data.getString("title");
                    if ( contentTitle == null ) {
                        contentTitle = getResources().getString(R.string.app_name);
                    }

                    notificationIntent.setAction(Intent.ACTION_VIEW)
                            .putExtra("push", data);
                }

            } else {
                // On this branch msg is null when only notification_id was sent, which gives a
                // notification with no text.
                contentTitle = getResources().getString(R.string.app_name);
            }


            if ( n_id != null ) {
                notificationIntent.putExtra("NotifName", n_id);
            }
            // Request code 0 is used with FLAG_UPDATE_CURRENT. A new intent that matches an
            // earlier one in action and component, with extras not compared, reuses that
            // PendingIntent and replaces its extras, so an older notification opens with the
            // newest extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "IslandExperiment")
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.icon_statusbar)
                            .setContentText(msg)
                            .setContentTitle(contentTitle);

            LostAlarmManager.sendCustomNotification(builder.build(), context);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
