/*
 * Collects analytics and attribution for the game activity. One instance is built from the
 * activity. It stores the user id in the "Statistic" preferences, sends events to
 * EXGoogleAnalytics and starts Nanigans launch tracking once a user id is stored. onResume tries
 * to start Nanigans, and if no user id is stored yet a flag puts the attempt off until onPostUser
 * saves one. Referral campaign data and notification ids reach native code through
 * mGLView.queueEvent. onNativInited marks the native side as ready, and TTFacebook.processUrlArg
 * checks that mark.
 */
package ru.meldato.experiment.ie2;

import android.annotation.SuppressLint;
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
import ru.meldato.experiment.TTReferralReceiver;

@EBean
public class Statistic {
    /**
     * Null until createInstanceWithCntext runs; onPostUser and onReferalReceiv skip their instance
     * work while it is null.
     */
    static Statistic instance = null;
    IEGameActivity mParent = null;
    /**
     * Set from Utils.time() in each onResume and compared in onPause to find short sessions.
     */
    double mSesionStartTime = 0.0;
    SharedPreferences mPref = null;
    Context mApplicationContext = null;

    /**
     * Set by onNativInited and read by TTFacebook.processUrlArg; onPostUser calls onNativInited
     * while it is still false.
     */
    public boolean isNativStart = false;
    /**
     * True when the last Nanigans start failed because no user id was stored;
     * processUserForNanigans retries only while it is set.
     */
    boolean mScheduleNanigansNotif = false;

    final static int sNanigansAppId = 156324;

    static final String TAG = "Statistic";
    final static String mSendSignupEvent = "SIGNUPEVENTSENT";

    /**
     * The analytics setup and AdWords referrer run on every call, but the instance is built and
     * initialized only once, so a later call with another activity keeps the first parent.
     */
    public static void createInstanceWithCntext(IEGameActivity parent) {
        EXGoogleAnalytics.createInstanceWithContext(parent);
        registerAdWordsDeepLinking(parent);
        if (instance == null) {
            instance = Statistic_.getInstance_(parent);
            instance.init(parent);
        }
    }

    public static Statistic Instance(){
        return instance;
    }

    public void init(IEGameActivity parent){
        mParent = parent;
        mApplicationContext = parent.getApplicationContext();
        // Private preferences file whose "userId" entry is written by onPostUser and read by
        // tryInitNanigans.
        mPref = mParent.getSharedPreferences("Statistic", Context.MODE_PRIVATE);

        final Intent intent = mParent.getIntent();
        final Bundle extras = intent.getExtras();
        // An "isObbCorrupted" extra on the launch intent is reported once, as an event with an
        // empty parameter map.
        if(extras != null && extras.getBoolean("isObbCorrupted")){
            String[] ph = {};
            Statistic.onPostEvent("ObbCorrupted", ph);
        }
    }

    /**
     * aVec is a flat list of key/value pairs: {"count","3"} gives the map {count=3}. A repeated
     * key keeps its last value, and an odd length throws ArrayIndexOutOfBoundsException at
     * aVec[i+1]. The method does not need a Statistic instance.
     */
    public static void onPostEvent(String aEvent, String[] aVec){
        Map<String, String> parameters = new HashMap<String, String>();
        for(int i = 0; i < aVec.length; i += 2) {
            parameters.put(aVec[i],aVec[i+1]);
		}
		EXGoogleAnalytics.Instance().trackFlurryEvent(aEvent, parameters);
    }

    @SuppressLint("CommitPrefEdits")
    public static void onPostUser(String aId) {
        if(instance != null) {
            // A user id comes from the native side, so the native side counts as started here if
            // onNativInited has not run yet.
            if( ! instance.isNativStart) { onNativInited(); }

            SharedPreferences.Editor prefEditor = instance.mPref.edit();
            prefEditor.putString("userId", aId);
            // commit writes synchronously, and the Nanigans retry below reads the new id.
            prefEditor.commit();

            instance.processUserForNanigans();
        }

        // The Crashlytics user id is set even when no Statistic instance exists.
        Crashlytics.setUserIdentifier(aId);
    }

