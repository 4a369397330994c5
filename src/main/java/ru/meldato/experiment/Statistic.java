/*
 * Collects launch, session, user and purchase events for the main activity and forwards them to
 * EXGoogleAnalytics, AdWords conversion reporting, Nanigans, Crashlytics and native code.
 * createInstanceWithCntext must run first, because it sets up EXGoogleAnalytics, which every event
 * path uses, and builds the one instance that the static entry points reach through __this. A user
 * id posted through onPostUser is saved in preferences, which lets Nanigans launch tracking go
 * ahead when onResume had to defer it. Calls that touch views or the GL renderer move to the UI or
 * GL thread first.
 */
package ru.meldato.experiment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.nanigans.android.sdk.NanigansEventManager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.cocos2dx.lib.Cocos2dxHelper;

import ru.meldato.fb.TTFacebook;
import ru.meldato.experiment.ie1.IEObroRio;
import ru.meldato.experiment.ie2.EXGoogleAnalytics;
import ru.meldato.experiment.ie2.IEApplication;

@EBean
public class Statistic
{
	static final String TAG = "Statistic";
	static final String mSendSignupEvent = "SIGNUPEVENTSENT";
	static final String sFluryID = "YOUR_FLURRY_API_KEY";
	static final int sNanigansAppId = 156324;
	static Statistic __this = null;

	static final String []launchReasons = {"DESKTOP", "LOCAL_NOTIFICATION", "THIRD_PART_APP"};
	
	ApplicationDemo mParent = null;
	double mSesionStartTime = 0;
	SharedPreferences mPref = null;
	public boolean isNativStart = false;
	String mLocalNotiffId = null;
	boolean mScheduleNanigansNotif = false;

	/**
	 * Analytics setup and AdWords referrer registration run on every call; only instance creation
	 * and init are limited to the first call.
	 */
	public static void createInstanceWithCntext(ApplicationDemo context)
	{
		EXGoogleAnalytics.createInstanceWithContext(context);
		registerAdWordsDeepLinking(context);

		if (__this == null)
		{
			__this = Statistic_.getInstance_(context);
			__this.init(context);
		}
	}
	
	public static Statistic Instance()
	{
		return __this;
	}
	
	public void init(ApplicationDemo parent)
	{
		mParent = parent;
		mPref = mParent.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		IEObroRio.createInstanceWithContext(parent);
		
		// An "isObbCorrupted" extra on the launching intent is reported here as an event with no
		// parameters.
		Bundle b = mParent.getIntent().getExtras();
		if(b != null)
		{
			if(b.getBoolean("isObbCorrupted"))
			{
				String[] vecZero = new String[0];
				onPostEvent("ObbCorrupted", vecZero);
			}
		}
	}
	
	/**
	 * vec holds alternating keys and values, so {"REASON", "DESKTOP"} becomes the single entry
	 * REASON=DESKTOP. An odd length throws ArrayIndexOutOfBoundsException on the last key, and a
	 * duplicated key keeps its last value.
	 */
	public static void onPostEvent(String name, String[] vec)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		int i = 0;
		for (i = 0; i < vec.length; i += 2)
		{
			parameters.put(vec[i], vec[i + 1]);
		}

