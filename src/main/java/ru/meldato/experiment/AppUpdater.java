/*
 * Shows a prompt inviting the user to open the app's store page, gated by launch counts and
 * elapsed time kept in the "AppUpdater" preferences. Callers create the instance once with a
 * context and may call setup to replace the default thresholds and texts. They then call
 * sendAppLaunched on each launch, which posts a message to a Handler that runs tryShowDlg on the
 * thread that built the instance. Choosing Yes opens the store and sets a flag that stops all
 * later prompts.
 */
package ru.meldato.experiment;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppUpdater {

    private static final String APP_PNAME = "ru.meldato.experiment";
    /**
     * Set while a dialog is open so another launch message cannot stack a second dialog; each way
     * of closing the dialog clears it.
     */
    private static boolean sIsRuning = false;
    private static double DAYS_BEFORE_REMINDING = 1;
    /**
     * A negative delay makes the time check pass from the first launch, so by default only the
     * launch count gates the first prompt.
     */
    private static double DAYS_UNTIL_PROMPT = -1;
    private static int LAUNCHES_UNTIL_PROMPT = 3;
    private static String sMessage = "message";
    private static String sTitle = "Title";
    private static String sYes = "Y";
    private static String sNo = "N";
    private static String sLater = "L";
    private static String TAG = "AppUpdater";

    private static volatile AppUpdater instance = null;
    private Context mParent = null;
    private Handler mHandler = null;
    
    private AppUpdater(Context context) {
	mParent = context;
	mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		super.handleMessage(msg);
		tryShowDlg();
	    }
	};
    }

    /**
     * Later calls keep the first context and handler.
     */
    public static void createInstanceWithContext(Context context) {
	if (instance == null) {
	    instance = new AppUpdater(context);
	}
    }

    public static void setup(double daysUntilPrompt, int launchesUntilPrompt,
	    String message, String title, String yes, String no, String later) {
	DAYS_UNTIL_PROMPT = daysUntilPrompt;
	LAUNCHES_UNTIL_PROMPT = launchesUntilPrompt;
	sMessage = message;
	sTitle = title;
	sYes = yes;
	sNo = no;
	sLater = later;
    }

    /**
     * Requires createInstanceWithContext to have run first, since the static instance is null
     * until then.
     */
    public static void sendAppLaunched() {
	instance.mHandler.sendEmptyMessage(0);
    }

    public void tryShowDlg() {
	SharedPreferences prefs = mParent.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);
	// While a dialog is open, or after dontshowagain is set, launches are not counted at all.
	if (!sIsRuning && !prefs.getBoolean("dontshowagain", false)) {
	    SharedPreferences.Editor editor = prefs.edit();

	    // Increment launch counter
	    long launch_count = prefs.getLong("launch_count", 0) + 1;
	    editor.putLong("launch_count", launch_count);

	    // Get show counter
	    long show_count = prefs.getLong("show_count", 0);

	    // Get date of first launch
	    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	    // Zero means no launch has been recorded, so the first counted launch stores the current
	    // time.
	    if (date_firstLaunch == 0) {
		date_firstLaunch = System.currentTimeMillis();
		editor.putLong("date_firstlaunch", date_firstLaunch);
	    }

	    // Wait at least n days before opening
	    // Auto prompt
	    if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
		// Example with the defaults: launches 1 and 2 only count, and launch 3 shows the first
		// prompt; after that, any launch at least one day after the last prompt shows it again.
		if (show_count == 0) {
		    if (System.currentTimeMillis() >= date_firstLaunch
			    + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
			showUpdateDialog(mParent, editor);
			editor.putLong("show_count", show_count + 1);
			// The first-launch key is reused as the time of the last prompt, and the reminder
			// branch measures from it.
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
		    }
		} else {
		    if (System.currentTimeMillis() >= date_firstLaunch
			    + (DAYS_BEFORE_REMINDING * 24 * 60 * 60 * 1000)) {
			showUpdateDialog(mParent, editor);
			editor.putLong("show_count", show_count + 1);
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
		    }
		}
	    }

	    // Counters are committed here even when no dialog opened; the dialog holds this same
	    // editor and commits again if Yes is chosen.
	    editor.commit();
	}
    }

    public static void showUpdateDialog(final Context mContext,
	    final SharedPreferences.Editor editor) {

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

	b1.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
			.parse("market://details?id=" + APP_PNAME)));
		// Committing through the shared editor also writes any counter changes made by the launch
		// that opened this dialog.
		editor.putBoolean("dontshowagain", true);
		editor.commit();
		dialog.dismiss();

		sIsRuning = false;
	    }
	});
	ll.addView(b1);

	Button b2 = new Button(mContext);
	b2.setText(sLater);
	b2.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Later leaves the counters as they are, so the reminder interval decides when the prompt
		// appears next.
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
