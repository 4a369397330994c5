/*
 * Hosts the Cocos2d-x game and keeps itself in the static __this, so that its static methods
 * (openUrl, closeApp, dialogs, clipboard) can reach the live activity. onCreate loads the native
 * library and sets __this before super.onCreate, and a second instance kills the whole process. A
 * ViewFlipper laid over the GL view holds the splash, which is shown again on every pause and
 * resume. Lifecycle calls are forwarded to the statistics, analytics and ad helpers. The GL view
 * resumes on a 500 ms timer that onPause cancels. Intents, both at start and through onNewIntent,
 * are flattened to JSON for logging and may report a notification name.
 */
package ru.meldato.experiment.ie2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONObject;

import ru.meldato.experiment.ie2.alarm.LostAlarmManager;
import ru.meldato.experiment.ie1.billing.InApp;

public class IEGameActivity extends Cocos2dxActivity
{
    public static IEGameActivity __this = null;
    /**
     * Returns an int rather than a boolean: 1 only when an activity exists and the crash flag is
     * set, otherwise 0.
     */
    public static int getWasCrashed(){
        return (__this != null && IEApplication.getWasCrashed(__this.getApplicationContext())) ? 1 : 0;
    }

    public static final String sLibraryName = "ie2";

    /**
     * Display scale, computed in onCreate as xdpi / 150; for example, xdpi 300 gives 2.0.
     */
    private static float mContentScale = 1.f;

