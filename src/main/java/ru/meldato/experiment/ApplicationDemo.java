/*
 * Hosts the Cocos2d-x game activity. It loads the game's native library from a path passed in the
 * launch intent's extras, or skips loading for a local build, and sends the user back to
 * LaunchActivity when the extras are missing or loading fails. On success it sets the render
 * scale, builds the GL and text-input layout, creates the SDK singletons and records the launch
 * intent as JSON for native code. The static __this points at the live instance; the static
 * helpers, the unlock receiver and other classes reach the activity through it, so they work only
 * between onCreate and onDestroy. Lifecycle callbacks forward pause, resume, start and stop to
 * those singletons, with much of it gated on sLibLoadOk.
 */
package ru.meldato.experiment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import ru.meldato.experiment.adHelper.AdFyber;
import ru.meldato.experiment.ie2.adHelper.AppCompair;
import ru.meldato.experiment.adHelper.TTPlayHaven;
import ru.meldato.experiment.ie2.alarm.LostAlarmManager;
import ru.meldato.experiment.ie1.billing.InApp;
import ru.meldato.fb.TTFacebook;
import ru.meldato.experiment.ie1.IEObroRio;
import ru.meldato.experiment.ie2.EXGoogleAnalytics;

public class ApplicationDemo extends Cocos2dxActivity {
    
    /**
     * Set at the start of onCreate and cleared in onDestroy; an onCreate that finds it already set
     * ends the whole process.
     */
    public static ApplicationDemo __this = null;
    
    /**
     * Stays 1.0 until onCreate replaces it with the horizontal dpi divided by 150.
     */
    private static float mContentScale = 1.0f;
    /**
     * Application context, null until onCreate; getContext and DeviceData read it.
     */
    private static Context context = null;

	/**
	 * Screen size in pixels, captured once in onCreate; onResume compares the two values to decide
	 * whether to force landscape.
	 */
	public static float mWidth = 0, mHeight = 0;
    
    ViewFlipper mFlipper = null;
	public Cocos2dxGLSurfaceView mGLView = null;
    /**
     * While true, startActivity hands intents that carry extras to AppCompair before launching
     * them.
     */
    private boolean mWaitingForMarketIntent = false;
	/**
	 * Taken from the launch extra libUpdated; loadLibs uses it to end the process when the library
	 * is already mapped.
	 */
	private boolean mLibUpdated = false;
    /**
     * openFBGroup checks whether this package is installed to choose between the app link and the
     * web page.
     */
    private String mFBAppId = "com.facebook.katana";
    private String mFBGroupURL = "https://www.facebook.com/pages/Sample-Page/";
    private String mFBGroupID = "YOUR_FACEBOOK_PAGE_ID";
	
	/**
	 * Pairs with endWaitingForMarketIntent to switch the startActivity interception on and off.
	 */
	public void startWaitForMarketIntent() {
        mWaitingForMarketIntent = true;
    }
	
	public void endWaitingForMarketIntent() {
        mWaitingForMarketIntent = false;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d("ApplicationDemo", "______________________");
        Log.d("ApplicationDemo", "onCreate ");
        Log.d("ApplicationDemo", "______________________");

		// Only one live instance is allowed, because __this and the other statics would otherwise
		// be shared by two activities, so the whole process is ended.
		if(__this != null) {
		    Log.d("lost experiment", "ApplicationDemo::onCreate launch second instance ");
		    android.os.Process.killProcess(android.os.Process.myPid());
		}

		__this = this;
        // Runs before anything else, so a launch without libPath or localBuild never reaches
        // library loading.
        if (!isIntentCorrect()) {
            finishOnCreateAndRelounch(savedInstanceState);
            return;
        }
        final Bundle extras = getIntent().getExtras();
        String libPath = "";
        boolean localBuild = false;
        // Past the intent check, the extras hold either localBuild true or a non-empty libPath.
        if (extras != null) {
            libPath = extras.getString("libPath");
            mLibUpdated = extras.getBoolean("libUpdated", false);
            localBuild = extras.getBoolean("localBuild", false);
        }
        // A local build sets sLibLoadOk without calling loadLibs, so no path check or System.load
        // happens.
        if (!localBuild) {
		    loadLibs(libPath);
        }
        else {
            sLibLoadOk = true;
        }
        // Takes the same relaunch path as a bad intent when loadLibs rejects the path or
        // System.load fails.
        if (!sLibLoadOk) {
            finishOnCreateAndRelounch(savedInstanceState);
            return;
        }

        System
        .setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header",
             "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire",
             "debug");
        Executors.newCachedThreadPool();

