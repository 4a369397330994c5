/*
 * Counts app launches in private preferences and, once enough launches and time have passed, shows
 * a prompt whose Yes button opens the store page for this package and turns the prompt off for
 * good. A caller first creates the single instance with a context and may call setup to replace
 * the static thresholds and texts. After that it calls sendAppLaunched on each launch, which posts
 * a message whose handler runs tryShowDlg. The static sIsRuning flag marks an open prompt, so
 * checks made in the meantime do nothing.
 */
package ru.meldato.experiment.ie1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppUpdater
{
	/**
	 * Minimum gap in days between one shown prompt and the next; tryShowDlg converts it to
	 * milliseconds.
	 */
	private static final double DAYS_BEFORE_REMINDING = 1;
	
	/**
	 * Days after the first recorded launch before the first prompt. The default -1 puts the
	 * threshold one day before the first launch, so only the launch count gates the first prompt.
	 */
	private static double DAYS_UNTIL_PROMPT = -1;
	private static int LAUNCHES_UNTIL_PROMPT = 3;
	
	private static String sMessage = "message";
	private static String sTitle = "Title";
	private static String sYes = "Y";
	private static String sNo = "N";
	private static String sLater = "L";
	private static String TAG = "AppUpdater";
	
	private Context mParent = null;
	private Handler mHandler = null;
	private static boolean sIsRuning = false;
	
	private volatile static AppUpdater __this = null;
	
	private AppUpdater(Context context)
	{
		mParent = context;
		// A Handler built without a looper binds to the thread that runs this constructor, so each
		// message runs tryShowDlg on that thread.
		mHandler = new Handler()
		{
            @Override
            public void handleMessage(Message msg) 
            {
                super.handleMessage(msg);
                
                tryShowDlg();
            }
        };
	}
	
	/**
	 * Only the first call creates the instance; later calls, even with another context, change
	 * nothing.
	 */
	public static void createInstanceWithContext( Context context )
	{
        if (__this == null) {
        	__this = new AppUpdater(context);
        }
	}
	
	public static void setup(double daysUntilPrompt, int launchesUntilPrompt, String message, String title, String yes, String no, String later)
	{
		DAYS_UNTIL_PROMPT = daysUntilPrompt;
		LAUNCHES_UNTIL_PROMPT = launchesUntilPrompt;
		sMessage = message;
		sTitle = title;
		sYes = yes;
		sNo = no;
		sLater = later;
	}
	
	/**
	 * Requires createInstanceWithContext to have run first, because the stored instance is
	 * dereferenced here.
	 */
	public static void sendAppLaunched()
	{
		__this.mHandler.sendEmptyMessage(0);
	}
	
	private static final String APP_PNAME = "ru.meldato.experiment";

	public void tryShowDlg()
	{
		final SharedPreferences prefs = mParent.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);
		// Returning here also skips the launch count, so launches while a prompt is open, or after
		// Yes was tapped, are not counted.
		if ( sIsRuning || prefs.getBoolean("dontshowagain", false)  ) { return ; }

		SharedPreferences.Editor editor = prefs.edit();

		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		long show_count = prefs.getLong("show_count", 0);

		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// With the defaults, launches 1 and 2 only raise the count. On launch 3, show_count is 0
		// and the -1 day threshold has already passed, so the prompt shows, show_count becomes 1
		// and the date resets to now. Later launches prompt again once 86,400,000 ms have passed
		// since that reset.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			if ( show_count == 0 )
			{
				if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
				{
					showUpdateDialog(mParent, editor);
					editor.putLong("show_count", show_count+1);
					// date_firstlaunch is reused to hold the time of the last prompt, and the
					// reminder check measures from it.
					editor.putLong("date_firstlaunch", System.currentTimeMillis());
				}
			}
			else
			{
				if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_BEFORE_REMINDING * 24 * 60 * 60 * 1000))
				{
					showUpdateDialog(mParent, editor);
					editor.putLong("show_count", show_count+1);
					editor.putLong("date_firstlaunch", System.currentTimeMillis());
				}
			}
		}

		editor.commit();
	}

	/**
	 * The Yes handler keeps this editor and commits dontshowagain through it when tapped. That
	 * happens after tryShowDlg has already committed its counts, because show() returns without
	 * waiting.
	 */
	public static void showUpdateDialog(final Context mContext, final SharedPreferences.Editor editor)
	{
		sIsRuning = true;

		Log.d(TAG, "showUpdateDialog");

		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(sTitle);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText(sMessage);
		tv.setWidth(400);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		Button b1 = new Button(mContext);
		b1.setText(sYes);
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Opens the store page for APP_PNAME through a market URI, then stores
				// dontshowagain so tryShowDlg returns early from then on.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
				sIsRuning = false;
			}
		});
		ll.addView(b1);
		Button b2 = new Button(mContext);
		b2.setText(sLater);
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				sIsRuning = false;
			}
		});
		ll.addView(b2);

		// back or a touch outside closes the prompt like Later
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				sIsRuning = false;
			}
		});
		dialog.setContentView(ll);
		dialog.show();
	}
}
