/*
 * Main game activity built on Cocos2dxActivity. It loads the native library, builds the GL view,
 * keeps the window fullscreen, and forwards lifecycle calls and activity results to helper
 * singletons. The live instance is kept in the static __this, and the static methods for URLs,
 * notch insets, vibration, clipboard and text dialogs reach the activity through it, so they need
 * an instance to exist. Text typed in FullscreenTextInputActivity comes back through
 * onActivityResult and is held in static fields. The timer that onResume schedules then sends it
 * to nativeOnTextEntered on the GL thread.
 */
package ru.meldato.experiment.ie1;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.adjust.sdk.Adjust;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditBox;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import ru.meldato.experiment.ie1.adHelper.IronSourceIntegration;
import ru.meldato.experiment.ie1.alarm.LostAlarmManager;
import ru.meldato.experiment.ie1.billing.InApp;
import ru.meldato.experiment.ie1.imagePicker.AndroidImagePicker;
import ru.meldato.experiment.ie1.zendeskIntegration.ZendeskIntegration;
import ru.meldato.experiment.ie2.AdReferralGetter;
import ru.meldato.experiment.ie2.EXGoogleAnalytics;

public class IEGameActivity extends Cocos2dxActivity
{
    /**
     * Set in onCreate from Cocos2dxGLSurfaceView.getInstance(). Its queueEvent is how
     * trySendInputTextToGame and GCMIntentService.onPostNewPushId reach the GL thread.
     */
    public Cocos2dxGLSurfaceView mGLView = null;

    public static boolean sLibLoadOk = false;

    /**
     * Display size in pixels, read once in onCreate. onResume compares the two values to decide
     * whether to ask for landscape.
     */
    public static float mWidth;
    public static float mHeight;

    public static final String sLibraryName = "helloworld";

    ViewFlipper mFlipper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("IEGameActivity", "______________________");
        Log.d("IEGameActivity", "onCreate ");
        Log.d("IEGameActivity", "______________________");