        onChangeUIListener();

        mWidth = getResources().getDisplayMetrics().widthPixels;
        mHeight = getResources().getDisplayMetrics().heightPixels;
        // The load result is copied into Cocos2dxHelper, and the display size is read, before
        // super.onCreate runs.
        Cocos2dxHelper.sLibLoadOk = sLibLoadOk;
		super.onCreate(savedInstanceState);
        
		context = getApplicationContext();
		mGLView = Cocos2dxGLSurfaceView.getInstance();
		
		// Example: an xdpi of 300 gives a scale of 2.0, and an xdpi of 150 gives 1.0.
		mContentScale = getResources().getDisplayMetrics().xdpi / 150;
        
		
		Utils.log("getDisplayMetrics().density = "+String.valueOf(mContentScale));
        
        
        // resource set this build was made with
        switch ("allres") {
            case "lowres":
                nativeSetScale(1.0f , true);
                break;
            case "midres":
                nativeSetScale(1.6f , true);
                break;
            case "hires":
                nativeSetScale(2.2f , true);
                break;
            case "allres":
            default:
                // The switched string is the literal "allres", so only this branch runs: the dpi
                // scale goes to native code with usePackets false.
                nativeSetScale(mContentScale , false);
                break;
        }

		// The flipper spans the whole window and sits above the layout that init set as the
		// content view.
		mFlipper = new ViewFlipper(this);
        addContentView(mFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Shows the splash, then creates the SDK singletons that the lifecycle methods later fetch
        // through Instance().
        initShit(savedInstanceState);
        
        if(!sLibLoadOk) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setMessage("Please reinstall the game");
            dlgAlert.setTitle("Installation error");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
	}