    /**
     * Does nothing unless onResume put the Nanigans start off. On success it tracks the launch and
     * clears the flag. Otherwise the flag stays set for the next try.
     */
    void processUserForNanigans() {
        if(mScheduleNanigansNotif) {
            if(tryInitNanigans()) {
                NanigansEventManager.getInstance().trackAppLaunch();
                mScheduleNanigansNotif = false;
            }else {
                mScheduleNanigansNotif = true;
            }
        }
    }

    public static void onLogError(String aTag, String aMsg) {
        Log.d(TAG, "onLogError: " + aTag + " : " + aMsg);
    }

    /**
     * Only sessions of 10.0 or less since the last onResume are logged. For example, resumed at
     * 100.0 and paused at 105.0 gives 5.0, so the banner prints.
     */
    public void onPause() {
        if((Utils.time() - mSesionStartTime) > 10.0) {

        }else {
            Utils.log("!!       /-------------\\        !!");
            Utils.log("!!       |short session|        !!");
            Utils.log("!!       \\-------------/        !!");
        }
    }

    public void onResume() {
        mSesionStartTime = Utils.time();

        // This flag only ever goes from false to true in this code.
        final boolean isSignupSent = Cocos2dxHelper.getBoolForKey(mSendSignupEvent, false);
        if(!isSignupSent) {
            Cocos2dxHelper.setBoolForKey(mSendSignupEvent, true);
        }

        // Fails when no user id is stored yet; the flag then lets onPostUser finish the launch
        // tracking later.
        if(tryInitNanigans()) {
            //  NANIGANS
            NanigansEventManager.getInstance().trackAppLaunch();
            mScheduleNanigansNotif = false;
        }else {
            mScheduleNanigansNotif = true;
        }
    }

    /**
     * Returns false with no SDK calls when "userId" is missing or empty. Otherwise it initializes
     * Nanigans with the application context, the applicationId resource and sNanigansAppId on
     * every call, then sets the user id.
     */
    boolean tryInitNanigans() {
        boolean isNanigansAllowed = false;
        final String userId = mPref.getString("userId", "");
        if( ! userId.isEmpty()) {
            NanigansEventManager.getInstance().onApplicationCreate(
                    mApplicationContext,
                    mParent.getString(R.string.applicationId),
                    sNanigansAppId);
            NanigansEventManager.getInstance().setUserId(userId);
            isNanigansAllowed = true;
        }

        return isNanigansAllowed;
    }

    public static void onReferalReceiv() {
        if(instance != null) {
            // processAdSourceGlThread calls into native code, so it is queued onto the GL thread.
            instance.mParent.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    instance.processAdSourceGlThread();
                }
            });
        }
    }

    /**
     * Keys missing from the referral map are passed as null. The method runs on the GL thread when
     * queued by onReferalReceiv, and on the caller's thread when called from onNativInited.
     */
    void processAdSourceGlThread() {
        Map<String, String> googleReferral =
                TTReferralReceiver.getAdSource(mParent);
        if (googleReferral != null && !googleReferral.isEmpty()) {
            nativePostGoogleAdCampaign(
                    googleReferral.get("utm_campaign"),
                    googleReferral.get("utm_source"),
                    googleReferral.get("utm_medium"));
        }
    }

    /**
     * instance is used without a null check, so createInstanceWithCntext has to run first.
     */
    public static void onNativInited() {
        // NOTE: native side is ready, so the AdSource data can be sent now
        instance.isNativStart = true;
        // isNativStart is set before this point because processUrlArg sends nothing while it is
        // false.
        instance.processAdSourceGlThread();
        TTFacebook.Instance().processUrlArg();
    }

    /**
     * A null nid is ignored; other ids go to native code on the GL thread.
     */
    public void sendNotification(final String nid) {
        if(nid != null) {
            mParent.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativePostNotification(nid);
                }
            });
        }
    }

    /**
     * Registers the launch intent's data URI with AdWords, only when one is present.
     */
    private static void registerAdWordsDeepLinking(IEGameActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getData() != null) {
            AdWordsConversionReporter.registerReferrer(activity,
                    activity.getIntent().getData());
        }
    }

    static native void nativePostGoogleAdCampaign(String campaign,
                                                  String source, String medium);
    static native void nativePostNotification(final String aNid);
}
