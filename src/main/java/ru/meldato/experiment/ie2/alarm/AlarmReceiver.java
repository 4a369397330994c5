/*
 * Handles the broadcast that LostAlarmManager.schedule arms. It reads the message and name extras
 * and builds a notification titled with the app name that opens the launch activity with action
 * "local_notification" and the same name. It posts the notification through
 * LostAlarmManager.sendCustomNotification and shows a short toast. Any exception, such as missing
 * extras, is sent to Crashlytics and printed rather than thrown.
 */
package ru.meldato.experiment.ie2.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import ru.meldato.experiment.ie2.R;

public class AlarmReceiver extends BroadcastReceiver
{
	static final String TAG = "lost.AlarmReceiver"; 
	
	@Override
	public void onReceive( Context context, Intent intent ) 
	{
		try
		{
	    	Bundle bundle = intent.getExtras();    	
		    String notifName  = bundle.getString("NotifName");
			String msg = bundle.getString("alarm_message");
			
			Intent notificationIntent = new Intent(context, launchActivityClass());
			notificationIntent.setAction( "local_notification" );
			notificationIntent.putExtra( "NotifName",  notifName );
	
			// Request code 0 with FLAG_UPDATE_CURRENT means every alarm reuses one PendingIntent
			// and overwrites its NotifName extra, so a tap opens with the latest name.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			String title = context.getResources().getString(R.string.app_name);
			NotificationCompat.Builder builder = new NotificationCompat.Builder( context , LostAlarmManager.NOTIFICATION_CHANNEL_ID );
        	builder.setWhen( System.currentTimeMillis() )
        	.setContentIntent( contentIntent )
        	.setSmallIcon( R.drawable.icon_statusbar )
        	.setContentText( msg )
        	.setContentTitle( title );
        	        	
        	LostAlarmManager.sendCustomNotification( builder.build() , context );
		  	  
		    Toast.makeText(context, title+"\n"+msg, Toast.LENGTH_SHORT).show();
		    
		    Log.d( TAG , notifName+"\n"+msg+"\n"+notificationIntent.getExtras() );
		    if( notificationIntent.getExtras() != null )
		    	Log.d( TAG , ""+ notificationIntent.getExtras().toString() );
		} catch( Exception e ) { 
			Crashlytics.logException( e );
			e.printStackTrace(); 
		}
	};	
	

	/**
	 * The class is resolved by name at run time; this returns null if the class is missing, after
	 * reporting that to Crashlytics. It is protected so a subclass can return a different class.
	 */
	protected Class<?> launchActivityClass() {
        Class<?> res = null;

        try {
			res = Class.forName("ru.meldato.experiment.LaunchActivity");
		} catch(ClassNotFoundException e) {
			Crashlytics.logException( e );
			e.printStackTrace();
		}

        return res;
	};
};