    /**
     * Applies immersive sticky fullscreen on KitKat and newer; on older versions it does nothing.
     */
    void setFlagFullscreen() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Errors are only logged, so fullscreen may silently fail.
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            try {
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
            catch (Exception er) {
                Log.d("ApplicationDemo", "Error fullscreen: " + er.getMessage());
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus, for example when a dialog closes, applies fullscreen again.
        if(hasFocus) {
            setFlagFullscreen();
        }
    }

    public void onChangeUIListener() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen flag clears, fullscreen is requested again so the
                    // system bars hide once more.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        setFlagFullscreen();
                    }
                }
            });
            setFlagFullscreen();
        }
    }

	/**
	 * Set by loadLibs or by a local build; SDK setup, most lifecycle forwarding and openUrl check
	 * it.
	 */
	private static boolean sLibLoadOk = false;

    /**
     * Accepts the intent only when it has extras with localBuild true or a non-empty libPath; a
     * null intent, null extras or a null or empty path give false.
     */
    boolean isIntentCorrect() {
        boolean isCorrectIntent = false;
        if (getIntent() == null) {
            Utils.log("isIntentCorrect() -> getIntent() == null ");
        }
        else {
            final Intent intent = getIntent();
            if ( intent.getExtras() == null) {
                Utils.log("isIntentCorrect() -> intent.getExtras() == null ");
            }
            else {
                if (intent.getExtras().getBoolean("localBuild", false)) {
                    Utils.log("isIntentCorrect() -> YES local build");
                    Utils.showToast("localBuild");
                    isCorrectIntent = true;
                }
                else {
                    String libPath = intent.getExtras().getString("libPath");
                    if (libPath == null || libPath.isEmpty()) {
                        Utils.log("isIntentCorrect() -> libPath == null || libPath.isEmpty() ");

                    }
                    else {
                        isCorrectIntent = true;
                    }
                }
            }
        }
        return isCorrectIntent;
    }

    /**
     * super.onCreate is still called because Android requires it from every onCreate, even one
     * that finishes at once. The Cocos2dxHelper flag is cleared first, then LaunchActivity is
     * started and this activity ends with RESULT_CANCELED.
     */
    void finishOnCreateAndRelounch(Bundle savedInstanceState) {
        Cocos2dxHelper.sLibLoadOk = false;
        super.onCreate(savedInstanceState);
        Log.d("ApplicationDemo", "finishOnCreateAndRelounch");
        startLaunchActivity();
        setResult(RESULT_CANCELED);
        finish();
    }
    
    void initShit(Bundle savedInstanceState) {
        Splash.createInstanceWithContext(this).showSplash();
        
        if(sLibLoadOk) {
            CookieSyncManager.createInstance(this);
            Statistic.createInstanceWithCntext(this);

            InApp.createInstanceWithContext(this);
            LostAlarmManager.createInstanceWithContext(this);
            AppCompair.createInstanceWithContext(this);
            LostTapjoy.createInstanceWithContext(this);
            TTPlayHaven.createInstanceWithContext(this);
            TTFacebook.createInstanceWithContext(this);

            IEInstanceIDListenerService.refreshToken(this);
            AdFyber.createInstanceWithContext(this);
            IEAdColony.createInstanceWithContext(this);
            AppUpdater.createInstanceWithContext(this);
            Browser.createInstanceWithContext(this);

            // Screen lock and unlock reach the GL view only through a receiver registered here.
            IntentFilter lockFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(new DeviceUnlockReceiver(), lockFilter);

            // Adjust is configured once here; onPause and onResume later forward to Adjust.onPause
            // and Adjust.onResume.
            String appToken = "YOUR_ADJUST_APP_TOKEN";
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(this, appToken, environment);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    // Only the tracker name of each attribution change reaches native code.
                    nativeSetAdjustAttribution(attribution.trackerName);
                }
            });
            Adjust.onCreate(config);

            // The launch data URI goes to Adjust, and processNewIntent runs after Statistic
            // exists, so a launch from a notification can be reported.
            final Intent intent = getIntent();
            final Uri data = intent.getData();
            Adjust.appWillOpenUrl(data);
            processNewIntent(intent);
        }
    }

    /**
     * Builds the content view: a FrameLayout holding the full-width text field first and the GL
     * surface over it, with the renderer and the edit text wired to the surface.
     */
    @Override
    public void init() {
    	// FrameLayout
        ViewGroup.LayoutParams framelayout_params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(framelayout_params);

        // Cocos2dxEditText layout
        ViewGroup.LayoutParams edittext_layout_params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        // ...add to FrameLayout
        framelayout.addView(edittext);

        // Cocos2dxGLSurfaceView
        mGLSurfaceView = onCreateView();

        // ...add to FrameLayout
        framelayout.addView(mGLSurfaceView);

        // Switch to supported OpenGL (RGBA8888) mode on emulator

        if (isAndroidEmulator()) {
           // Requests 8 bits for each RGBA channel, a 16-bit depth buffer and no stencil buffer.
           mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }

        mGLSurfaceView.setCocos2dxRenderer(new CocosRenderer());
        mGLSurfaceView.setCocos2dxEditText(edittext);

        // Set framelayout as the content view
        setContentView(framelayout);
    }
    
    /**
     * Logs the Base64 of a SHA digest of each signing certificate of the package; a lookup failure
     * is logged and no hashes are printed.
     */
    void printHash() {
    	try {
			PackageInfo info = getPackageManager().getPackageInfo("ru.meldato.experiment", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("TEMPTAGHASH KEY:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
             }
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("TEMPTAGHASH KEY:", "NameNotFoundException " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.d("TEMPTAGHASH KEY:", "NoSuchAlgorithmException " + e.toString());
		}
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onPause, see the new intent;
     * Adjust gets its data URI before the JSON is rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        final Uri data = intent.getData();
        Adjust.appWillOpenUrl(data);
        setIntent(intent);
        processNewIntent(intent);
    }
    
    /**
     * Latest intent as JSON, read by getStrIntent; it is replaced on each processNewIntent, so
     * keys from an earlier intent never carry over.
     */
    JSONObject mIntentAsJson = new JSONObject();
    
    void processNewIntent(Intent intent) {
        mIntentAsJson = new JSONObject();
        // A null intent leaves an empty object, which logs as {}.
        if(intent == null) {
        	Utils.log("processNewIntent \n" + mIntentAsJson.toString());
            return;
        }
        try {
        	// With no data URI, getData() returns null and the call throws; the catch leaves
        	// __data__ out, and the extras are still copied.
        	mIntentAsJson.put("__data__", Utils.jsonWrap(intent.getData().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bundle bundle = intent.getExtras();
        if(bundle != null){
            // Each extra key becomes a JSON key holding its Utils.jsonWrap value; a key that fails
            // to convert is skipped on its own.
            Set<String> keys = bundle.keySet();
            for(String key : keys){
                try {
                    mIntentAsJson.put(key, Utils.jsonWrap(bundle.get(key)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When NotifName is absent, null is passed on to Statistic.
            String notiffId = bundle.getString("NotifName");
            if(Statistic.Instance() != null) {
                Statistic.Instance().sendGameLuanchedWithLocalNotification(notiffId);
            }
        }
        Utils.log("processNewIntent \n" + mIntentAsJson.toString());
    }

    /**
     * Both lock handlers do nothing until onCreate has set mGLView.
     */
    public void handleDeviceUnlock() {
        if(mGLView != null)
            mGLView.handleDeviceUnlock();
   }
   
   public void handleDeviceLock() {
       if(mGLView != null)
           mGLView.handleDeviceLock();
   }
	
	@Override
    public void startActivity(Intent intent){
		// AppCompair sees the intent only while startWaitForMarketIntent is in effect and the
		// intent has extras; every intent is then started normally.
		if(mWaitingForMarketIntent && intent != null) {
			Log.e("ru.meldato.experiment", "startActivity(Intent == "+intent.toString()+")");
			if(intent.getExtras() != null) {
				Log.e("ru.meldato.experiment", "extras : "+intent.getExtras().toString());
	
                AppCompair.Instance().onTryStartActivity_View(intent);
			}
		}
		super.startActivity(intent);
        // handleDeviceUnlock follows every start, including the starts made by openUrl.
        handleDeviceUnlock();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three handlers receive every result, whatever the request code, before the base
		// class does.
		TTFacebook.onActivityResult(requestCode, resultCode, data);
		InApp.getInstance().onActivityResult(requestCode, resultCode, data);
        AdFyber.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
		Log.e("ru.meldato.experiment", "startActivityForResult()");
		super.startActivityForResult(intent, requestCode);
    }

	/**
	 * Holds the pending delayed GL resume scheduled in onResume; onPause cancels it.
	 */
	private Timer mResumeTimer = null;

	/**
	 * mGLView, Statistic, EXGoogleAnalytics, Splash and IEObroRio are dereferenced without any
	 * check, so they must exist even when the library failed to load.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mResumeTimer != null) mResumeTimer.cancel();
		mGLView.onPause();
		
		Statistic.Instance().onPause();
		EXGoogleAnalytics.Instance().onStop();
		Splash.singleton().showSplash();
        IEObroRio.Instance().onPause();
        IEAdColony.Instance().onPause();

        // Clearing the action means later getIntent calls see this intent with no action.
        if(getIntent() != null) {
            getIntent().setAction(null);
        }
		Adjust.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    Splash.singleton().showSplash();

        // Example: a portrait capture of 1080x1920 forces sensor landscape, while 1920x1080 leaves
        // the orientation request unchanged. The values come from onCreate, not from the current
        // display.
        if (mWidth < mHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if(sLibLoadOk) {
            LostAlarmManager.Instance().clearAll();
			
            // The GL view takes focus so that key input reaches it.
            mGLView.setFocusable(true);
            mGLView.requestFocus();
	        Statistic.Instance().onResume();
			AppCompair.Instance().onResume();
	        EXGoogleAnalytics.Instance().onStart();
	        TTFacebook.onResume();
            AdFyber.Instance().onResume();
            IEObroRio.Instance().onResume();
            IEAdColony.Instance().onResume();
			
			// The GL view resumes 500 ms later on a Timer thread, not the UI thread, unless paused first.
			mResumeTimer = new Timer();
			mResumeTimer.schedule( 
			        new TimerTask() {
			            @Override
			            public void run() {
			                mGLView.onResume();
			            }
			        }, 
			    500 );

			Adjust.onResume();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(sLibLoadOk) {
		    LostTapjoy.Instance().onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sLibLoadOk) {
		    LostTapjoy.Instance().onStop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// __this is cleared before the purchase helper is closed; the process is ended only when
		// an InApp instance exists.
		__this = null;
        if(InApp.getInstance() != null) {
            InApp.getInstance().onDestroy();

            android.os.Process.killProcess(android.os.Process.myPid());
        }
	}
	
	public static float getContentScale() {
		return mContentScale;
	}
	
	/**
	 * Finishes the live instance with RESULT_CANCELED, so __this must be set.
	 */
	public static void closeApp() {
		Log.d("ru.meldato.experiment", "closeApp from java");
		__this.setResult(RESULT_CANCELED);
		__this.finish();
	}

	public static Context getContext() {
        return context;
    }

    /**
     * Returns false when the library is not loaded or the url is empty. Otherwise it starts an
     * ACTION_VIEW intent through the overridden startActivity and returns true.
     */
    public static boolean openUrl(String url) {
        boolean result = false;
        if(sLibLoadOk) {
            if(!url.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                __this.startActivity(intent);
                result = true;
            }
        }
        return result;
    }

    public static void openFBGroup() {
        try {
            getContext().getPackageManager().getPackageInfo(__this.mFBAppId, 0);
            openUrl("fb://profile/" + __this.mFBGroupID);
        } catch (Exception e) {
            openUrl(__this.mFBGroupURL + __this.mFBGroupID);
        }
    }

	/**
	 * Keeps the screen on; unlockSuspend clears the same flag.
	 */
	void loskSuspend() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	void unlockSuspend() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * A library already mapped into this process cannot be swapped for the updated file, so when
     * libUpdated is set the process is ended and the game must be relaunched.
     */
    void loadLibs(String libPath) {
        if(isSoLoadedToMem() && mLibUpdated) {
            Utils.showToast("Game logic updated! \nRelaunch required");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        System.out.println("loadLibs: "+libPath);
        System.out.println("LOAD STATIC LIBRARY...");
        // Only paths inside the app's data directory are loaded; a null, empty or outside path
        // leaves sLibLoadOk false.
        if (!isInsideAppDataDir(libPath)) {
            System.out.println("ERROR: LIBRARY NOT LOADED");
            sLibLoadOk = false;
            return;
        }
        try {
            System.load(libPath);
            System.out.println("LIBRARY LOADED SUCCESSFULLY");
            sLibLoadOk = true;
        }
        catch (UnsatisfiedLinkError e) {
            System.out.println("ERROR: LIBRARY NOT LOADED");
            sLibLoadOk = false;
        }
        catch (Exception e) {
            System.out.println("ERROR: LIBRARY NOT LOADED");
            e.printStackTrace();
            sLibLoadOk = false;
        }
    }

    /**
     * Both paths are made canonical, which resolves .. and symlinks, and the base gets a trailing
     * separator so that a sibling directory with the same prefix does not match. Example: with
     * dataDir /d/app, /d/app/lib/x.so passes, /d/app/../o/x.so becomes /d/o/x.so and fails, and
     * /d/app2/x.so fails.
     */
    private boolean isInsideAppDataDir(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This scans /proc/<pid>/maps for a mapped libhelloworld.so. Read errors count as not loaded.
     */
    boolean isSoLoadedToMem() {
        try {
            Set<String> libs = new HashSet<>();
            // Each maps line ends with the mapped path after its last space. Only lines ending in
            // .so are kept, and the set drops the repeats left by several mappings of one library.
            String mapsFile = "/proc/" + android.os.Process.myPid() + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(mapsFile));
            String line = null;
            while((line = reader.readLine()) != null) {
                if (line.endsWith(".so")) {
                    int n = line.lastIndexOf(" ");
                    libs.add(line.substring(n + 1));
                }
            }
            reader.close();
            for (String lib : libs) {
                if (lib.contains("libhelloworld.so")) {
                    Log.d("DownloaderThread", "found " + lib);
                    return true;
                }
            }
        } catch(FileNotFoundException e) {

        } catch(IOException e) {

    }
        return false;
    }

    /**
     * Used only by the relaunch path from onCreate.
     */
    private void startLaunchActivity() {
        Intent i = new Intent(this, LaunchActivity.class);
        startActivity(i);
    }

    /**
     * Returns an empty string when no instance is live; otherwise it returns the JSON of the
     * latest intent.
     */
    public static String  getStrIntent() {
        return (__this == null)? "" : __this.mIntentAsJson.toString();
    }

    /**
     * Expects at least three strings: the title, the hint and the message shown above the field.
     * The dialog is built on the UI thread, and the entered text is sent to native code on the GL
     * thread.
     */
    public static void showInputUserIdDialog(final String [] strings) {
        __this.runOnUiThread(new Runnable() {
            public void run() {
                String title = strings[0];
                String hint = strings[1];
                String defaultText = strings[2];

                final EditText inputText = new EditText(__this);
                inputText.setHint(hint);
                new AlertDialog.Builder(__this)
                        .setTitle(title)
                        .setMessage(defaultText)
                        .setView(inputText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final String text = inputText.getText().toString();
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

    /**
     * Only the text length is logged. The copy runs on the UI thread, uses the application context
     * and is labelled ie_log.
     */
    public static void copyTextToClipboard(final String text) {
        Utils.log("copyTextToClipboard \n" + text.length() + "\n");
        __this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("ie_log", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Native entry points; onCreate calls nativeSetScale once.
     */
    public static native void nativeSetScale(float scale, boolean usePackets);
    public static native void nativeSetAdjustAttribution(String attribution);
    public static native void nativeOnTextEntered(String str);
}
