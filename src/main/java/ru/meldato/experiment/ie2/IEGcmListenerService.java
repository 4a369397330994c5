/*
 * Turns incoming GCM push messages into status-bar notifications that open the launch activity. A
 * message with a "message" or "notification_id" field gets the app name as its title. A message
 * with neither is first offered to the Facebook NotificationsManager, and only if that throws is
 * it shown from its "body" and "title" fields. The finished notification is handed to
 * LostAlarmManager.sendCustomNotification, and any failure is reported to Crashlytics.
 */
package ru.meldato.experiment.ie2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.gcm.GcmListenerService;

import ru.meldato.experiment.ie2.alarm.LostAlarmManager;

public class IEGcmListenerService extends GcmListenerService
{
    /**
     * Resolves the launch activity by name through reflection; it returns null when the class is
     * not found.
     */
    protected Class launchActivityClass()
    {
        Class res = null;
        try
        {
            res = Class.forName("ru.meldato.experiment.LaunchActivity");
        }
        catch (ClassNotFoundException e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        try
        {
            String message = data.getString("message");
            String notiffId = data.getString("notification_id");

            final Context context = getApplicationContext();
            final Intent notificationIntent = new Intent(context, launchActivityClass());
            String title;
            // A message with neither field is treated as a Facebook push.
            if(message == null && notiffId == null)
            {
                try
                {
                    NotificationsManager.presentNotification(this, data, notificationIntent);
                    return;
                }
                catch (Exception e1)
                {
                    message = data.getString("body");
                    // A message with no "body" either is dropped without a notification.
                    if(message == null)return;
                    title = data.getString("title");
                    if(title == null)
                    {
                        title = getResources().getString(R.string.app_name);
                    }
                    // The whole push bundle travels with the intent under the "push" extra.
                    notificationIntent.setAction(Intent.ACTION_VIEW).putExtra("push", data);
                }
            }
            else
            {
                title = getResources().getString(R.string.app_name);
            }
            // Read back as the NotifName extra in IEGameActivity.processCurrentIntent.
            if(notiffId!=null)notificationIntent.putExtra("NotifName", notiffId);
            // Request code 0 combined with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, whose extras are replaced by the latest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "IslandExperiment")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.icon_statusbar)
                    .setContentText(message)
                    .setContentTitle(title);
            LostAlarmManager.sendCustomNotification(builder.build(), context);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

}