        // A non-null __this means an instance already exists, and then the whole process is killed
        // rather than running two.
        if (__this != null)
        {
            Log.d("lost experiment", "IEGameActivity::onCreate launch second instance ");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        IEGameActivity.context = getApplicationContext();

        Log.d("IEGameActivity", String.format("LOAD NATIVE LIBRARY %s", sLibraryName));
        final double time_start = Utils.time();
        // Must come before nativeSetScale below and any other native call. sLibLoadOk is set only
        // after the load returns.
        System.loadLibrary(sLibraryName);
        final double time_end = Utils.time();
        Log.d("IEGameActivity", String.format("lib load time %8f", (time_end - time_start)));
        sLibLoadOk = true;


        // Assigned before super.onCreate, so static methods called during it already see this
        // instance.
        IEGameActivity.__this = this;

        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");

        Executors.newCachedThreadPool();

        onChangeUIListener();

        mWidth = getResources().getDisplayMetrics().widthPixels;
        mHeight = getResources().getDisplayMetrics().heightPixels;

        super.onCreate(savedInstanceState);

        AdReferralGetter.refreshContext(this, false);

        mGLView = Cocos2dxGLSurfaceView.getInstance();


        // Scale is horizontal dpi divided by 150: a 300 dpi screen gives 2.0 and a 150 dpi screen
        // gives 1.0.
        mContentScale = getResources().getDisplayMetrics().xdpi / 150;
        Utils.log("getDisplayMetrics().density = " + String.valueOf(mContentScale));

        nativeSetScale(mContentScale, false);

        mFlipper = new ViewFlipper(this);

        // The ViewFlipper is added on top of the content that init() set, filling the window.
        addContentView(mFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initShit();
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lays content out behind
     * them; below KitKat it changes nothing. On API 28 and later it also writes the short-edges
     * cutout mode into the window attributes. Failures are reported to Crashlytics and are not
     * rethrown.
     */
    void setFlagFullscreen()
    {
        int newUiOptions = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        else
        {
            newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        try
        {
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, for example after a dialog or another activity, the
        // flags are applied again.
        if (hasFocus)
        {
            setFlagFullscreen();
        }
    }

    public void onChangeUIListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // The FULLSCREEN bit is clear once the bars have been shown, for example after
                    // a swipe, so the flags are reapplied.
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
        // The splash is shown first, then each helper is created with this activity.
        // processCurrentIntent runs last, after Statistic exists, because it reports only when
        // Statistic.Instance() is non-null.
        Splash s = Splash.createInstanceWithContext(this);
        s.showSplash();

        CookieSyncManager.createInstance(this);
        Statistic.createInstanceWithCntext(this);
        InApp.createInstanceWithContext(this);

        CloudController.createInstanceWithContext(this);
        LostAlarmManager.createInstanceWithContext(this);
        TTFacebook.createInstanceWithContext(this);
        IronSourceIntegration.createInstanceWithContext(this);
        AndroidImagePicker.createInstanceWithContext(this);
        ZendeskIntegration.createInstanceWithContext(this);
        AppUpdater.createInstanceWithContext(this);
        IEObroRio.createInstanceWithContext(this);

        processCurrentIntent();
    }

    /**
     * Ends the activity with RESULT_CANCELED. It needs __this to be set.
     */
    public static void closeApp()
    {
        Log.d("ru.meldato.experiment", "closeApp from java");
        IEGameActivity.__this.setResult(Activity.RESULT_CANCELED);
        IEGameActivity.__this.finish();
    }

    /**
     * Returns 1 when a viewing activity was started. Returns 0 for an empty URL, or when starting
     * throws, for example when no app can handle it.
     */
    public static int openUrl(String url)
    {
        if (!url.isEmpty())
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                IEGameActivity.__this.startActivity(intent);
                return 1;
            }
            catch (Exception e)
            {

            }
        }
        return 0;
    }

    public static void openFBGroup()
    {
        String sUrlGroupAndroid = "fb://profile/" + sFBGroupId;

        try
        {
            // getPackageInfo throws when the package is absent, and that alone selects the web
            // address. openUrl never throws, so a failed app link does not fall back to the web
            // address.
            getContext().getPackageManager().getPackageInfo(sFBAppId, 0);
            openUrl(sUrlGroupAndroid);

        }
        catch (Exception e)
        {
            openUrl(sFBGroupURL + sFBGroupId);
        }
    }

    public static float getContentScale()
    {
        return mContentScale;
    }

    /**
     * Both ids are ignored; the call only starts a push token refresh.
     */
    public void idsAvailable(String unity_id, String advert_id)
    {
        IERegistrationIntentService.refreshToken(getApplicationContext());
    }

    /**
     * The edit box is added before the GL view, so the GL view is drawn above it. The surface asks
     * for 8-bit RGBA, a 16-bit depth buffer and an 8-bit stencil buffer.
     */
    @Override
    public void init()
    {
        // FrameLayout
        ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(framelayout_params);

        // Cocos2dxEditText layout
        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditBox edittext = new Cocos2dxEditBox(this);
        edittext.setLayoutParams(edittext_layout_params);

        // ...add to FrameLayout
        framelayout.addView(edittext);

        // Cocos2dxGLSurfaceView
        this.mGLSurfaceView = this.onCreateView();

        // Setup
        this.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        // ...add to FrameLayout
        framelayout.addView(this.mGLSurfaceView);

        this.mGLSurfaceView.setCocos2dxRenderer(new CocosRenderer());
        this.mGLSurfaceView.setCocos2dxEditText(edittext);

        // Set framelayout as the content view
        setContentView(framelayout);
    }


    @Override
    public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // setIntent makes getIntent return the new intent, which processCurrentIntent then reads.
        this.setIntent(newIntent);
        processCurrentIntent();
    }

