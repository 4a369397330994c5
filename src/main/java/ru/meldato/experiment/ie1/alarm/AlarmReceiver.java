/*
 * Turns a fired alarm into a notification and a short toast. The alarm intent's extras carry the
 * message text and a notification name. The name is copied into an intent that opens the launch
 * activity with action local_notification. That intent is wrapped in a PendingIntent and used as
 * the notification's tap action. The built notification is posted through
 * LostAlarmManager.sendCustomNotification.
 */
package ru.meldato.experiment.ie1.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.meldato.experiment.R;

public class AlarmReceiver extends BroadcastReceiver {
    static final String TAG = "lost.AlarmReceiver";

    public AlarmReceiver() {
        super();
    }

    /**
     * The launch activity is looked up by name at run time. If it is missing, the exception is
     * recorded and null is returned.
     */
    protected Class<?> launchActivityClass() {
        Class<?> result = null;
        try {
            result = Class.forName("ru.meldato.experiment.LaunchActivity");
        } catch (ClassNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String name = "";
            // Without extras, name and mes stay empty strings. A bundle lacking a key gives null
            // instead.
            if (bundle != null)
                name = bundle.getString("NotifName");

            String mes = "";
            if (bundle != null)
                mes = bundle.getString("alarm_message");

            Intent notificationIntent = new Intent(context, launchActivityClass());
            notificationIntent.setAction("local_notification");
            notificationIntent.putExtra("NotifName", name);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent. Its NotifName extra is replaced by the latest alarm's value.
            int identifier = 0;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getActivity(context, identifier, notificationIntent, flags);

            int icon = R.drawable.ic_stat_onesignal_default;

            Resources r = context.getResources();
            CharSequence contentTitle = r.getString(R.string.app_name);
            CharSequence contentText = mes;
            long when = System.currentTimeMillis();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    LostAlarmManager.NOTIFICATION_CHANNEL_ID)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setContentText(contentText)
                    .setContentTitle(contentTitle);

            LostAlarmManager.sendCustomNotification(builder.build(), context);

            Toast toast = Toast.makeText(context, contentTitle + "\n" + contentText, Toast.LENGTH_SHORT);
            toast.show();
            Log.d(TAG, name + "\n" + contentText + "\n" + notificationIntent.getExtras());
            if (notificationIntent.getExtras() != null)
                Log.d(TAG, notificationIntent.getExtras().toString());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
