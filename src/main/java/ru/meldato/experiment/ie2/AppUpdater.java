/*
 * Shows a dialog whose Yes button opens the app's market page, once enough launches and days have
 * passed. sendAppLaunched posts an empty message to a Handler, whose handleMessage runs
 * tryShowDlg; that method updates the launch and show counters in the AppUpdater preferences and
 * may show the dialog. createInstanceWithContext must run before sendAppLaunched, and setup must
 * run before the launches it should govern. The static sIsRuning flag stops counting, and stops a
 * second dialog from opening, while one is on screen.
 */
package ru.meldato.experiment.ie2;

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

public class AppUpdater
{
    private static final String APP_PNAME = "ru.meldato.experiment";

    /**
     * True while a dialog is on screen; Yes, Later and cancel each clear it.
     */
    private static boolean sIsRuning = false;
    /**
     * Values are fractional days. The default of -1 for DAYS_UNTIL_PROMPT makes the first date
     * test pass at once, so only the launch count gates the first showing.
     */
    private static double   DAYS_BEFORE_REMINDING = 1.0;
    private static double   DAYS_UNTIL_PROMPT = -1.0;
    private static int      LAUNCHES_UNTIL_PROMPT = 3;

    private static String   sMessage = "message";
    private static String   sTitle = "Title";
    private static String   sYes = "Y";
    private static String   sNo = "N";
    private static String   sLater = "L";

    private static String TAG = "AppUpdater";

    private volatile static AppUpdater sInstance = null;

//-----------------------------------------------------------------------
    private Context mParent = null;

    private Handler mHandler = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs it, so tryShowDlg
     * always runs on that thread.
     */
    private AppUpdater(Context context)
    {
        mParent = context;

        //Here we are creating something around UI thread w/looper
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

    public static void createInstanceWithContext(Context context)
    {
        if (sInstance == null)
            sInstance = new AppUpdater(context);
    }

    /**
     * Changes take effect from the next tryShowDlg; they are process-wide statics and are not
     * persisted.
     */
    public static void setup(double daysUntilPrompt, int launchesUntilPrompt,
                             String message, String title,
                             String yesButtonTitle, String noButtonTitle, String laterButtonTitle)
    {
        DAYS_UNTIL_PROMPT = daysUntilPrompt;
        LAUNCHES_UNTIL_PROMPT = launchesUntilPrompt;
        sMessage = message;
        sTitle = title;
        sYes = yesButtonTitle;
        sNo = noButtonTitle;
        sLater = laterButtonTitle;
    }

    /**
     * Only queues a message; the counting and any dialog happen later in tryShowDlg.
     * createInstanceWithContext must have run first.
     */
    public static void sendAppLaunched()
    {
        sInstance.mHandler.sendEmptyMessage(0);
    }

    public void tryShowDlg()
    {
        SharedPreferences prefs = mParent.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);

        // While a dialog is open, or after Yes was pressed, launches are not counted at all.
        if (!sIsRuning                             &&
            !prefs.getBoolean("dontshowagain", false))
        {
            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            //Get show count (how many times the message box has been shown
            long show_count = prefs.getLong("show_count", 0);

            // Get date of first launch (first start).
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // 0 means never recorded. Each showing later overwrites this key with the current
            // time, so for reminders it holds the time of the last showing.
            if (date_firstLaunch == 0)
            {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait for enough launches before prompting
            if (launch_count >= LAUNCHES_UNTIL_PROMPT)
            {
                // The first showing waits DAYS_UNTIL_PROMPT from the first launch; later ones wait
                // DAYS_BEFORE_REMINDING from the last showing. For example, 1.0 means 86,400,000
                // ms.
                if (show_count == 0)
                {
                    //This is the first popup show-up check the date of the first app
                    //if the delay first time (DAYS_UNTIL_PROMPT) has been passed since
                    // then the message should be show for the first time otherwise not.
                    if (System.currentTimeMillis() >= date_firstLaunch +
                            (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
                    {
                        showUpdateDialog(mParent, editor);
                        editor.putLong("show_count", ++show_count);
                        editor.putLong("date_firstlaunch", System.currentTimeMillis() );
                    }
                }
                else
                if (System.currentTimeMillis() >= date_firstLaunch +
                            (DAYS_BEFORE_REMINDING * 24 * 60 * 60 * 1000))
                {
                    showUpdateDialog( mParent, editor);
                    editor.putLong("show_count", ++show_count);
                    editor.putLong("date_firstlaunch", System.currentTimeMillis() );
                }
            }
            // Counters are saved even when no dialog appears; the Yes handler later commits this
            // same editor again with dontshowagain added.
            editor.commit();
        }
    }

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
        tv.setWidth( 400 );
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(sYes);

        b1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Yes opens the market page for APP_PNAME and sets dontshowagain, which ends all
                // further counting and prompts.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + APP_PNAME)));
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
                sIsRuning = false;
            }
        });

        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(sLater);

        b2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Later only closes the dialog; the counters written before the dialog was
                    // shown still delay the next reminder.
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