    /**
     * Reports the NotifName extra, which is null when absent, to Statistic.sendNotification. For a
     * data URI whose host and path match, it also reports the ref query parameter. Errors while
     * reading the URI are ignored.
     */
    public void processCurrentIntent()
    {
        Intent in = this.getIntent();

        if (in == null)
        {
            Utils.log("processNewIntent empty");
            return;
        }

        Bundle b = in.getExtras();

        if (b != null)
        {
            String notifName = b.getString("NotifName");
            if (Statistic.Instance() != null)
                Statistic.Instance().sendNotification(notifName);
        }


        Utils.log("processNewIntent");
        if (Statistic.Instance() != null)
        {
            Uri data = in.getData();
            if (data != null)
            {
                try
                {
                    String host = data.getHost();
                    String path = data.getPath();
                    if (host != null && path != null)
                    {
                        if (host.equals("game-site.example") && path.equals("/deeplink"))
                        {
                            String paramValue = data.getQueryParameter("ref");
                            Statistic.Instance().sendNotification(paramValue);
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        TTFacebook.onActivityResult(requestCode, resultCode, data);

        if (InApp.getInstance() != null)
            InApp.getInstance().onActivityResult(requestCode, resultCode, data);

        if (AndroidImagePicker.Instance() != null)
            AndroidImagePicker.Instance().onActivityResult(requestCode, resultCode, data);


        // Only a confirmed fullscreen input is kept. The text waits in static fields until the
        // timer from onResume, which runs after this callback, sends it.
        if ((requestCode == sFullscreenTextInputRequestCode) && (resultCode == Activity.RESULT_OK))
        {
            mInputTextToSend = data.getStringExtra(FullscreenTextInputActivity.sInputTextExtra);
            mInputTextSendNeeded = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void startActivityForResult(final Intent intent, final int requestCode)
    {
        Log.e("ru.meldato.experiment", "startActivityForResult()");
        super.startActivityForResult(intent, requestCode);
    }


    private Timer mResumeTimer = null;

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancelling stops a pending GL resume and text send from running after the pause. Text
        // that was not yet sent stays flagged, and the next resume sends it.
        if (mResumeTimer != null) mResumeTimer.cancel();
        mGLView.onPause();

        Statistic.Instance().onPause();

        EXGoogleAnalytics.Instance().onStop();


        Splash.singleton().showSplash();

        IronSourceIntegration.Instance().onPause();

        IEObroRio.Instance().onPause();

        Intent intent = getIntent();
        if (intent != null)
        {
            intent.setAction(null);
        }

        Adjust.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Splash.singleton().showSplash();

        // mWidth and mHeight are from onCreate, so a portrait start such as 1080 by 1920 asks for
        // sensor-driven landscape.
        if (IEGameActivity.mWidth < IEGameActivity.mHeight)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        LostAlarmManager.Instance().clearAll();

        mGLView.setFocusable(true);
        mGLView.requestFocus();


        Statistic.Instance().onResume();

        EXGoogleAnalytics.Instance().onStart();

        TTFacebook.onResume();


        IronSourceIntegration.Instance().onResume();

        IEObroRio.Instance().onResume();

        // GL resume and the pending text are run 500 ms later on a Timer thread, not on the UI
        // thread, unless paused first.
        mResumeTimer = new Timer();
        mResumeTimer.schedule
        (
            new TimerTask()
            {
                @Override
                public void run()
                {
                    mGLView.onResume();
                    // trySendInputTextToGame queues the native call, so the text still reaches
                    // native code on the GL thread even though this runs on the Timer thread.
                    trySendInputTextToGame();
                }
            },
            500
        );

        Adjust.onResume();
    }


    @Override
    protected void onDestroy()
    {
        // Clearing __this lets a later onCreate in this process run without being treated as a
        // second instance. The process is killed only when an InApp instance exists.
        super.onDestroy();
        __this = null;

        if (InApp.getInstance() != null)
        {
            InApp.getInstance().onDestroy();

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static Context getContext()
    {
        return IEGameActivity.context;
    }

    /**
     * Returns the left safe inset of the window's display cutout, in pixels. It returns 0 below
     * API 28, with no activity, or with no cutout.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static int getLeftNotch()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            IEGameActivity activity = IEGameActivity.__this;
            if (activity != null)
            {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null)
                {
                    return displayCutout.getSafeInsetLeft();
                }
            }
        }
        return 0;
    }

    /**
     * Same as getLeftNotch, for the right edge.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static int getRightNotch()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            IEGameActivity activity = IEGameActivity.__this;
            if (activity != null)
            {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null)
                {
                    return displayCutout.getSafeInsetRight();
                }
            }
        }
        return 0;
    }

    /**
     * Same as getLeftNotch, for the top edge.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static int getTopNotch()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            IEGameActivity activity = IEGameActivity.__this;
            if (activity != null)
            {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null)
                {
                    return displayCutout.getSafeInsetTop();
                }
            }
        }
        return 0;
    }

    /**
     * Same as getLeftNotch, for the bottom edge.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static int getBottomNotch()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            IEGameActivity activity = IEGameActivity.__this;
            if (activity != null)
            {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null)
                {
                    return displayCutout.getSafeInsetBottom();
                }
            }
        }
        return 0;
    }


    /**
     * From API 26 it plays a one-shot effect at default amplitude; on older versions it uses the
     * duration-only call. Nothing happens when there is no activity or no vibrator service.
     */
    public static void vibrate(int millis)
    {
        IEGameActivity activity = IEGameActivity.__this;
        if (activity != null)
        {
            final Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

            if (v != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                {
                    v.vibrate(millis);
                }
            }
        }
    }


    /**
     * Filled by onActivityResult and consumed by trySendInputTextToGame. Being static, they are
     * shared across instances in the process.
     */
    private static boolean mInputTextSendNeeded = false;
    private static String mInputTextToSend;

    private void trySendInputTextToGame()
    {
        if (mInputTextSendNeeded)
        {
            // Copied into a final local because the fields are reset before the GL thread runs the
            // call.
            final String textToSend = mInputTextToSend;

            // Reset before queuing, so a repeated call sends nothing until onActivityResult sets
            // new text.
            mInputTextSendNeeded = false;
            mInputTextToSend = "";

            IEGameActivity.__this.mGLView.queueEvent
            (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nativeOnTextEntered(textToSend);
                        }
                    }
            );
        }
    }


    /**
     * Starts FullscreenTextInputActivity on the UI thread with the request code that
     * onActivityResult checks. The entered text reaches native code later, through
     * trySendInputTextToGame.
     */
    public static void showFullscreenTextInput(final String initialText, final String doneButtonLocale)
    {
        IEGameActivity.__this.runOnUiThread(
            new Runnable()
            {

                @Override
                public void run()
                {

                    Intent intent = new Intent(IEGameActivity.__this, FullscreenTextInputActivity.class);
                    intent.putExtra(FullscreenTextInputActivity.sInputTextExtra, initialText);
                    intent.putExtra(FullscreenTextInputActivity.sDoneButtonLocaleExtra, doneButtonLocale);
                    IEGameActivity.__this.startActivityForResult(intent, sFullscreenTextInputRequestCode);
                }
            }
        );
    }

    public static void copyTextToClipboard(final String text)
    {
        // Only the text length is logged, not the text itself.
        Utils.log("copyTextToClipboard \n" + String.valueOf(text.length()) + "\n");
        IEGameActivity.__this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ClipboardManager cm = (ClipboardManager)IEGameActivity.context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null)
                    return;

                ClipData data = ClipData.newPlainText("ie_log", text);
                cm.setPrimaryClip(data);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String pasteTextFromClipboard()
    {
        Utils.log("pasteTextFromClipboard \n");

        String text = "";

        try
        {
            // Looper.prepare throws on a thread that already has a looper, so only a thread without
            // one gets a looper here.
            final boolean preparedHere = (Looper.myLooper() == null);
            if (preparedHere)
                Looper.prepare();
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (null != clipboard)
            {
                try
                {
                    // do/while(false) is a block that break can leave early; its body runs exactly
                    // once.
                    do
                    {
                        if (!(clipboard.hasPrimaryClip()))
                        {
                            Utils.log("!(clipboard.hasPrimaryClip()) \n");

                            break;
                        }

                        if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)))
                        {
                            Utils.log("!MIMETYPE_TEXT_PLAIN \n");

                            break;
                        }

                        Utils.log("clipboard.getPrimaryClip() \n");

                        ClipData clipData = clipboard.getPrimaryClip();

                        if (null != clipData)
                        {
                            ClipData.Item item = clipData.getItemAt(0);
                            text = item.getText().toString();
                        }
                    }
                    while (false);
                }
                catch (Exception e)
                {
                }
            }

            // Ends the looper made above, if any; it stays set on the calling thread.
            if (preparedHere)
                Looper.myLooper().quit();

        }
        catch (Exception e)
        {
        }


        return text;
    }


    public static native void nativeSetScale(float scale, boolean skip);

    /**
     * Receives text from both the fullscreen input and showInputUserIdDialog, always on the GL
     * thread.
     */
    public static native void nativeOnTextEntered(String textFromFullscreen);


    /**
     * Set in onCreate and cleared in onDestroy. The static methods that use it without a null
     * check need an activity to exist.
     */
    public static IEGameActivity __this;

    /**
     * Keeps the screen on while this window is showing; unlockSuspend removes the flag again.
     */
    void loskSuspend()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void unlockSuspend()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static float mContentScale = 1.0f;
    /**
     * Application context set in onCreate. getContext and the clipboard methods use it.
     */
    private static Context context;


    private static final String sFBAppId = "com.facebook.katana";
    private static final String sFBGroupId = "100000000000000";

    private static final String sFBGroupURL = "https://www.facebook.com/pages/Example-Page/";
    /**
     * Shared by showFullscreenTextInput and onActivityResult. Results for any other request code
     * go only to the helpers.
     */
    private static final int sFullscreenTextInputRequestCode = 42531;

    /**
     * texts must hold at least three entries: the title, the message and the editor's starting
     * text. The dialog is not cancelable and has only an OK button. OK sends the edited text to
     * nativeOnTextEntered on the GL thread.
     */
    public static void showInputUserIdDialog(final String[] texts)
    {
        IEGameActivity.__this.runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    final String title = texts[0];
                    final String message = texts[1];
                    final String initText = texts[2];


                    final EditText inputText = new EditText(IEGameActivity.__this);

                    inputText.setText(initText);

                    new AlertDialog.Builder(IEGameActivity.__this)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(inputText)
                        .setPositiveButton
                        (
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    final String text = inputText.getText().toString();
                                    IEGameActivity.__this.runOnGLThread
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                nativeOnTextEntered(text);
                                            }
                                        }
                                    );
                                }
                            }
                        )
                        .show();
                }
            }
        );
    }


}
