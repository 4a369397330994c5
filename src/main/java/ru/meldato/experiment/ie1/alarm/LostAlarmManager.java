/*
 * Schedules and cancels exact alarms that AlarmReceiver turns into notifications. Build and
 * explore alarms reuse fixed request codes, so a new one replaces the pending alarm of the same
 * type. Each warning gets a fresh request code from 1000 up. These codes are persisted in
 * SharedPreferences so that clearAll can still cancel them after a restart. The static entry
 * points go through the singleton, which createInstanceWithContext must set first. It is built
 * through LostAlarmManager_, whose schedule and clearAll run on the UI thread.
 */
package ru.meldato.experiment.ie1.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Vector;

import ru.meldato.experiment.R;
import ru.meldato.experiment.ie1.IEGameActivity;

public class LostAlarmManager {
    private static final String TAG = "NotificationManager";

    /**
     * Request codes for the fixed alarm types. clearAll cancels codes from TYPE_START up to but
     * not including TYPE_END, that is 0 to 3.
     */
    private static final int TYPE_BUILD = 1;
    private static final int TYPE_EXPLORE = 2;
    private static final int TYPE_START = 0;
    private static final int TYPE_END = 4;

    /**
     * Warning keys start here, above the fixed type codes 0 to 3, so the two sets do not collide.
     */
    private static final int mMinKey = 1000;
    private static final String mTagKey = "mUnicTags";

    private IEGameActivity mParent = null;
    private Vector<Integer> mKeyList = null;
    private SharedPreferences mPref = null;

    static final String NOTIFICATION_CHANNEL_ID = "IslandExperiment";

    private static LostAlarmManager sInstance = null;


    /**
     * Every notification is posted with id 1, so each one replaces the previous notification from
     * this method. On Android O and later the channel is created on each call before posting,
     * because a notification without a channel is not shown there.
     */
    public static void sendCustomNotification(Notification notification, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,  context.getString(R.string.app_name), importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(1, notification);
    }

    public static LostAlarmManager Instance() {
        return sInstance;
    }

    public static void createInstanceWithContext(IEGameActivity ctxt) {
        if (sInstance == null) {
            sInstance = LostAlarmManager_.getInstance_(ctxt);
            sInstance.init(ctxt);
        }
    }

    /**
     * Loads the persisted warning keys, so keys from an earlier run are cancelled by clearAll and
     * not handed out again.
     */
    private void init(IEGameActivity ctxt) {
        mParent = ctxt;
        mKeyList = new Vector<>();

        mPref = mParent.getSharedPreferences("LostAlarmManager", Context.MODE_PRIVATE);
        loadKeyList();
    }

    public static void onScheduleBuild(String message, int ms, String name) {
        onNotify(TYPE_BUILD, message, ms, name);
    }

    public static void onScheduleExplore(String message, int ms, String name) {
        onNotify(TYPE_EXPLORE, message, ms, name);
    }

    public static void onScheduleWarning(String message, int ms, String name) {
        // ms is in seconds despite its name: 60 gives now plus 60000 ms.
        long when = System.currentTimeMillis() + ms * 1000L;
        sInstance.schedule(sInstance.createNewKey(), message, when, name);
    }

    private static void onNotify(int type, String message, long ms, String name) {
        // The same seconds-to-milliseconds step as for warnings. The request code is the type
        // itself, so a second build alarm replaces the first.
        long when = System.currentTimeMillis() + ms * 1000;
        sInstance.schedule(type, message, when, name);
    }

    public static void onClearAll() {
        sInstance.clearAll();
    }

    public void schedule(int type, String message, long when, String name) {
        Log.d(TAG, "notify: " + message + "\nTime:" + when);
        Intent alarmIntent = new Intent(mParent, AlarmReceiver.class);
        alarmIntent.putExtra("alarm_message", message);
        alarmIntent.putExtra("NotifName", name);

        // A reused request code with FLAG_UPDATE_CURRENT updates the extras of the matching
        // PendingIntent. Setting the alarm again moves its time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent,type, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mParent.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Below API 19 only the inexact set is used. From API 23, setExactAndAllowWhileIdle
            // lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            }
        }
    }

    public void clearAll() {
        clearBar();
        clearUnic();
        for (int i = 0; i < TYPE_END; i++) {
            clearNotif(i);
        }
    }

    private void clearBar() {
        NotificationManager notificationManager = (NotificationManager) mParent.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        try {
            notificationManager.cancelAll();
        } catch (Exception ignored) {
        }
    }

    private void clearNotif(int key) {
        Intent alarmIntent = new Intent(mParent, AlarmReceiver.class);
        // This intent carries no extras, but PendingIntent matching ignores extras, so it matches
        // the alarm scheduled with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, key, alarmIntent, 0);
        if (pendingIntent != null) {

            AlarmManager alarmManager = (AlarmManager) mParent.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
    }

    private void clearUnic() {
        for (int key : mKeyList) {
            clearNotif(key);
        }

        mKeyList.clear();
        saveKeyList();
    }

    /**
     * The new key is one past the largest stored key, or 1000 when the list is empty. With keys
     * 1000 and 1003 it returns 1004. The key is saved at once so it survives a restart.
     */
    private int createNewKey() {
        int max = mMinKey;
        for (int key : mKeyList) {
            if (key >= max) {
                max = key + 1;
            }
        }

        mKeyList.add(max);
        saveKeyList();

        return max;
    }

    /**
     * Stored as a comma-separated list such as "1000,1001". commit writes synchronously.
     */
    private void saveKeyList() {
        String str = "";
        int nCount = mKeyList.size();
        for (int i = 0; i < nCount; i++) {
            if (i != 0) {
                str += ",";
            }
            str += mKeyList.elementAt(i).toString();
        }
        mPref.edit().putString(mTagKey, str).commit();
    }

    private void loadKeyList() {
        mKeyList.clear();
        // An empty stored string splits into one empty element, which the isEmpty check skips. A
        // non-numeric element would throw NumberFormatException out of init.
        for (String key : mPref.getString(mTagKey, "").split(",")) {
            if (!key.isEmpty()) {
                mKeyList.add(Integer.valueOf(key));
            }
        }
    }
}
