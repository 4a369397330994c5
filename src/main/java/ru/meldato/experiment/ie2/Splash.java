/*
 * Shows and hides a splash layer, a stretched background with a centered logo, inside the
 * activity's ViewFlipper. Instances come from Splash_, so hideSplash runs on the UI thread after
 * 400 ms. showSplash resets a step counter. Each onHideSplash call advances the counter and hides
 * the splash from the fourth call on. If the splash is still showing at step 100, the app closes.
 */
package ru.meldato.experiment.ie2;

import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class Splash {

    public static volatile Splash __this = null;
    private static String TAG = "SplashJava";
    boolean mSplashShowing = false;
    boolean mIsFirstStart = true;

    private IEGameActivity mParent = null;
    int mTimerStep = 0;

    /**
     * Each call re-points the instance to the current IEGameActivity.__this and rebuilds the
     * layout through init.
     */
    public static Splash singleton(){

        if(__this == null){

            __this = Splash_.getInstance_(IEGameActivity.__this);
        }
        __this.mParent = IEGameActivity.__this;
        __this.init();
        return __this;
    }

    /**
     * Creates and initializes the instance only the first time; later calls return it unchanged.
     */
    public static Splash createInstanceWithContext(IEGameActivity context){

        if(__this == null ){

            __this = Splash_.getInstance_(context);
            __this.mParent = context;
            __this.init();
        }
        return __this;
    }

    private FrameLayout mMainFrameLayout = null;
    public void init(){

        mMainFrameLayout = new FrameLayout(mParent);
        Log.d(TAG, "init enter");
        {
            ImageView img = new ImageView(mParent);
            img.setImageURI( Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_cb"  ) );
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            ImageView bg = new ImageView(mParent);
            bg.setImageURI( Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_bg_cb"  ) );
            bg.setScaleType(ImageView.ScaleType.FIT_XY);
            Log.d(TAG, "init exit");
            mMainFrameLayout.addView(bg);
            mMainFrameLayout.addView(img);
        }
    }

    public boolean isSplash(){
        return mSplashShowing;
    }

    public void showSplash(){
        mTimerStep = 0;
        Log.d(TAG, "showSplash enter");
        if(!mSplashShowing){
            Log.d(TAG, "!mSplashShowing");
            // The parent check avoids adding a view that already has a parent, which Android
            // rejects with an exception.
            if(mMainFrameLayout.getParent() == null)
                mParent.mFlipper.addView(mMainFrameLayout);

            mSplashShowing = true;
        }
        Log.d(TAG, "showSplash exit");
    }

    @UiThread(delay = 400)
    public void hideSplash(){
        Log.d(TAG, "hideSplash enter");
        if(mSplashShowing){
            Log.d(TAG, "hideSplash mSplashShowing");
            // Removing every child of the flipper uncovers the GL view beneath it.
            mParent.mFlipper.removeAllViews();
            mSplashShowing = false;
        }
        Log.d(TAG, "hideSplash exit");
    }

    public void onHideSplash(){
        if(mSplashShowing){
            try
            {
                Log.d(TAG, "onHideSplash mSplashShowing");
                if(mIsFirstStart)
                    Thread.sleep(500);
                mIsFirstStart = false;
                // Steps 0 to 2 only count; steps 3 to 11 request a hide each time; steps 12 to 99
                // wait; from step 100 on, the app closes.
                if(mTimerStep<12){
                    Log.d(TAG, "onHideSplash after sleep");
                    if(mTimerStep > 2)hideSplash();
                    mTimerStep++;
                }
                else if(mTimerStep<100){
                    Log.d(TAG, "wait");
                    mTimerStep++;
                }
                else{
                    Log.d(TAG, "can't hide Splash, close application");
                    IEGameActivity.closeApp();
                    hideSplash();
                }
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "onHideSplash ebok");
                e.printStackTrace();
            }
        }
    }

}