		EXGoogleAnalytics.Instance().trackFlurryEvent(name, parameters);
	}
	
	public static void onPostUser(String userId)
	{
		if(__this != null)
		{
			// tryInitNanigans reads this saved id, so saving it here is what lets deferred launch
			// tracking succeed.
			SharedPreferences.Editor edit = __this.mPref.edit();
			edit.putString("userId", userId);
			edit.commit();
			
			__this.processUserForNanigans();
		}
		
		// These two calls run even when no instance exists.
		Crashlytics.setUserIdentifier(userId);
		IEObroRio.setUserId(userId);
	}
	
	/**
	 * Retries Nanigans launch tracking only when onResume deferred it for lack of a saved user id.
	 */
	void processUserForNanigans()
	{
		if(mScheduleNanigansNotif)
		{
			if(tryInitNanigans())
			{
				NanigansEventManager.getInstance().trackAppLaunch();
				mScheduleNanigansNotif = false;
			}
			else mScheduleNanigansNotif = true;
		}
	}
	
	public static void onLogError(String error, String message)
	{
		Log.d(TAG, "onLogError: " + error + " : " + message);
	}
	
	public void onPause()
	{
		// A session lasting 10 seconds or less since the last onResume is logged as short.
		if(!((Utils.time() - mSesionStartTime) > 10))
		{
			Utils.log("!!       /-------------\\        !!");
			Utils.log("!!       |short session|        !!");
			Utils.log("!!       \\-------------/        !!");
		}
		
		// getLocalNotiffId returns null until another notification launch is recorded.
		mLocalNotiffId = null;
	}
	
	public void onResume()
	{
		mSesionStartTime = Utils.time();
		// The flag persists through Cocos2dxHelper, so only the first resume sets it and later
		// resumes find it already true.
		if(!Cocos2dxHelper.getBoolForKey(mSendSignupEvent, false))
		{
			Cocos2dxHelper.setBoolForKey(mSendSignupEvent, true);
		}
		
		// Nanigans Users Metrics
		// Application initialization
		if(tryInitNanigans())
		{
			NanigansEventManager.getInstance().trackAppLaunch();
			mScheduleNanigansNotif = false;
		}
		else mScheduleNanigansNotif = true;
	}
	
	/**
	 * Registers Nanigans and returns true only when a non-empty user id is saved; otherwise
	 * nothing is sent and false is returned.
	 */
	boolean tryInitNanigans()
	{
		String userId = mPref.getString("userId", "");
		boolean result = false;
		if(!userId.isEmpty())
		{
			NanigansEventManager.getInstance().onApplicationCreate(IEApplication.getContext(),
				mParent.getString(R.string.applicationId), sNanigansAppId); // <---- Nanigans Event Register
			   
			NanigansEventManager.getInstance().setUserId(userId); //<---- Nanigans Event Log
			result = true;
		}
		
		return result;
		
	}
	
	/**
	 * Does nothing until the instance exists; otherwise the event is built on the UI thread using
	 * the same key and value pairing as onPostEvent.
	 */
	public static void onPostEventToAppTracker(final String name, final String []vec)
	{
		if(__this != null)
		{
			__this.mParent.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					__this.postEventToAppTracker(name, vec);
				}
			});
		}
	}
	
	void postEventToAppTracker(String name, String []vec)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		int i = 0;
		for (i = 0; i < vec.length; i += 2) {
			parameters.put(vec[i], vec[i + 1]);
		}
		EXGoogleAnalytics.Instance().trackFlurryEvent(name, parameters);
	}
	
	public static void onPostTransactionToAppTracker(final String name, final double cost)
	{
		if(__this != null)
		{
			__this.mParent.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					__this.postTransactionToAppTracker(name, cost);
				}
			});
		}
	}
	
	void postTransactionToAppTracker(final String name, final double cost)
	{
		Utils.log("post transaction " + name + " cost " + String.valueOf(cost));
		EXGoogleAnalytics.Instance().postTransaction(name, cost);
		
		// %.2f follows the default locale, so 4.99 may print as "4,99"; the replace turns that
		// into "4.99".
		String costStrFull = String.format("%.2f", cost);
		costStrFull = costStrFull.replace(',', '.');
		AdWordsConversionReporter.reportWithConversionId(mParent.getApplicationContext(),
				"YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", costStrFull, true);
	}

	/**
	 * Queued onto the GL thread so that the native campaign call runs on the renderer's thread.
	 */
	public static void onReferalReceiv()
	{
		if(__this != null)
			__this.mParent.mGLView.queueEvent(
				new Runnable(){public void run(){__this.processAdSourceGlThread();}});
	}
	
	void processAdSourceGlThread()
	{
		Map<String, String> googleReferral = TTReferralReceiver.getAdSource(mParent);
		
		// Only a non-empty referral map is forwarded, and any utm value absent from the map is
		// passed as null.
		if(googleReferral != null && !googleReferral.isEmpty())
		{
			nativePostGoogleAdCampaign(googleReferral.get("utm_campaign"), googleReferral.get("utm_source"), googleReferral.get("utm_medium"));
		}
	}
	
	static native void nativePostGoogleAdCampaign(String utmCampaign, String utmSource, String utmMedium);
	
	/**
	 * Marks native code as started, then forwards any stored referral and the Facebook URL
	 * argument at once on the calling thread.
	 */
	public static void onNativInited()
	{
		__this.isNativStart = true;
		__this.processAdSourceGlThread();
		
		TTFacebook.Instance().processUrlArg();
	}
	
	public void sendGameWasLaunchedWithReason(String reason)
	{
		String launchReason;
		
		// A null reason gives "DESKTOP", "local_notification" in any letter case gives
		// "LOCAL_NOTIFICATION", and any other text gives "THIRD_PART_APP".
		if(reason == null)
		{
			launchReason = launchReasons[0];
		}
		else
		if(reason.equalsIgnoreCase("local_notification"))
		{
			launchReason = launchReasons[1];
		}
		else
			launchReason = launchReasons[2];
			
		String[] vec = {"REASON", launchReason};
		Statistic.onPostEvent("Game Was Launched", vec);
	}
	
	public void sendGameLuanchedWithLocalNotification(String reason)
	{
		// A null reason records an empty id without posting an event; any other reason is posted
		// and kept as the id.
		if(reason == null)mLocalNotiffId = "";
		else
		{
			String[] vec = {"REASON",reason};
			Statistic.onPostEvent("LocalNotifications", vec);
		
			mLocalNotiffId = reason;
			Log.d("LocalNotifications", vec.toString());
		}
	}
	static String getLocalNotiffId()
	{
		return __this != null ? __this.mLocalNotiffId : null;
	}
	
	private static void registerAdWordsDeepLinking(ApplicationDemo context)
	{
		Intent intent = context.getIntent();
		
		// Only a launch intent that carries a data URI is registered as an AdWords referrer.
		if(intent != null && intent.getData() != null)
			AdWordsConversionReporter.registerReferrer(context, context.getIntent().getData());
	}
}