    protected void onCreate( Bundle savedInstanceState )
    {
        Log.d("IEGameActivity", "______________________");
        Log.d("IEGameActivity", "onCreate ");
        Log.d("IEGameActivity", "______________________");
        // A second activity instance ends the process rather than running two game instances over
        // one native library.
        if (__this != null) {
            Log.d("lost experiment", "IEGameActivity::onCreate launch second instance ");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        context = getApplicationContext();
        // Moves the native crash flag into the general one and clears it. For example,
        // ndkCrashed=true becomes wasCrashed=true and ndkCrashed=false, so getWasCrashed also
        // reports native crashes.
        if(IEApplication.getNdkWasCrashed(context)){
            IEApplication.setWasCrashed(true, context);
            IEApplication.setNdkWasCrashed(false, context);
        }

        Log.d("IEGameActivity", String.format("LOAD NATIVE LIBRARY %s", sLibraryName));
        // The library must be loaded before nativeSetScale and super.onCreate;
        // onLoadNativeLibraries is empty, so this is the only load.
        System.loadLibrary(sLibraryName);
        // loadLibrary throws on failure, so this flag becomes true only after a successful load.
        sLibLoadOk = true;
        __this = this;
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        Executors.newCachedThreadPool();

        onChangeUIListener();

        // Pixel size is captured before super.onCreate; onResume forces landscape when height
        // exceeds width.
        mWidth = getResources().getDisplayMetrics().widthPixels;
        mHeight = getResources().getDisplayMetrics().heightPixels;
        super.onCreate( savedInstanceState );
        AdReferralGetter.refreshContext(this, false);
        mGLView = Cocos2dxGLSurfaceView.getInstance();
        {
            mContentScale = getResources().getDisplayMetrics().xdpi/150;
            Utils.log("getDisplayMetrics().density = " + String.valueOf(mContentScale));
            // Passed with force false.
            nativeSetScale(mContentScale, false);
        }

        mFlipper = new ViewFlipper(this);
        // The flipper that hosts the splash covers the GL view.
        addContentView(mFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after the flipper is added, because showSplash places the splash view inside
        // mFlipper.
        initShit();
    }

    protected void onLoadNativeLibraries()
    {
        //Do nothing , library should be loaded on activity creation (see above).
    }

    ViewFlipper mFlipper = null;
    public Cocos2dxGLSurfaceView mGLView = null;

    void setFlagFullscreen()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Immersive sticky mode hides both the status bar and the navigation bar; the flags
            // are applied only on KitKat and later.
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            try
            {
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
            catch (Exception er)
            {
                Crashlytics.logException(er);
                er.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies fullscreen each time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) {
            setFlagFullscreen();
        }
    }

    public void onChangeUIListener()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Re-hides the bars whenever the fullscreen bit is cleared. Once the flags are
                    // reapplied the bit is set again, so the listener does not loop.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        setFlagFullscreen();
                    }
                }
            });
            setFlagFullscreen();
        }
    }

    void initShit()
    {
        Splash.createInstanceWithContext(this).showSplash();
        CookieSyncManager.createInstance(this);
        Statistic.createInstanceWithCntext(this);
        InApp.createInstanceWithContext(this);
        LostAlarmManager.createInstanceWithContext(this);
        TTFacebook.createInstanceWithContext(this);
        IEInstanceIDListenerService.refreshToken(this);
        AppUpdater.createInstanceWithContext(this);
        IEObroRio.createInstanceWithContext(this);
        // Runs last so that Statistic and the other singletons already exist when the launch
        // intent is reported.
        processCurrentIntent();
    }

    protected Cocos2dxRenderer createRenderer(){
        return new CocosRenderer();
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        // setIntent must come first, because processCurrentIntent reads getIntent.
        setIntent(intent);
        processCurrentIntent();
    }

    /**
     * Builds a JSON object with "__data__" for the data URI and one entry per extra, each passed
     * through Utils.jsonWrap. A failure on any entry skips only that entry.
     */
    public void processCurrentIntent()
    {
        JSONObject json = new JSONObject();
        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle extras = null;
            try
            {
                // With no data URI, getData returns null, and the resulting exception is
                // swallowed, so "__data__" is simply absent.
                json.put("__data__",Utils.jsonWrap(intent.getData().toString()));
            } catch (Exception e) {}

            if (null != (extras = intent.getExtras())) {
                Set<String> names = extras.keySet();
                for (String name : names)
                {
                    try { json.put(name, Utils.jsonWrap(extras.get(name))); } catch (Exception e) {}
                }
                // notiffId is null when the intent has no NotifName extra, and it is passed on as
                // it is.
                String notiffId = extras.getString("NotifName");
                if(Statistic.Instance()!=null)Statistic.Instance().sendNotification(notiffId);
            }
            Utils.log("processNewIntent \n" + json.toString());
            if(Statistic.Instance()!=null)
            {
                Uri data = intent.getData();
                try {
                    // Only a URI whose host and path both match sends its "ref" query parameter; a
                    // null URI throws inside the try and is ignored.
                    if (data.getHost().equals("gamehost.example") && data.getPath().equals("/deeplink"))
                    {
                        String ref = data.getQueryParameter("ref");
                        Statistic.Instance().sendNotification(ref);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            // Logs the empty object "{}" when there is no intent.
            Utils.log("processNewIntent \n" + json.toString());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes to Facebook first, then to billing when a billing instance exists.
        TTFacebook.onActivityResult(requestCode, resultCode, data);
        if(InApp.getInstance() != null) {
            InApp.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns 1 after starting a view intent and 0 for an empty string. For example, openUrl("")
     * returns 0 without touching __this.
     */
    public static int openUrl(String value)
    {
        int result = 0;
        if (!value.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            __this.startActivity(intent);
            result = 1;
        }
        return result;
    }

    public static void openFBGroup(){
        try{
            // getPackageInfo throws when the Facebook app is not installed, so the catch falls
            // back to the web page URL with the page id appended.
            getContext().getPackageManager().getPackageInfo(__this.mFBAppId, 0);
            openUrl("fb://profile/" + __this.mFBGroupID);
        }catch (Exception e){
            openUrl(__this.mFBGroupURL +__this.mFBGroupID);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Only logs, then delegates unchanged.
        Log.e("ru.meldato.experiment", "startActivityForResult()");
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Pending delayed GL resume; onPause cancels it.
     */
    private Timer mResumeTimer = null;

    protected void onPause()
    {
        super.onPause();
        // Cancelling stops a resume scheduled within the last 500 ms from resuming GL after this
        // pause.
        if (mResumeTimer != null) mResumeTimer.cancel();
        mGLView.onPause();
        Statistic.Instance().onPause();
        EXGoogleAnalytics.Instance().onStop();
        // The splash covers the GL view while the app is in the background and when it returns.
        Splash.singleton().showSplash();
        if(getIntent()!=null)getIntent().setAction(null);
        IEObroRio.Instance().onPause();
        Adjust.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        Splash.singleton().showSplash();
        // Forces sensor landscape when the screen was portrait at creation, for example 1080 x
        // 1920.
        if (mWidth < mHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        LostAlarmManager.Instance().clearAll();
        mGLView.setFocusable(true);
        mGLView.requestFocus();
        Statistic.Instance().onResume();
        EXGoogleAnalytics.Instance().onStart();
        TTFacebook.onResume();
        IEObroRio.Instance().onResume();
        // The GL view resumes 500 ms later, on a Timer thread, unless paused first.
        mResumeTimer = new Timer();
        mResumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mGLView.onResume();
            }
        }, 500);
        Adjust.onResume();
    }

    protected void onDestroy(){
        super.onDestroy();
        __this = null;
        // The process is killed only when a billing instance exists; otherwise only __this is
        // cleared.
        if(InApp.getInstance() != null){
            InApp.getInstance().onDestroy();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static float getContentScale() {
        return mContentScale;
    }

    /**
     * Requires a live activity in __this; the activity finishes with RESULT_CANCELED.
     */
    public static void closeApp(){
        Log.d("ru.meldato.experiment", "closeApp from java");
        __this.setResult(RESULT_CANCELED);
        __this.finish();
    }

    /**
     * Package name probed by openFBGroup, followed by the page URL prefix and the page id used to
     * build both link forms.
     */
    private String  mFBAppId = "com.facebook.katana";
    private String  mFBGroupURL = "https://www.facebook.com/pages/Sample-Game/";
    private String  mFBGroupID = "YOUR_FB_PAGE_ID";
    /**
     * Application context, assigned in onCreate and used by the clipboard helpers.
     */
    private static Context context = null;

    public static Context getContext(){
        return context;
    }

    /**
     * Screen size in pixels from onCreate, stored as floats.
     */
    public static float mWidth = 0;
    public static float mHeight = 0;

    public static boolean sLibLoadOk = false;

    public static native void nativeSetScale(float scale, boolean force);
    public static native void nativeOnTextEntered(String text);

    void loskSuspend()
    {
        // Keeps the screen on while the game holds this flag; unlockSuspend clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    void unlockSuspend()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * strings must hold at least three elements, in the order title, hint, message. The dialog is
     * built on the UI thread.
     */
    public static void showInputUserIdDialog( final String [] strings )
    {
        __this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String title      = strings[0];
                final String hint       = strings[1];
                final String defaultText = strings[2];

                final EditText inputText = new EditText(__this);
                inputText.setHint(hint);

                // There is only an OK button, so dismissing the dialog sends nothing to native
                // code.
                new AlertDialog.Builder(__this).setTitle(title).setMessage(defaultText).setView(inputText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        final String text = inputText.getText().toString();

                        // The entered text is handed to native code on the GL thread, not the UI
                        // thread.
                        __this.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeOnTextEntered(text);
                            }
                        });
                    }
                }).show();
            }
        });
    }

    public static void copyTextToClipboard(final String text) {
        // Logs only the text length, not the text.
        Utils.log("copyTextToClipboard \n" + text.length() + "\n");

        __this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries the label "ie_log".
                ClipData clip = ClipData.newPlainText("ie_log", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Runs on the calling thread. It returns "" when there is no clip, when the clip is not plain
     * text, or when its first item has no text; only the first item is read.
     */
    public static String pasteTextFromClipboard(){
        Utils.log("pasteTextFromClipboard \n");

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String pasteData = "";

        if (!(clipboard.hasPrimaryClip())) {
            Utils.log("!(clipboard.hasPrimaryClip()) \n");

        } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            Utils.log("!MIMETYPE_TEXT_PLAIN \n");

        } else {
            Utils.log("clipboard.getPrimaryClip() \n");

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) pasteData = item.getText().toString();
        }
        return pasteData;
    }
}
