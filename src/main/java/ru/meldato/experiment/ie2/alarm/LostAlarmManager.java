/*
 * Schedules local notifications with AlarmManager and cancels them. createInstanceWithContext
 * creates one instance and stores it in __this. The static onSchedule*, onNotify and onClearAll
 * entry points delegate to that instance and throw a NullPointerException if it was never created.
 * Build and explore alarms reuse a fixed request code per type, so a new one replaces the pending
 * one. Warnings get a fresh key from 1000 upward, which is persisted in SharedPreferences so
 * clearAll can still cancel them after a restart.
 */
package ru.meldato.experiment.ie2.alarm;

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

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import android.app.Activity;
import ru.meldato.experiment.ie2.R;

@EBean
public class LostAlarmManager
{
	static LostAlarmManager __this = null;
	Activity mParent = null;
    public static final String NOTIFICATION_CHANNEL_ID = "IslandExperiment";

	static final String TAG = "NotificationManager";
	static final int mMinKey = 1000;
	static final String mTagKey = "mUnicTags";
	
	static public void sendCustomNotification( final Notification notification , final Context context )
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // Api 26+ are required to use notification channel
        {
            final NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT );

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel( channel );
        }
        // The fixed id 0x1 means each posted notification replaces the previous one in the status
        // bar.
        notificationManager.notify( 0x1 , notification );
    }

	static public LostAlarmManager Instance(){ return __this; };
	static public void createInstanceWithContext( Activity context ){ 
		// Later calls keep the first instance and ignore the new activity.
		if( __this == null ) {
			__this = LostAlarmManager_.getInstance_( context );
			__this.init( context );
		}
	};
	
	void init( Activity parent ) {	
		mParent = parent;
		mKeyList = new Vector<Integer>();
		// mKeyList and mPref must both exist before loadKeyList runs.
		mPref = mParent.getSharedPreferences( "LostAlarmManager", Context.MODE_PRIVATE );
		loadKeyList();
	};
	
	static int _en_id = 0;
	/**
	 * Post-increment makes TYPE_START and TYPE_BUILD both 0, TYPE_EXPLORE 1, TYPE_WARN 2 and
	 * TYPE_END 3, so the loop in clearAll cancels request codes 0, 1 and 2.
	 */
	static final int TYPE_START = _en_id, 
		TYPE_BUILD = _en_id++ ,
		TYPE_EXPLORE = _en_id++ ,
		TYPE_WARN = _en_id++ , 
		TYPE_END = _en_id++
		;

	
	static public void onScheduleBuild ( String msg, int iTime_s, String sName ) { onNotify( TYPE_BUILD  , msg, iTime_s, sName ); };
	static public void onScheduleExplore ( String msg, int iTime_s, String sName ) { onNotify( TYPE_EXPLORE  , msg,  iTime_s, sName ); };
	static public void onScheduleWarning ( String msg, int iTime_s, String sName ) { 
		// 1000L forces long arithmetic, e.g. 90 s gives now + 90000 ms; the key is taken and saved
		// on the calling thread before schedule is posted to the UI thread.
		long when = System.currentTimeMillis() + iTime_s * 1000L; //milliseconds
		__this.schedule(__this.createNewKey(), msg, when, sName);
	};
	
	static public void onNotify(final int iType, final String msg, final long iTime_s, final String sName)
	{
		long when = System.currentTimeMillis() + 1000L * iTime_s; //milliseconds
		__this.schedule( iType, msg, when, sName);
	};
	

	static public void onClearAll()
	{
		__this.clearAll();		
	};
	
	@UiThread
	public void schedule( int iType, String msg, long when, String sNotifName ){ 
			Log.d( TAG , "notify: "+ msg + "\nTime:"+when); 
			Intent intent = new Intent(mParent, AlarmReceiver.class);
			intent.putExtra( "alarm_message", msg );
			intent.putExtra( "NotifName", sNotifName );
			// iType is the request code; with FLAG_UPDATE_CURRENT an equal PendingIntent is reused
			// with the new extras, and AlarmManager.set replaces any alarm already set for it.
			PendingIntent sender = PendingIntent.getBroadcast( mParent, iType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
			// Get the AlarmManager service
			AlarmManager am = (AlarmManager)mParent.getSystemService(Context.ALARM_SERVICE);
			am.set( AlarmManager.RTC_WAKEUP,  when , sender );
	};
	
	@UiThread
	public void clearAll()
	{
		clearBar();
		clearUnic();
		for( int i=TYPE_START; i<TYPE_END; ++i )
			clearNotif( i );
	};

	public void clearBar()
	{
		NotificationManager notificationManager = (NotificationManager) mParent.getSystemService( Context.NOTIFICATION_SERVICE );
		try
		{
			notificationManager.cancelAll();
		} catch( Exception e ) {
		  //no-op
		}
	}
	
	void clearNotif( int type )
	{
		AlarmManager am = (AlarmManager)mParent.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mParent, AlarmReceiver.class);

		// Extras are not part of PendingIntent matching, so an intent naming only the receiver,
		// with the same request code, finds the alarm that schedule set.
		PendingIntent notif = PendingIntent.getBroadcast( mParent, type, intent, 0);
		if( notif != null ) {
			am.cancel( notif );
			notif.cancel();
		}
	};
	
	Vector<Integer> mKeyList = null;
	SharedPreferences mPref = null;
	
	void clearUnic(){
		int count = mKeyList.size();
		for( int i=0;  i<count; ++i )
			clearNotif( mKeyList.elementAt( i ) );
		// The list is emptied and the empty string saved only after every stored key has been
		// cancelled.
		mKeyList.clear();
		saveKeyList();
	};
	
	/**
	 * Returns one more than the largest stored key, and never less than mMinKey. For example, an
	 * empty list gives 1000, and {1000, 1003} gives 1004. The key is added to the list and saved.
	 */
	int createNewKey(){
		int count = mKeyList.size();
		int maxKey = mMinKey;
		
		for( int i=0; i<count; ++i )
		{
			int val = mKeyList.elementAt( i );
			// Order does not matter: {1003, 1000} still yields 1004, since the running maximum
			// only grows.
			if( val >= maxKey )
				maxKey = val + 1;
		}
		mKeyList.add( maxKey );
		saveKeyList();
		
		return maxKey;
	};
	
	void saveKeyList(){
		int count = mKeyList.size();
		String res = "";
		
		for( int i=0;  i<count; ++i )
			if( i == 0 ) 
				res += mKeyList.elementAt( i ).toString();
			else
				res += "," +  mKeyList.elementAt( i ).toString();
		
		// Keys are stored comma-joined, e.g. [1000, 1001] as "1000,1001"; commit writes
		// synchronously.
		mPref.edit().putString( mTagKey , res ).commit();
	};
	void loadKeyList(){
		mKeyList.clear();
		
		String sKeys = mPref.getString( mTagKey , "" );
		// An empty preference splits into one empty string, which the length check skips, giving
		// an empty list; a non-numeric entry makes Integer.valueOf throw.
		String[] aKeys = sKeys.split( "," );
		
		int count = aKeys.length;
		for( int i=0; i<count; ++i )
			if( aKeys[i].length() > 0 )
				mKeyList.add( Integer.valueOf( aKeys[i] ) );		
	};
}
