/*
 * Gathers analytics and attribution hooks for the game activity in one singleton built by
 * createInstanceWithCntext, which also sets up Google Analytics and registers any deep-link data.
 * A stored user id gates the Nanigans launch event. onResume sends it when an id is saved, and
 * otherwise sets mScheduleNanigansNotif so the next onPostUser sends it after saving the id.
 * Native code reaches it through static methods, and notifications go back to native code on the
 * GL thread.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.nanigans.android.sdk.NanigansEventManager;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import ru.meldato.experiment.R;
import ru.meldato.experiment.ie2.EXGoogleAnalytics;

public class Statistic {
	private static final String TAG = "Statistic";
	private static Statistic __this;

	private static final String mSendSignupEvent = "SIGNUPEVENTSENT";

	private static final int sNanigansAppId = 156324;

	private IEGameActivity mParent = null;

	private double mSesionStartTime = 0.0;

	private SharedPreferences mPref = null;
	
	boolean isNativStart = false;

    private boolean mScheduleNanigansNotif = false;
    
	private Context mApplicationContext = null;

	/**
	 * Analytics setup and deep-link registration run on every call, while the singleton is built
	 * and initialised only once.
	 */
	static void createInstanceWithCntext(IEGameActivity context) {
		EXGoogleAnalytics.createInstanceWithContext(context);
		registerAdWordsDeepLinking(context);
		if (__this == null) {
			__this = Statistic_.getInstance_(context);
			__this.init(context);
		}
	}

	public static Statistic Instance() {
		return __this;
	}

	public void init(IEGameActivity activity) {
		mParent = activity;
		mApplicationContext = mParent.getApplicationContext();
		mPref = mParent.getSharedPreferences("Statistic", Context.MODE_PRIVATE);
		
		Bundle bundle = mParent.getIntent().getExtras();
		if (bundle != null && bundle.getBoolean("isObbCorrupted")) {
			onPostEvent("ObbCorrupted", new String[0]);
		}
	}

	/**
	 * params is a flat key/value list and must have even length: {"level","3","mode","hard"}
	 * becomes {level=3, mode=hard}, and an empty array sends the event with no parameters.
	 */
	static void onPostEvent(String eventId, String[] params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i+1]);
		}
		EXGoogleAnalytics.Instance().trackFlurryEvent(eventId, map);
	}

	public static void onPostUser(String userId) {
		// Does nothing before createInstanceWithCntext has run.
		if (__this == null)
			return;
		
		if (!__this.isNativStart)
			onNativInited();

		SharedPreferences.Editor editor = __this.mPref.edit();
		editor.putString("userId", userId);
		// commit writes synchronously, so tryInitNanigans below already reads the new id.
		editor.commit();

        __this.processUserForNanigans();
	}

	private void processUserForNanigans() {
		if (!mScheduleNanigansNotif) return;

		if (tryInitNanigans()) {
            NanigansEventManager.getInstance().trackAppLaunch();
            mScheduleNanigansNotif = false;
        }
        else {
            mScheduleNanigansNotif = true;
        }
    }

	public static void onLogError(String type, String message) {
		Log.d(TAG, "onLogError: " + type + " : " + message);
	}

	public void onPause() {
		double session = Utils.time() - mSesionStartTime;
		// Only logs; the session is measured from the last onResume in Utils.time units.
		if (session <= 10) {
			Utils.log("!!       /-------------\\        !!");
			Utils.log("!!       |short session|        !!");
			Utils.log("!!       \\-------------/        !!");
		}
	}

	public void onResume() {
		mSesionStartTime = Utils.time();

		// The flag is only ever set to true, on the first resume that finds it unset.
		boolean isSignupSent = Cocos2dxHelper.getBoolForKey(mSendSignupEvent,
				false);
		if (!isSignupSent) {
			Cocos2dxHelper.setBoolForKey(mSendSignupEvent, true);
		}
        
        if (tryInitNanigans()) {
            NanigansEventManager.getInstance().trackAppLaunch();
            mScheduleNanigansNotif = false;
        }
        else {
            mScheduleNanigansNotif = true;
        }
    }
	
	private boolean tryInitNanigans() {
		String userId = mPref.getString("userId", "");
		// An empty or never-saved id counts as no user, so the SDK is not initialised.
		if (!userId.isEmpty()) {
			NanigansEventManager.getInstance().onApplicationCreate(mApplicationContext, mParent.getString(R.string.applicationId), sNanigansAppId);
			NanigansEventManager.getInstance().setUserId(userId);
			return true;
		}
		return false;
	}

	public static void onNativInited() {
		// Requires the singleton to exist.
		__this.isNativStart = true;
		TTFacebook.Instance().processUrlArg();
	}

	public void sendNotification(final String nid) {
		if (nid == null) {
			return;
		}

		// Queued on the GL view so the native call runs on the renderer thread.
		mParent.mGLView.queueEvent(new Runnable() {
			public void run() {
				nativePostNotification(nid);
			}
		});

	}

	private static void registerAdWordsDeepLinking(IEGameActivity context) {
		Intent intent = context.getIntent();
		if (intent != null && intent.getData() != null) {
			AdWordsConversionReporter.registerReferrer(context, context.getIntent().getData()); // deep linking registration
		}
	}

	static native void nativePostNotification(String id);
}
