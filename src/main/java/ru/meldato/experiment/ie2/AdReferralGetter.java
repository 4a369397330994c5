/*
 * Singleton that gathers install-attribution data. On creation it starts the AdX and Adjust SDKs,
 * passes the launch deep-link data to both, and fetches the advertising ID once on a background
 * thread. Values are cached in a private SharedPreferences file, and the static getters read them
 * back through the singleton's application context, returning empty strings until an instance
 * exists. refreshContext later attaches the Cocos2d-x activity, so Adjust attribution changes can
 * be pushed to native code on the GL thread.
 */
package ru.meldato.experiment.ie2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import java.io.IOException;

//---------------------------------------------------------------------------------------------------------
public class AdReferralGetter implements OnAttributionChangedListener
{
    static final String sPrefFileName = "AdRefererGetterPref";
    static final String keyAdvertiserId = "keyAdvertiserId";
    static final String keyAdjustRef = "keyAdjustRef";

    /**
     * Set inside initAdx as well as by getInstance, so the static helpers can already reach the
     * instance while its constructor runs.
     */
    public static AdReferralGetter __this = null;

    Context mApplicationContext;
    Cocos2dxActivity mGameActivity = null;

    public static final String sAdjustAppToken = "YOUR_ADJUST_APP_TOKEN";

    /**
     * Stays false until refreshContext passes true, which CocosRenderer does once the GL surface
     * is created; until then, attribution is only saved.
     */
    private boolean mNativeLib = false;

    /**
     * initAdx must run first, because it sets __this and the context that getAdvertiserIdThread
     * uses to read preferences.
     */
    private AdReferralGetter(Activity parent)
    {
        initAdx(parent);
        getAdvertiserIdThread();
    }

    /**
     * The parent is used only when the instance is first built; later calls return the existing
     * instance unchanged.
     */
    public static AdReferralGetter getInstance(Activity parent)
    {
        if (__this == null)
            __this = new AdReferralGetter(parent);

        return __this;
    }

    /**
     * Binds the singleton to the current game activity, so later attribution callbacks can reach
     * native code.
     */
    public static void refreshContext(Cocos2dxActivity parent, boolean nativeLib)
    {
        AdReferralGetter inst = getInstance(parent);
        inst.mGameActivity = parent;
        inst.mApplicationContext = parent.getApplicationContext();
        inst.mNativeLib = nativeLib;
    }

    // Initialize ADX library
    void initAdx(Activity parent)
    {
        __this = this;
        mApplicationContext = parent.getApplicationContext();
        Intent launchIntent = parent.getIntent();

        // handle the incoming referrer through ADX
        boolean firstLaunch = isFirstStart();

        log("initAdx " + (firstLaunch ? "firstStart" : "retry" ));

        // The second argument is true on every launch after the first, as judged by isFirstStart.
        AdXConnect.getAdXConnectInstance(mApplicationContext, !firstLaunch , 2);

        // Adjust
        String envString = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(parent, AdReferralGetter.sAdjustAppToken, envString);
        // Adjust reports attribution back to onAttributionChanged on this instance.
        config.setOnAttributionChangedListener( this );
        Adjust.onCreate(config);

        Uri applicationUri = launchIntent.getData();
        // Receives null when the launch intent carries no URI.
        Adjust.appWillOpenUrl(applicationUri);

        if (applicationUri != null)
        {
            // For example, a launch URI with ADXID=abc posts a DeepLinkLaunch event with uid abc;
            // a missing or empty ADXID posts nothing.
            String uid = applicationUri.getQueryParameter("ADXID");

            if (uid != null)
            {
                if (uid != null && uid.length() != 0)
                {
                    // String eventName, String rawRef, String sourceConnectUID, String optionalValue
                    AdXConnect.getAdXConnectEventInstance(mApplicationContext, "DeepLinkLaunch", uid, "");
                }
            }
        }
    }

    // Adjust referrer
    @Override
    public void onAttributionChanged(final AdjustAttribution attribution)
    {
        if (attribution != null)
        {
            // The tracker name is cached even when no game activity is attached, so getAdjustRef
            // can return it later.
            saveStr(keyAdjustRef, attribution.trackerName);

            if (mGameActivity != null && mNativeLib)
            {
                // Native code is entered on the GL thread, not on the thread that delivers the
                // Adjust callback.
                mGameActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativePostAdjustAttribution(attribution);
                    }
                });
            }
        }
    }

    // Get hardware id asynchronously (if required) and save it
    protected void getAdvertiserIdThread()
    {
        // If we already have get advertisers ID early - nothing to do
        if (loadStr(keyAdvertiserId).length() == 0)
        {
            // getAdvertisingIdInfo blocks, so it runs on its own thread; getAdvertiserId returns
            // an empty string until this thread saves a result.
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mApplicationContext);

                        // A missing or empty ID is not stored, so the lookup runs again the next
                        // time an instance is built.
                        if (adInfo != null && adInfo.getId().length() > 0) {
                            log("AdvertiserId = " + adInfo.getId());
                            saveStr(keyAdvertiserId, adInfo.getId());
                        }
                    } catch (IllegalStateException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
            thr.start();
        }
    }

    //------------------ Static helpers -----------------------------------------------

    // Get ADX referrer
    public static String getAdxRef()
    {
        // Returns an empty string when no instance exists yet.
        Context context = context();
        if (context == null)
            return "";

        return AdXConnect.getAdXReferral(context, 0);
    }

    // Post Launch event to the ADX collection services
    public static void postLaunch()
    {
        Context context = context();
        if (context != null)
            AdXConnect.getAdXConnectEventInstance(context, "Launch", "", "");
    }

    // Get advertiser's Id
    public static String getAdvertiserId()
    {
        return loadStr(keyAdvertiserId);
    }

    // Get referrer from Adjust service
    public static String getAdjustRef()
    {
        return loadStr(keyAdjustRef);
    }

    // Load string from preferences
    static String loadStr(String key)
    {
        Context context = context();
        if (context == null)
            return "";

        SharedPreferences prefs = context.getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        // A missing key and a missing context both give an empty string, which
        // getAdvertiserIdThread treats as not yet fetched.
        return prefs.getString(key, "");
    }

    // save string in preferences
    static void saveStr(String key, String val)
    {
        Context context = context();
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, val);
            // commit writes synchronously before it returns; when no instance exists, the value is
            // silently dropped.
            edit.commit();
        }
    }

    //------------------ Various Helpers  -----------------------------------------------

    // Is this a first launch of the app
    public boolean isFirstStart()
    {
        // A launch counts as the first when UserSettings.json is absent from the files directory;
        // nothing here creates that file.
        String path = mApplicationContext.getFilesDir().getAbsolutePath();
        File file = new File( path + "/UserSettings.json");
        return !file.exists();
    }

    // A wrapper on java log
    static void log(String str)
    {
        Log.d("AdReferralGetter", str);
    }

    // Get application's context
    static Context context()
    {
        if (__this != null)
            return __this.mApplicationContext;
        return null;
    }

    //------------------ Native JNI implementations -----------------------------------------------

    public static native void nativePostAdjustAttribution(AdjustAttribution attribution);
}
//---------------------------------------------------------------------------------------------------------
